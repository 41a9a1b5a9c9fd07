/*
 * Shows a single set-password page with a fixed action bar: no home or up button, no back button
 * and a fixed title. The back key is swallowed, and page changes leave the bar untouched.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.os.Bundle;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.pagepresenter.login.SetPasswordPagePresenter;
import com.welvotra.dairyqueen.mydq.presenter.ActionBarPresenter;
import com.dradelio.libdroid.presenter.PagePresenter;

public class SetPasswordActivity extends ActionBarNavigationActivity {
	public static final String EXTRA_PASSWORD = "extra_password";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar is configured once, before the page is added, because onPageChanged is
		// empty and never updates it.
		setupActionBar();
		addPage(new SetPasswordPagePresenter(this));
	}

	private void setupActionBar() {
		ActionBarPresenter abPresenter = getActionBarPresenter();
		abPresenter.setHomeButtonEnabled(false);
		abPresenter.setDisplayHomeAsUpEnabled(false);
		abPresenter.setTitle(R.string.changeOldPasswordActivity_setPassword);
		abPresenter.setBackButtonVisible(false);
		abPresenter.applyView();
	}

	@Override
	protected boolean canGoBackAtIndex(int index) {
		return false;
	}

	@Override
	public void onPageChanged(int newIndex, PagePresenter page) {
	}

	/**
	 * Overrides back with an empty body, so the key does nothing, including the default finishing
	 * of the activity.
	 */
	@Override
	public void onBackPressed() {
		//disable this button
	}
}
