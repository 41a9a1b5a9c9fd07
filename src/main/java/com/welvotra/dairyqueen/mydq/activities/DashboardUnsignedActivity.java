package com.welvotra.dairyqueen.mydq.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.controller.ActiveActivityController;
import com.welvotra.dairyqueen.mydq.controller.SessionStatusController;
import com.welvotra.dairyqueen.mydq.pagepresenter.dashboard.DashboardUnsignedPagePresenter;
import com.welvotra.dairyqueen.mydq.presenter.ActionBarPresenter;
import com.dradelio.libdroid.presenter.PagePresenter;

/**
 * Home screen of a guest: the dashboard with only Find enabled, and the guest drawer (sign in, sign
 * up, the welcome tour). The tour's result, a request to register included, reaches the guest
 * drawer through DrawerNavigationActivity.onActivityResult.
 */
public class DashboardUnsignedActivity extends DrawerNavigationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachController(new ActiveActivityController(this));
        attachController(new SessionStatusController(this));
        finishOnLogout();
        addPage(new DashboardUnsignedPagePresenter(this));
    }

    public static void show(Context context) {
        context.startActivity(new Intent(context, DashboardUnsignedActivity.class));
    }

    @Override
    public void onPageChanged(int index, PagePresenter presenter) {
        ActionBarPresenter actionBarPresenter = getActionBarPresenter();
        super.onPageChanged(index, presenter);
        actionBarPresenter.setTitle(R.string.app_name);
        actionBarPresenter.applyView();
    }
}
