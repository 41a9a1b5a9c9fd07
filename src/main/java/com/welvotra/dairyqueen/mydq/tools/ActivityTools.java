/*
 * Runs a single page navigation step on an ActionBarNavigationActivity with animation switched off
 * for that call only. A null activity, or an activity of any other type, is ignored and nothing
 * happens.
 */
package com.welvotra.dairyqueen.mydq.tools;

import android.app.Activity;

import com.welvotra.dairyqueen.mydq.activities.ActionBarNavigationActivity;
import com.dradelio.libdroid.presenter.PagePresenter;

/**
 * ActivityTools Define a set of utility functions.
 */
public class ActivityTools {

	public static void pushPageNotAnimated(final Activity activity, final PagePresenter page) {
		if (activity != null && activity instanceof ActionBarNavigationActivity) {
			final ActionBarNavigationActivity activity_ = (ActionBarNavigationActivity) activity;
			// Animation is disabled just around the navigation call and then set back to true,
			// whatever value it had before.
			activity_.setAnimated(false);
			activity_.pushPage(page);
			activity_.setAnimated(true);
		}
	}

	public static void showPreviousPageNotAnimated(final Activity activity) {
		if (activity != null && activity instanceof ActionBarNavigationActivity) {
			final ActionBarNavigationActivity activity_ = (ActionBarNavigationActivity) activity;
			activity_.setAnimated(false);
			activity_.showPreviousPage();
			activity_.setAnimated(true);
		}
	}

	public static void showNextPageNotAnimated(final Activity activity) {
		if (activity != null && activity instanceof ActionBarNavigationActivity) {
			final ActionBarNavigationActivity activity_ = (ActionBarNavigationActivity) activity;
			activity_.setAnimated(false);
			activity_.showNextPage();
			activity_.setAnimated(true);
		}
	}
}
