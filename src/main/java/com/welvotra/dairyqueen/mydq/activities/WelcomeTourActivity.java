/*
 * Shows the welcome tour as a single container page, with the status bar coloured to match the
 * action bar. Creating the activity records in app settings that the tour has been shown. The
 * constants give one request code and two result codes for use by callers.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.os.Bundle;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.controller.ActiveActivityController;
import com.welvotra.dairyqueen.mydq.controller.SessionStatusController;
import com.welvotra.dairyqueen.mydq.pagepresenter.tour.WelcomeTourContainerPagePresenter;
import com.welvotra.dairyqueen.mydq.tools.StatusBarTools;
import com.dradelio.libdroid.activity.NavigationActivity;

public class WelcomeTourActivity extends NavigationActivity {
    public static final int RESULT_REGISTER_REQUESTED = 2;
    public static final int RESULT_SKIP = 3;
    public static final int REQUEST_TOUR = 11948;

    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);

        StatusBarTools.setStatusBarColorId(
                this,
                R.color.actionbar_bg);

        attachController(new ActiveActivityController(this));
        attachController(new SessionStatusController((this)));
        setContentView(R.layout.page_container);

        // Set when the activity is created rather than when the tour ends, so a tour left part way
        // still counts as displayed.
        AppSettings.setWelcomeTourDisplayed(true);

        addPage(new WelcomeTourContainerPagePresenter(this));
    }

    @Override
    public boolean showPreviousPage() {
        // Always returns false, whatever page is current, so this activity never reports a
        // previous page to go back to.
        return false;
    }
}
