package com.welvotra.dairyqueen.mydq.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.controller.ActiveActivityController;
import com.welvotra.dairyqueen.mydq.controller.SessionStatusController;
import com.welvotra.dairyqueen.mydq.pagepresenter.dashboard.DashboardPagePresenter;
import com.welvotra.dairyqueen.mydq.presenter.ActionBarPresenter;
import com.welvotra.dairyqueen.mydq.serverfacade.PushNotificationFacade;
import com.dradelio.libdroid.presenter.PagePresenter;

/**
 * Home screen of a signed-in user: the dashboard page with the signed-in drawer. The drawer's
 * items open their screens over it without closing it.
 */
public class DashboardActivity extends DrawerNavigationActivity {

    private DashboardPagePresenter page;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachController(new ActiveActivityController(this));
        attachController(new SessionStatusController(this));
        finishOnLogout();
        page = addPage(new DashboardPagePresenter(this));
        // Signed in, with the preferences loaded: register for push and send a new or changed id.
        PushNotificationFacade.register();
    }

    public static void show(Context context) {
        context.startActivity(new Intent(context, DashboardActivity.class));
    }

    public static void showOffers(Context context) {
        OffersActivity.show(context);
    }

    public static void showFavStoreOffers(Context context) {
        OffersActivity.showFavOffers(context);
    }

    @Override
    public void onPageChanged(int index, PagePresenter presenter) {
        ActionBarPresenter actionBarPresenter = getActionBarPresenter();
        super.onPageChanged(index, presenter);
        actionBarPresenter.setTitle(R.string.app_name);
        actionBarPresenter.applyView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        page.resumed();
    }
}
