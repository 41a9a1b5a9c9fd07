/*
 * Base activity that forwards its lifecycle callbacks to attached Controller objects and builds
 * the options menu from them. Controllers are added with attachController and kept in attach
 * order, and each lifecycle method loops over that list. The list stays null until the first
 * attach, so every loop first checks it with CollectionUtils.isEmpty. Controllers that also
 * implement ActivityResultObserver or MenuOptionController additionally receive activity results
 * or add menu items. Static helpers find the topmost parent activity.
 */
package com.dradelio.libdroid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dradelio.libdroid.controller.Controller;
import com.dradelio.libdroid.controller.MenuOptionController;
import com.dradelio.libdroid.tools.CollectionUtils;

import java.util.ArrayList;

public abstract class AbstractActivity extends Activity {
	/**
	 * Created by the first attachController call and emptied in onDestroy; the attach order is the
	 * order in which every callback below runs.
	 */
	private ArrayList<Controller> controllers;

	//
	// CONTROLLER LIFECYCLE
	//
	
	@Override
	protected void onResume() {
		// On resume, super runs before the controllers are notified, while onPause, onStart and
		// onStop notify the controllers before calling super.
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
			// Clearing after notifying means any callback arriving after destroy finds no
			// controllers.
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
		// The menu is rebuilt from scratch on every prepare, so items never pile up between calls.
		// Controllers add their items in attach order, then the subclass hook runs, and the menu
		// is shown only if at least one item is visible.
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
	
	/**
	 * Empty hook that subclasses override to add their own items after the controllers' items.
	 */
	public void addMenuOptions(Menu menu) {
	}

	
	//
	// CONTROLLER MANAGEMENT
	//

	public Controller attachController(Controller controller) {
		if (controllers == null)
			controllers = new ArrayList<Controller>();
		// There is no duplicate check, so attaching the same controller twice makes it receive
		// every callback twice; the argument is returned to allow inline use.
		controllers.add(controller);
		return controller;
	}
	
	public void detachController(Controller controller) {
		if (!CollectionUtils.isEmpty(controllers))
			controllers.remove(controller);
	}
	
	public <T extends Controller> T getController(Class<T> clazz) {
		if (CollectionUtils.isEmpty(controllers))
			return null;
		// Returns the first attached controller that is an instance of clazz, subclasses included,
		// or null if none matches.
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
		// Without a focused view there is no window token, so nothing is done.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	public Activity getRootActivity() {
		return getRootActivity(this);
	}
	
	public static Activity getRootActivity(Activity activity) {
		// Walks the parent chain, for example from an activity embedded in a TabActivity, up to
		// the activity that has no parent.
		while (activity.getParent() != null)
			activity = activity.getParent();
		return activity;
	}
	
	public static Activity getRootActivity(Context context) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			while (activity.getParent() != null)
				activity = activity.getParent();
			return activity;
		}
		// Contexts that are not activities, such as an application context, give null.
		return null;
	}
}
