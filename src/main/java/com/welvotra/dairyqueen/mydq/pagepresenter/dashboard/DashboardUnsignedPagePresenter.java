/*
 * Shows the dashboard to a user who is not signed in, keeping the base layout but disabling every
 * action tile, the check-in frame and both cards, with a spoon count of zero and greyed text. It
 * registers for no events and only starts and pauses the monitors on enter and leave, so the page
 * stays static.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.dashboard;

import android.content.Context;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.monitor.MonitorsManager;

public class DashboardUnsignedPagePresenter extends DashboardBasePagePresenter {

    @SuppressWarnings("unused")
    private static final String TAG = DashboardUnsignedPagePresenter.class.getSimpleName();

    public DashboardUnsignedPagePresenter(Context context) {
        super(context);
    }

    //-- Presenter Life Cycle --------------------------------------------------------------------------------------

    @Override
    public void aboutToLeave() {
        super.aboutToLeave();
        MonitorsManager.INSTANCE.pause();
    }

    @Override
    public void aboutToEnter() {
        super.aboutToEnter();
        MonitorsManager.INSTANCE.start();
    }

    @Override
    protected void setupUi() {
        // The disabling runs after the base setup, so it overrides whatever state that setup left.
        super.setupUi();
        getBtnCoupons().setEnabled(false);
        getBtnOrder().setEnabled(false);
        getBtnPay().setEnabled(false);
        getBtnRewards().setEnabled(false);

        setSpoonCount(0);

        getFrmCheckIn().setEnabled(false);
        getCouponCard().setEnabled(false);
        getRewardCard().setEnabled(false);

        getTxtStoreAddress().setTextColor(getResources().getColor(R.color.txt_dashboard_card_disabled));

        getCouponCard().setMessageText(getString(R.string.dashboardActivity_noCouponsAvailable));

        getBtnOrder().setTextColor(getResources().getColorStateList(R.color.text_dashboard_order_disabled));
    }
}
