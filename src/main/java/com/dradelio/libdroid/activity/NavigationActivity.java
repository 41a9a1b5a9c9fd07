/*
 * Shows a stack of page presenters inside one container view through a NavigationController, and
 * routes back presses, menu building and activity results to the current page. getNavController
 * creates the controller lazily from the view with id pageContainer, so the layout must be set
 * before the first call. Most navigation methods use the field directly instead and do nothing
 * while it is null. finish and onDestroy tell the controller it is about to exit and then drop it.
 */
package com.dradelio.libdroid.activity;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import com.dradelio.libdroid.R;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.trait.HasNavigation;
import com.dradelio.libdroid.widget.NavigationController;
import com.dradelio.libdroid.widget.listener.OnPageChangedListener;

public abstract class NavigationActivity extends AbstractActivity implements
		HasNavigation {
	private NavigationController navController;
	
	/**
	 * Guards onStart so that page 0 is shown only on the first start, not after each return from
	 * the background.
	 */
	private boolean started = false;

	public NavigationController getNavController() {
		if (navController == null) {
			// findViewById here needs the content view to be set already; otherwise the controller
			// gets a null container.
			setContainer(R.id.pageContainer);
		}
		return navController;
	}

	private void setContainer(int containerId) {
		navController = new NavigationController(findViewById(containerId));
		if (navController == null)
			throw new RuntimeException("YOU ARE DOING SOMETHING VERY WRONG.");
	}

	public boolean isAnimated() {
		return getNavController().isAnimated();
	}

	public void setAnimated(boolean animated) {
		getNavController().setAnimated(animated);
	}

	public <T extends PagePresenter> T addPage(T presenter) {
		getNavController().addPage(presenter);
		return presenter;
	}

	@Override
	public void popToRoot() {
		// The root is page index 0.
		showPage(0);
	}

	@Override
	public void popToRootAnimated() {
		showPageAnimated(0);
	}

	@Override
	public void pushPage(PagePresenter presenter) {
		getNavController().pushPage(presenter);
	}

	@Override
	public void removePage(PagePresenter presenter) {
		getNavController().removePage(presenter);
	}

	@Override
	public boolean isCurrentPage(PagePresenter presenter) {
		// Reference comparison, not equals.
		return getNavController().getCurrentPresenter() == presenter;
	}

	@Override
	public void resetStackWithPage(PagePresenter presenter) {
		// Does nothing until the controller exists, that is, until getNavController, addPage or a
		// similar call has created it.
		if (navController != null)
			navController.resetStackWithPage(presenter);
	}

	@Override
	public void resetStackWithPageAnimated(PagePresenter presenter) {
		if (navController != null)
			navController.resetStackWithPageAnimated(presenter);
	}

	@Override
	public void showPage(int page) {
		if (navController != null)
			navController.showPage(page);
	}

	@Override
	public void showPageAnimated(int page) {
		if (navController != null)
			navController.showPageAnimated(page);
	}

	/**
	 * The View parameter matches the signature that android:onClick layout attributes require.
	 */
	public void actionNextPage(View view) {
		showNextPage();
	}
	
	@Override
	public void showNextPage() {
		if (navController != null)
			navController.next();
	}

	public void actionPreviousPage(View view) {
		showPreviousPage();
	}
	
	@Override
	public boolean showPreviousPage() {
		// Returns false when there is no controller or back cannot go further; onBackPressed then
		// finishes the activity.
		return navController != null && navController.back();
	}

	@Override
	public void onBackPressed() {
		boolean handledByNavController = showPreviousPage();
		if (!handledByNavController)
			finish();
	}

	@Override
	public void finish() {
		if (navController != null) {
			navController.aboutToExit();
			// Nulled after aboutToExit so that onDestroy does not notify a second time.
			navController = null;
		}
		super.finish();
	}

	@Override
	protected void onStart() {
		if (!started) {
			// showPage is skipped if no controller exists yet, so pages should be added before
			// onStart.
			showPage(0);
			started = true;
		}
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		if (navController != null) {
			navController.aboutToExit();
			navController = null;
		}
		super.onDestroy();
	}

	public PagePresenter getPage(int index) {
		return (navController == null) ? null : navController.getPage(index);
	}

	public int getCurrentPage() {
		// Returns 0 both for the first page and when no controller exists.
		return (navController == null) ? 0 : navController.getCurrentPage();
	}

	public void exit() {
		finish();
	}

	public PagePresenter getCurrentPresenter() {
		return (navController == null) ? null : navController
				.getCurrentPresenter();
	}

	public OnPageChangedListener getOnPageChangedListener() {
		return (navController == null) ? null : navController
				.getOnPageChangedListener();
	}

	public void setOnPageChangedListener(
			OnPageChangedListener onPageChangedListener) {
		getNavController().setOnPageChangedListener(onPageChangedListener);
	}

	@Override
	public void addMenuOptions(Menu menu) {
		// Uses getNavController, so this creates a new controller if finish has already dropped
		// it.
		PagePresenter presenter = getNavController().getCurrentPresenter();
		if (presenter != null)
			presenter.addMenuOptions(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The current page gets the result first, then super forwards it to attached controllers
		// that observe results.
		PagePresenter presenter = getCurrentPresenter();
		if (presenter != null)
			presenter.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
