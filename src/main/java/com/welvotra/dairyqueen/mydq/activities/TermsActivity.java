/*
 * Shows one web document in a single TermsPagePresenter page: the bundled terms, SMS terms or
 * privacy policy assets, or a link the caller passes. The launch methods pack the link and two
 * flags into the intent, and onCreate reads them back before adding the page. onPageChanged uses
 * hideDrawer to choose between the drawer and a back button. Back presses go to the page first,
 * and finish plays a slide-out animation.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.controller.ActiveActivityController;
import com.welvotra.dairyqueen.mydq.controller.SessionStatusController;
import com.welvotra.dairyqueen.mydq.pagepresenter.terms.TermsPagePresenter;
import com.welvotra.dairyqueen.mydq.presenter.ActionBarPresenter;
import com.dradelio.libdroid.presenter.PagePresenter;

public class TermsActivity extends DrawerNavigationActivity {

    // -------------------------------------------------------------------------
    // Extras
    // -------------------------------------------------------------------------
    private final static String EXTRA_CAN_GO_HOME = "extra_can_go_home";
    private final static String EXTRA_LINK = "extra_link";
    private final static String EXTRA_HIDE_DRAWER = "extra_hide_drawer";

    /**
     * These are WebView-style asset URLs that point at HTML files packaged in the app's assets
     * folder.
     */
    public static final String TERMS_OF_USE = "file:///android_asset/terms_of_use.html";
    public static final String SMS_TERMS = "file:///android_asset/sms_terms.html";
    public static final String PRIVACY_POLICY = "file:///android_asset/privacy_policy.html";

    // Request codes
    public static final int REQUEST_TERMS_ACTIVITY = 11232;

    private boolean canGoHome = false;
    /**
     * These defaults match the fallbacks used when reading the extras. A launch without
     * EXTRA_HIDE_DRAWER therefore hides the drawer.
     */
    private boolean hideDrawer = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attach the current activity controller
        attachController(new ActiveActivityController(this));
        attachController(new SessionStatusController(this));
        canGoHome = getIntent().getBooleanExtra(EXTRA_CAN_GO_HOME, false);
        hideDrawer = getIntent().getBooleanExtra(EXTRA_HIDE_DRAWER, true);
        // Add the first page
        addPage(new TermsPagePresenter(this, getIntent().getStringExtra(EXTRA_LINK)));
    }

    // -------------------------------------------------------------------------
    // Show methods
    // -------------------------------------------------------------------------
    public static void showForResult(Activity activity, String link, boolean canGoHome) {
        Intent intent = new Intent(activity, TermsActivity.class);
        intent.putExtra(EXTRA_CAN_GO_HOME, canGoHome);
        intent.putExtra(EXTRA_LINK, link);
        intent.putExtra(EXTRA_HIDE_DRAWER, true);
        activity.startActivityForResult(intent, REQUEST_TERMS_ACTIVITY);
    }

    /**
     * The public documents open with the drawer enabled and home navigation allowed, and no result
     * is expected.
     */
    public static void showTermsAndConditions(Context context) {
        Intent intent = new Intent(context, TermsActivity.class);
        intent.putExtra(EXTRA_CAN_GO_HOME, true);
        intent.putExtra(EXTRA_LINK, TERMS_OF_USE);
        intent.putExtra(EXTRA_HIDE_DRAWER, false);
        context.startActivity(intent);
    }

    public static void showPrivacyPolicy(Context context) {
        Intent intent = new Intent(context, TermsActivity.class);
        intent.putExtra(EXTRA_CAN_GO_HOME, true);
        intent.putExtra(EXTRA_LINK, PRIVACY_POLICY);
        intent.putExtra(EXTRA_HIDE_DRAWER, false);
        context.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        // Calling overridePendingTransition right after finish replaces the default exit animation
        // with a slide to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void setTitle(CharSequence title) {
        ActionBarPresenter actionBar = getActionBarPresenter();
        actionBar.setTitle(title);
        actionBar.applyView();
    }

    @Override
    public void onPageChanged(int index, PagePresenter presenter) {
        ActionBarPresenter actionBar = getActionBarPresenter();
        // Call base class
        super.onPageChanged(index, presenter);
        // With the drawer hidden, a back button takes its place. With the drawer shown,
        // back-button visibility is left as the base class set it.
        if (hideDrawer) {
            actionBar.setDrawerEnabled(false);
            actionBar.setBackButtonVisible(true);
        } else actionBar.setDrawerEnabled(true);
        // Refresh action bar
        actionBar.applyView();
    }
    
    @Override
    public void onBackPressed() {
        PagePresenter presenter = getCurrentPresenter();
        if (presenter == null || !(presenter instanceof TermsPagePresenter)) {
            super.onBackPressed();
            return;
        }
        TermsPagePresenter termsPagePresenter = ((TermsPagePresenter) presenter);
        // Forward onBackPressed to the terms page presenter
        if (!termsPagePresenter.onBackPressed())
            super.onBackPressed();
    }
}
