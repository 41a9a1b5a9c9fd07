/*
 * Hosts the settings pages in a drawer-navigation activity, starting on the settings home page and
 * keeping the action bar title in step with whichever page is shown. Logout requests go to the
 * root page when it can handle them. Back presses on the change-PIN or change-password pages
 * return straight to the root page instead of stepping back one page.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.controller.ActiveActivityController;
import com.welvotra.dairyqueen.mydq.controller.SessionStatusController;
import com.welvotra.dairyqueen.mydq.pagepresenter.settings.SettingsChangePasswordPagePresenter;
import com.welvotra.dairyqueen.mydq.pagepresenter.settings.SettingsChangePinPagePresenter;
import com.welvotra.dairyqueen.mydq.pagepresenter.settings.SettingsHomePagePresenter;
import com.welvotra.dairyqueen.mydq.presenter.ActionBarPresenter;
import com.welvotra.dairyqueen.mydq.trait.HasOnLogoutHandler;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.dradelio.libdroid.presenter.PagePresenter;

public class SettingsActivity extends DrawerNavigationActivity implements HasOnLogoutHandler {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Attach the active activity controller
        attachController(new ActiveActivityController(this));
        attachController(new SessionStatusController(this));

        addPage(new SettingsHomePagePresenter(this));
    }

    public static void show(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    @Override
    public void onPageChanged(int index, PagePresenter presenter) {
        ActionBarPresenter actionBar = getActionBarPresenter();
        super.onPageChanged(index, presenter);
        // A page that supplies its own title wins. Otherwise the change-password page gets its
        // dedicated title and every other page gets the generic settings title.
        if (presenter instanceof HasPageTitle)
            actionBar.setTitle(((HasPageTitle)presenter).getPageTitle());
        else
            actionBar.setTitle(
                presenter instanceof SettingsChangePasswordPagePresenter ?
                    R.string.settings_change_password_title
                    : R.string.settings_title
            );

        // Setting the title alone does not refresh the bar. applyView pushes the new state to the
        // view.
        actionBar.applyView();
    }

    @Override
    public void onLogout(Runnable onCompletion) {
        // Only the root page at index 0 is asked, whatever page is on top.
        PagePresenter presenter = getPage(0);
        if (presenter instanceof HasOnLogoutHandler)
            ((HasOnLogoutHandler)presenter).onLogout(onCompletion);
        else if (onCompletion != null)
            onCompletion.run();
    }

    @Override
    public void onBackPressed() {
        PagePresenter presenter = getCurrentPresenter();
        if (presenter instanceof SettingsChangePinPagePresenter
            || presenter instanceof SettingsChangePasswordPagePresenter) {
            // Hide keyboard
            presenter.hideKeyboard(presenter.getView());
            popToRootAnimated();
        } else super.onBackPressed();
    }
}
