/*
 * Base for the home dashboard: it builds five tile buttons, a coupon card, a reward card, an ad
 * banner and a check-in tile. Their clicks go to protected hooks that subclasses fill in.
 * checkInStatus drives the tile backgrounds and the check-in tile's text, icon and enabled flag,
 * and setCheckInStatus must be used to change it so both views refresh together. After the first
 * real layout pass the tile heights are clamped to a maximum from resources. On the first onShow,
 * a dialog offers the location settings if GPS is off, and enter/leave events are forwarded to the
 * ad banner presenter.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.dashboard;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.LocatorActivity;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.dialog.DqCustomDialog;
import com.welvotra.dairyqueen.mydq.model.type.ImageType;
import com.welvotra.dairyqueen.mydq.presenter.AdImagePresenter;
import com.welvotra.dairyqueen.mydq.presenter.dashboard.DashboardButton;
import com.welvotra.dairyqueen.mydq.presenter.dashboard.HomeCardPresenter;
import com.welvotra.dairyqueen.mydq.tools.LayoutTools;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;

public class DashboardBasePagePresenter extends PagePresenter
        implements View.OnClickListener {

    private static final String TAG = DashboardBasePagePresenter.class.getSimpleName();

    /**
     * These initializers run after super returns but before the constructor body, so getContext is
     * usable and every button exists when the listeners are attached.
     */
    private final DashboardButton btnPay = new DashboardButton(getContext());
    private final DashboardButton btnCoupons = new DashboardButton(getContext());
    private final DashboardButton btnRewards = new DashboardButton(getContext());
    private final DashboardButton btnOrder = new DashboardButton(getContext());
    private final DashboardButton btnFind = new DashboardButton(getContext());
    private final HomeCardPresenter rewardCard = new HomeCardPresenter(getContext());
    private final HomeCardPresenter couponCard = new HomeCardPresenter(getContext());
    private final AdImagePresenter adImagePresenter = new AdImagePresenter(getContext(), ImageType.HOME);

    @UiField
    private FrameLayout frmFind;
    @UiField
    private FrameLayout frmPay;
    @UiField
    private FrameLayout frmCouponButton;
    @UiField
    private FrameLayout frmRewardButton;
    @UiField
    private FrameLayout frmOrder;
    @UiField
    private LinearLayout lytCoupons;
    @UiField
    private LinearLayout lytRewards;
    @UiField
    private TextView txtStoreAddress;
    @UiField
    private FrameLayout frmCheckIn;
    @UiField
    private TextView txtCheckIn;
    @UiField
    private ImageView imgCheckIn;
    @UiField
    private FrameLayout frmCouponCard;
    @UiField
    private FrameLayout frmRewardCard;
    @UiField
    private FrameLayout frmBanner;

    /**
     * Only the initial value: setupUi, called from the constructor, immediately replaces it with
     * OUT_OF_AREA.
     */
    private CheckInDashBoardStatus checkInStatus = CheckInDashBoardStatus.OUTSIDE_OF_CHECKIN_AREA;
    /**
     * Keeps the GPS prompt to at most once per presenter instance, however often onShow runs.
     */
    private boolean onShowDone = false;

    /**
     * Only CHECKED_IN and OUTSIDE_OF_CHECKIN_AREA get their own branches in the update methods;
     * OUT_OF_AREA and IN_AREA fall to the defaults.
     */
    public enum CheckInDashBoardStatus {
        OUT_OF_AREA, IN_AREA, CHECKED_IN, OUTSIDE_OF_CHECKIN_AREA
    }

    public DashboardBasePagePresenter(Context context) {

        super(context, R.layout.page_dq_dashboard);

        // Register click listeners
        frmCheckIn.setOnClickListener(this);
        btnPay.setOnClickListner(this);
        btnCoupons.setOnClickListner(this);
        btnRewards.setOnClickListner(this);
        btnOrder.setOnClickListner(this);
        btnFind.setOnClickListner(this);
        couponCard.setOnClickListener(this);
        rewardCard.setOnClickListener(this);

        //Add Ad Banner on Dashboard
        frmBanner.addView(adImagePresenter.getView());

        // setupUi is overridable and runs inside this constructor, so a subclass override runs
        // before the subclass's own field initializers and sees those fields unset.
        setupUi();
    }

    @Override
    public void onClick(View view) {

        // Button and card clicks are matched against their getView(). The reward card and the
        // rewards button both lead to onRewardsClicked.
        if (view == frmCheckIn) {

            onCheckInClicked();
        } else if (view == btnCoupons.getView()) {

            onCouponsClicked();
        } else if (view == btnOrder.getView()) {

            onOrderClicked();
        } else if (view == btnPay.getView()) {

            onPayClicked();
        } else if (view == btnRewards.getView()) {

            onRewardsClicked();
        } else if (view == btnFind.getView()) {

            onFindClicked();
        } else if (view == couponCard.getView()) {

            onCouponClicked();
        } else if (view == rewardCard.getView()) {

            onRewardsClicked();
        }
    }

    protected void onFindClicked() {

        showLocatorActivity();
    }

    /**
     * Empty hooks for subclasses; only the find button has default behaviour.
     */
    protected void onRewardsClicked() {
    }

    protected void onPayClicked() {
    }

    protected void onOrderClicked() {
    }

    protected void onCouponsClicked() {
    }

    protected void onCouponClicked() {
    }

    @Override
    public void onShow() {

        super.onShow();

        if (!onShowDone) {
            onShowDone = true;

            if (!isGPSOn()) {

                showLocationsSettingsDialog();
            }
        }
    }

    /**
     * The left (later) button does nothing; only the right (settings) button opens the system
     * location settings.
     */
    void showLocationsSettingsDialog() {

        DqCustomDialog.show(
                getContext(),
                getString(R.string.dashboardActivity_enableLocationService),
                getString(R.string.btn_later),
                getString(R.string.btn_settings),
                true,
                new DqCustomDialog.Callback() {

                    @Override
                    public void onButtonLeftClicked() {
                    }

                    @Override
                    public void onButtonRightClicked() {
                        openSettings();
                    }
                });
    }

    /**
     * Opens the system location-source settings screen through the page's startActivity.
     */
    private void openSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    /**
     * Each button gets its label and icon before its view is added to its frame. The order tile
     * alone also gets its own colour state list and setComingVisibility(true).
     */
    private void setupButtons() {

        // Setup labels for buttons
        btnFind.setLabel(R.string.dashboardActivity_btnFind);
        btnCoupons.setLabel(R.string.dashboardActivity_btnCoupons);
        btnOrder.setLabel(R.string.dashboardActivity_btnOrder);
        btnPay.setLabel(R.string.dashboardActivity_btnPay);
        btnRewards.setLabel(R.string.dashboardActivity_btnRewards);

        // Setup icons for buttons
        btnFind.setIcon(R.drawable.btn_home_find);
        btnCoupons.setIcon(R.drawable.btn_home_coupon);
        btnRewards.setIcon(R.drawable.btn_home_reward);
        btnOrder.setIcon(R.drawable.btn_home_order);
        btnPay.setIcon(R.drawable.btn_home_pay);

        // Add buttons views
        frmFind.addView(btnFind.getView());
        frmPay.addView(btnPay.getView());
        frmOrder.addView(btnOrder.getView());
        frmRewardButton.addView(btnRewards.getView());
        frmCouponButton.addView(btnCoupons.getView());
        btnOrder.setTextColor(getResources().getColorStateList(R.color.text_dashboard_order));
        btnOrder.setComingVisibility(true);
    }

    /**
     * Cards are added after the buttons, then OUT_OF_AREA is applied, so the tiles start with the
     * checked-out backgrounds and an enabled check-in tile.
     */
    protected void setupUi() {

        setupButtons();
        // Add card views.
        frmCouponCard.addView(couponCard.getView());
        frmRewardCard.addView(rewardCard.getView());
        setCheckInStatus(CheckInDashBoardStatus.OUT_OF_AREA);

        // The find tile's size is known only after layout, so the clamp waits for a pass with
        // non-zero width and height and uses that tile as the reference for all rows.
        LayoutTools.setLayoutChangeListener(btnFind.getView(),
                new LayoutTools.OnLayoutChangedListener() {

                    @Override
                    public void onLayoutChanged(View view) {

                        if (view.getWidth() > 0 && view.getHeight() > 0) {

                            // Unregistering first means later layout passes, including those
                            // caused by the new heights, do not run the clamp again.
                            unregister();
                            adjustButtonsHeight(view.getHeight());
                        }
                    }
                });
    }

    /**
     * Only ever shrinks. With a max of 240 px, a measured 300 px sets every tile row to 240, while
     * 200 px leaves the layout unchanged.
     */
    private void adjustButtonsHeight(int buttonHeight) {

        int maxHeight = getResources().getDimensionPixelSize(R.dimen.dashboardButtonHeightMax);

        if (buttonHeight > maxHeight) {

            setButtonsHeight(maxHeight);
        }
    }

    private void setButtonsHeight(int height) {

        setHeight(frmFind, height, false);
        setHeight(frmOrder, height, false);
        setHeight(frmPay, height, false);
        // The coupon and reward rows drop their weight so the fixed height is used instead of a
        // weight share; the other three rows keep theirs.
        setHeight(lytCoupons, height, true);
        setHeight(lytRewards, height, true);
    }

    private void setHeight(View view, int height, boolean resetWeight) {

        // The cast requires each view's parent to be a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();

        lp.height = height;
        if (resetWeight) {

            lp.weight = 0f;
        }
        view.setLayoutParams(lp);
    }

    /**
     * Only the GPS provider is checked, so network-only location still counts as off. A missing
     * LocationManager also returns false, which shows the dialog.
     */
    private boolean isGPSOn() {

        final LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        return manager != null && manager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * CHECKED_IN gets the normal backgrounds; all three other states share the checked-out ones.
     */
    private void updateButtonsState() {

        switch (checkInStatus) {
            case CHECKED_IN:
                btnCoupons.setBackgroundResource(R.drawable.btn_dashboard);
                btnRewards.setBackgroundResource(R.drawable.btn_dashboard);
                btnPay.setBackgroundResource(R.drawable.btn_dashboard);
                couponCard.setBackgroundResource(R.drawable.bg_home_card);
                rewardCard.setBackgroundResource(R.drawable.bg_home_card);
                break;
            default:
                btnCoupons.setBackgroundResource(R.drawable.btn_dashboard_checkedout);
                btnRewards.setBackgroundResource(R.drawable.btn_dashboard_checkedout);
                btnPay.setBackgroundResource(R.drawable.btn_dashboard_checkedout);
                couponCard.setBackgroundResource(R.drawable.bg_home_card_checkedout);
                rewardCard.setBackgroundResource(R.drawable.bg_home_card_checkedout);
        }
    }

    /**
     * OUT_OF_AREA and IN_AREA take the default branch, which differs from OUTSIDE_OF_CHECKIN_AREA
     * only by leaving the tile enabled. Only CHECKED_IN asks getStoreAddress for the address text.
     */
    private void updateCheckInButtonState() {

        switch (checkInStatus) {
            case CHECKED_IN:
                txtStoreAddress.setText(getStoreAddress());
                frmCheckIn.setBackgroundResource(R.drawable.btn_checkedin);
                txtCheckIn.setText(R.string.dashboardActivity_btnWelcome);
                imgCheckIn.setImageResource(R.drawable.btn_home_checkedin);
                frmCheckIn.setEnabled(true);
                break;
            case OUTSIDE_OF_CHECKIN_AREA:
                txtStoreAddress.setText(R.string.dashboardActivity_visitDqStoresAndGetRewarded);
                frmCheckIn.setBackgroundResource(R.drawable.btn_checkin);
                txtCheckIn.setText(R.string.dashboardActivity_btnCheckIn);
                imgCheckIn.setImageResource(R.drawable.btn_home_checkin);
                frmCheckIn.setEnabled(false);
                break;
            default:
                txtStoreAddress.setText(R.string.dashboardActivity_visitDqStoresAndGetRewarded);
                frmCheckIn.setBackgroundResource(R.drawable.btn_checkin);
                txtCheckIn.setText(R.string.dashboardActivity_btnCheckIn);
                imgCheckIn.setImageResource(R.drawable.btn_home_checkin);
                frmCheckIn.setEnabled(true);
        }
    }

    /**
     * Both update methods read the field rather than the parameter, so it must be assigned before
     * they run.
     */
    protected void setCheckInStatus(final CheckInDashBoardStatus checkInStatus) {

        this.checkInStatus = checkInStatus;

        // Update buttons state.
        updateButtonsState();
        updateCheckInButtonState();
    }

    /**
     * By default this returns the same promotional text as the other states, so a CHECKED_IN
     * dashboard shows it unless a subclass overrides this.
     */
    protected String getStoreAddress() {

        return getString(R.string.dashboardActivity_visitDqStoresAndGetRewarded);
    }

    protected void onCheckInClicked() {
    }

    /**
     * The analytics event is sent after the locator is started and records that the map was opened
     * from the home page tile.
     */
    protected void showLocatorActivity() {

        LocatorActivity.show(getContext());

        // Report the event to Analytics.
        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.OPENED_MAP)
                .addProperty(AnalyticsTypes.EventPropertyValue.OPENED_MAP_USING_HOME_PAGE_TILE)
                .send();
    }

    /**
     * null blanks both texts. 1 shows "1" with the singular message, and 0, 2 or any other value
     * uses the plural one.
     */
    protected void setSpoonCount(Integer spoonCount) {

        if (spoonCount == null) {

            rewardCard.setNumberText("");
            rewardCard.setMessageText("");
        } else {

            rewardCard.setNumberText(Integer.toString(spoonCount));
            if (spoonCount == 1) {

                rewardCard.setMessageText(getString(R.string.dashboardActivity_dqSpoonEarned));
            } else {

                rewardCard.setMessageText(getString(R.string.dashboardActivity_dqSpoonsEarned));
            }
        }
    }

    /**
     * These accessors give subclasses the views and presenters that are private here.
     */
    protected FrameLayout getFrmCheckIn() {
        return frmCheckIn;
    }

    protected CheckInDashBoardStatus getCheckInStatus() {
        return checkInStatus;
    }

    protected DashboardButton getBtnFind() {
        return btnFind;
    }

    protected HomeCardPresenter getCouponCard() {
        return couponCard;
    }

    protected DashboardButton getBtnCoupons() {
        return btnCoupons;
    }

    protected DashboardButton getBtnRewards() {
        return btnRewards;
    }

    protected DashboardButton getBtnOrder() {
        return btnOrder;
    }

    protected DashboardButton getBtnPay() {
        return btnPay;
    }

    protected HomeCardPresenter getRewardCard() {
        return rewardCard;
    }

    protected TextView getTxtStoreAddress() {
        return txtStoreAddress;
    }

    /**
     * Enter and leave are passed on to the ad presenter after the page's own super handling.
     */
    @Override
    public void aboutToEnter() {
        super.aboutToEnter();
        adImagePresenter.aboutToEnter();
    }

    @Override
    public void aboutToLeave() {
        super.aboutToLeave();
        adImagePresenter.aboutToLeave();
    }
}
