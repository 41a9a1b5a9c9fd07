/*
 * Shows the menu page in the drawer navigation shell and keeps a reference to it, so that back
 * presses first walk back through the page's web history before leaving the screen.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.controller.ActiveActivityController;
import com.welvotra.dairyqueen.mydq.controller.SessionStatusController;
import com.welvotra.dairyqueen.mydq.pagepresenter.menu.MenuPagePresenter;
import com.welvotra.dairyqueen.mydq.presenter.ActionBarPresenter;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.presenter.PagePresenter;

public class MenuActivity extends DrawerNavigationActivity {

    /**
     * Kept so onBackPressed can reach the page's web history.
     */
    private MenuPagePresenter menuPagePresenter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// controllers
		attachController(new ActiveActivityController(this));
		attachController(new SessionStatusController(this));

		// first page
		menuPagePresenter = new MenuPagePresenter(this);
		addPage(menuPagePresenter);
	}

	public static void show(Context c) {
		c.startActivity(new Intent(c, MenuActivity.class));
	}

	@Override
	public void onPageChanged(int index, PagePresenter presenter) {
		ActionBarPresenter actionBarPresenter = getActionBarPresenter();
		super.onPageChanged(index, presenter);

		// The same menu title is set for any page that becomes current.
		String title = AppContextHolder.getAppContext().getResources().getString(R.string.menuActivity_menu);
		actionBarPresenter.setTitle(title);
		actionBarPresenter.applyView();
	}

    @Override
    public void onBackPressed() {
        // Only when the page cannot go back any further, or was never created, does back reach the
        // base class.
        if (menuPagePresenter != null && menuPagePresenter.canWebGoBack()) {
            menuPagePresenter.webGoBack();
        } else {
            super.onBackPressed();
        }
    }
}
