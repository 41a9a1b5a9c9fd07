/*
 * Tab-host base activity that adds tabs whose content is another activity, and otherwise forwards
 * lifecycle callbacks, activity results and menu preparation to attached Controller objects in
 * attach order. The four addTab overloads resolve a string resource label and a default tag, and
 * all of them end in the string-and-tag version that builds the TabSpec. Because tab activities
 * run as children of this one, getRootActivity called from inside a tab reaches this activity.
 */
package com.dradelio.libdroid.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import com.dradelio.libdroid.controller.Controller;
import com.dradelio.libdroid.controller.MenuOptionController;
import com.dradelio.libdroid.tools.CollectionUtils;

import java.util.ArrayList;

public abstract class AbstractTabActivity extends TabActivity {
	/**
	 * Null until the first attachController call; every loop below checks it with
	 * CollectionUtils.isEmpty before iterating.
	 */
	private ArrayList<Controller> controllers;

	//
	// ADD TAB
	//

	protected void addTab(int labelId, int drawableId, Class<? extends Activity> clazz) {
		// Resolves the label resource, then continues through the default-tag overload.
		addTab(getString(labelId), drawableId, clazz);
	}
	
	protected void addTab(String label, int drawableId, Class<? extends Activity> clazz) {
		// The default tag is the label plus " Tab", so label "Home" gives tag "Home Tab"; two tabs
		// with the same label therefore get the same tag.
		String tag = label + " Tab";
		addTab(label, drawableId, clazz, tag);
	}
	
	protected void addTab(int labelId, int drawableId, Class<? extends Activity> clazz, String tag) {
		addTab(getString(labelId), drawableId, clazz, tag);
	}
	
	protected void addTab(String label, int drawableId, Class<? extends Activity> clazz, String tag) {
		// Create a tab whose content launches an Activity of the given class.
		TabHost tabHost = getTabHost();
		TabHost.TabSpec spec = tabHost.newTabSpec(tag);
		// The indicator shows both the label text and the drawable loaded from drawableId.
		spec.setIndicator(label, getResources().getDrawable(drawableId));
		// An explicit intent for clazz, so selecting the tab starts that activity inside the
		// TabHost.
		spec.setContent(new Intent(this, clazz));
		tabHost.addTab(spec);
	}

	
	//
	// CONTROLLER LIFECYCLE
	//
	
	@Override
	protected void onResume() {
		// Controllers resume after the framework, but for pause, start and stop they are notified
		// before super.
		super.onResume();
		if (!CollectionUtils.isEmpty(controllers))
			for (Controller controller : controllers)
				controller.onResume();
	}
	
	@Override
	protected void onPause() {
		if (!CollectionUtils.isEmpty(controllers))
			for (Controller controller : controllers)
				controller.onPause();
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		if (!CollectionUtils.isEmpty(controllers))
			for (Controller controller : controllers)
				controller.onStart();
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		if (!CollectionUtils.isEmpty(controllers))
			for (Controller controller : controllers)
				controller.onStop();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		if (!CollectionUtils.isEmpty(controllers)) {
			for (Controller controller : controllers) {
				controller.onDestroy();
			}
			// Emptied after onDestroy has been sent, so later callbacks reach no controller.
			controllers.clear();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!CollectionUtils.isEmpty(controllers)) {
			for (Controller controller : controllers) {
				// TODO maybe cache this.
				if (controller instanceof ActivityResultObserver) {
					ActivityResultObserver observer = (ActivityResultObserver) controller;
					observer.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	//
	// MENU HANDLING
	//
	
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		// This method is final, so subclasses contribute items only through addMenuOptions. The
		// menu is cleared and rebuilt on each prepare, and returning hasVisibleItems hides the
		// menu when nothing visible was added.
		menu.clear();
		if (!CollectionUtils.isEmpty(controllers))
			for (Controller controller : controllers)
				// TODO maybe cache this.
				if (controller instanceof MenuOptionController) {
					MenuOptionController menuOptionController = (MenuOptionController) controller;
					menuOptionController.addMenuOptions(menu);
				}
		addMenuOptions(menu);
		return menu.hasVisibleItems();
	}
	
	public void addMenuOptions(Menu menu) {
	}

	
	//
	// CONTROLLER MANAGEMENT
	//

	public Controller attachController(Controller controller) {
		if (controllers == null)
			controllers = new ArrayList<Controller>();
		// The same controller can be added more than once and is then notified once per entry.
		controllers.add(controller);
		return controller;
	}
	
	public void detachController(Controller controller) {
		// ArrayList.remove drops only the first equal entry.
		if (!CollectionUtils.isEmpty(controllers))
			controllers.remove(controller);
	}
	
	public <T extends Controller> T getController(Class<T> clazz) {
		if (CollectionUtils.isEmpty(controllers))
			return null;
		// The first match in attach order wins; null when nothing matches or nothing is attached.
		for (Controller controller : controllers)
			if (clazz.isInstance(controller))
				return clazz.cast(controller);
		return null;
	}
	

	//
	// UTILITY
	//
	
	public void hideKeyboard() {
		View view = getCurrentFocus();
		// getCurrentFocus is null when no view holds focus, and then the call is skipped.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	public Activity getRootActivity() {
		return getRootActivity(this);
	}
	
	public static Activity getRootActivity(Activity activity) {
		while (activity.getParent() != null)
			activity = activity.getParent();
		return activity;
	}
	
	public static Activity getRootActivity(Context context) {
		// Returns null for any context that is not an Activity.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			while (activity.getParent() != null)
				activity = activity.getParent();
			return activity;
		}
		return null;
	}
}
