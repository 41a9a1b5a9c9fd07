/*
 * Drives the signed-in dashboard by listening on the event bus for wallet, offer, check-in and
 * preference changes, then redrawing the matching tiles and check-in frame from the location,
 * wallet and reward monitors. The check-in state is mirrored in checkedStoreId and store, and the
 * status handlers reset these together so that the shown address follows the current status. A
 * home-page analytics event is first sent once both walletRefreshed and offersRefreshed are true,
 * and again on each later resumed call. Handlers are registered in the constructor and removed in
 * aboutToLeave, which also pauses the monitors and cancels any pending check-in re-enable.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.dashboard;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.activities.OffersActivity;
import com.welvotra.dairyqueen.mydq.activities.RewardsActivity;
import com.welvotra.dairyqueen.mydq.activities.WalletActivity;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.model.gateway.Offer;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.monitor.LocationMonitor;
import com.welvotra.dairyqueen.mydq.monitor.MonitorsManager;
import com.welvotra.dairyqueen.mydq.monitor.RewardMonitor;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.visitor.OfferVisitor;
import com.welvotra.dairyqueen.mydq.visitor.StoreVisitor;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;
import com.dradelio.libdroid.tools.CollectionUtils;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.List;

public class DashboardPagePresenter extends DashboardBasePagePresenter implements EventHandler {

    @SuppressWarnings("unused")
    private static final String TAG = DashboardPagePresenter.class.getSimpleName();

    /**
     * Sentinel for checkedStoreId meaning no store is checked in, so checkIn treats any real store
     * id as a change.
     */
    private static final int CHECKED_OUT_STORE_ID = -1;
    /**
     * Vibration length in milliseconds, passed straight to Vibrator.vibrate.
     */
    private static final int VIBRATION_TIME = 500;
    /**
     * Milliseconds the check-in frame stays unclickable after a manual check-in request, before
     * enableCheckInButton restores its listener.
     */
    private static final int MANUAL_CHECK_IN_DELAY = 10000;

    /**
     * Bound to the looper of the thread that builds the presenter, and used only to delay
     * enableCheckInButton.
     */
    private final Handler handler = new Handler();
    private int checkedStoreId = CHECKED_OUT_STORE_ID;
    private Offer currentOffer;
    private String heroOfferTitle = "";
    /**
     * Latched true when the first home-page event goes out; after that updateAnalyticsReady
     * returns at once and resumed resends the event instead.
     */
    private boolean analyticsReady = false;
    private boolean walletRefreshed = false;
    private boolean offersRefreshed = false;
    private Store store;

    /**
     * Stored-value balance from the wallet monitor, or null while no stored-value wallet is
     * loaded.
     */
    private Integer availableFunds = null;

    /**
     * Re-attaches this presenter as the check-in frame's click listener, undoing the detach done
     * in onCheckInClicked.
     */
    private final Runnable enableCheckInButton = new Runnable() {
        @Override
        public void run() {
            getFrmCheckIn().setOnClickListener(DashboardPagePresenter.this);
        }
    };

    /**
     * Registers for each event that handle reacts to; aboutToLeave removes this handler from all
     * of them at once.
     */
    public DashboardPagePresenter(Context context) {
        super(context);
        EventBus.registerEventHandler("event_wallets_refreshed", this);
        EventBus.registerEventHandler("event_checked_in", this);
        EventBus.registerEventHandler("event_checked_out", this);
        EventBus.registerEventHandler("event_ready_to_check_in", this);
        EventBus.registerEventHandler("event_outside_of_checkin_area", this);
        EventBus.registerEventHandler("event_offers_refreshed", this);
        EventBus.registerEventHandler("event_preferences_updated", this);
    }

    //-- Button Handlers -------------------------------------------------------------------------------------------

    @Override
    protected void onRewardsClicked() {
        RewardsActivity.show(getContext());

        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.OPENED_REWARDS_PAGE)
                .addProperty(AnalyticsTypes.EventPropertyValue.OPENED_REWARDS_PAGE_USING_HOME_PAGE_TILE).send();
    }

    @Override
    protected void onPayClicked() {
        WalletActivity.show(getContext());
        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.OPENED_WALLET)
                .addProperty(AnalyticsTypes.EventPropertyValue.OPENED_WALLET_USING_HOME_PAGE_TILE).send();
    }

    @Override
    protected void onOrderClicked() {
        //mobile ordering is still not available
        Dialogs.showMessage(getContext(), R.string.dashboardActivity_mobileOrderingComingSoon);
    }

    @Override
    protected void onCouponsClicked() {
        OffersActivity.show(getContext());

        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.OPENED_COUPON_PAGE)
                .addProperty(AnalyticsTypes.EventPropertyValue.OPENED_COUPON_PAGE_USING_HOME_PAGE_TILE).send();
    }

    @Override
    protected void onCouponClicked() {
        // The single coupon card opens the same offers list as the coupons tile, including its
        // analytics event.
        onCouponsClicked();
    }

    //-- Presenter Life Cycle --------------------------------------------------------------------------------------

    @Override
    public void aboutToLeave() {
        super.aboutToLeave();
        // Leaving the page cancels every status bar notification the app posted and pauses the
        // monitors started in aboutToEnter.
        clearNotifications();
        MonitorsManager.INSTANCE.pause();
        EventBus.unregisterEventHandler(this);
        // Drops a pending re-enable so the runnable cannot touch the frame after the page has
        // left.
        handler.removeCallbacks(enableCheckInButton);
    }

    @Override
    public void aboutToEnter() {
        super.aboutToEnter();
        MonitorsManager.INSTANCE.start();
    }

    public void resumed() {
        // Resends only after the first event has fired, so a resume before wallet and offers load
        // does not report empty balances.
        if(analyticsReady){
            sendOpenedHomePageAnalyticsEvent();
        }
        updateFavStoreIcon();
    }


    private void updateFavStoreIcon() {
        // The overlay is shown whenever any favourite store id is saved.
        getBtnFind().setOverlayVisibility(UserSettings.getFavoriteStoreId() != null);
    }


    private void clearNotifications() {
        final NotificationManager notificationMgr = (NotificationManager) getParentActivity()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.cancelAll();
    }

    //-- UI Interaction --------------------------------------------------------------------------------------------

    @Override
    protected void setupUi() {
        // Draws the offer, balance and check-in state from current monitor data rather than
        // waiting for the next refresh event.
        super.setupUi();
        refreshOfferText();
        refreshWalletBalance();
        updateCheckInStatus();
    }

    @Override
    protected String getStoreAddress() {
        if (store == null) {
            return super.getStoreAddress();
        }

        // Flattens a multi-line address to one line by turning each newline into a space.
        return StoreVisitor.getStoreAddress(store).replace("\n", " ");
    }


    @Override
    protected void onCheckInClicked() {
        // READY_TO_CHECK_IN asks for a manual check-in and detaches the click listener for
        // MANUAL_CHECK_IN_DELAY, so repeated taps send no more requests; CHECKED_IN does nothing;
        // any other status, or no monitor, opens the locator.
        LocationMonitor monitor = ServicesHolder.getLocationMonitor();
        if (monitor != null) {
            if (monitor.getStatus() == LocationMonitor.Status.READY_TO_CHECK_IN) {
                EventBus.fire("event_manual_checkin_demanded");
                getFrmCheckIn().setOnClickListener(null);
                handler.postDelayed(enableCheckInButton, MANUAL_CHECK_IN_DELAY);
            } else if (monitor.getStatus() != LocationMonitor.Status.CHECKED_IN) {
                showLocatorActivity();
            }
        } else {
            showLocatorActivity();
        }
    }


    private void refreshWalletBalance() {
        // Without a stored-value wallet the spoon count is cleared and walletRefreshed stays as it
        // was, so the analytics event keeps waiting.
        if (WalletMonitor.getSvaWallet() == null) {
            availableFunds = null;

            setSpoonCount(null);

            return;
        }

        availableFunds = WalletMonitor.getSvaAvailableBalance();

        // Update Spoon Count
        setSpoonCount(WalletMonitor.getLoyaltyAvailableBalance());

        walletRefreshed = true;
        updateAnalyticsReady();
    }

    @Override
    public void handle(Event event) {
        // Four location events share one path because updateCheckInStatus reads the status from
        // the monitor, not from the event.
        if (event.is("event_wallets_refreshed")) {
            refreshWalletBalance();
        } else if (event.is("event_checked_in") || event.is("event_ready_to_check_in") ||
                event.is("event_checked_out") || event.is("event_outside_of_checkin_area")) {
            updateCheckInStatus();
        } else if (event.is("event_offers_refreshed")) {
            refreshOfferText();
        } else if (event.is("event_preferences_updated")) {
            updateFavStoreIcon();
        }
    }

    private void updateCheckInStatus() {
        LocationMonitor locationMonitor = ServicesHolder.getLocationMonitor();
        if (locationMonitor != null) {
            LocationMonitor.Status status = locationMonitor.getStatus();
            // A null status counts as outside the check-in area; a missing monitor leaves the
            // check-in UI unchanged.
            if (status != null) {
                switch (status) {
                    case CHECKED_IN:
                        checkIn(UserSettings.getCheckInStoreId());
                        break;
                    case CHECKED_OUT:
                        checkOut();
                        break;
                    case OUTSIDE_OF_CHECK_IN_AREA:
                        outsideOfCheckInArea();
                        break;
                    case READY_TO_CHECK_IN:
                        readyToCheckIn();
                        break;
                }
            } else {
                outsideOfCheckInArea();
            }
        }
    }

    private void checkIn(String storeIdStr) {
        // Integer.parseInt throws NumberFormatException on a non-numeric id. Checking in again to
        // the same store returns early, so repeated CHECKED_IN events neither refresh the wallet
        // nor vibrate twice.
        if (storeIdStr == null) {
            return;
        }

        int storeId = Integer.parseInt(storeIdStr);
        if (storeId == checkedStoreId) {
            return;
        }

        //we load the wallets data here to have the freshest info when the user checks-in
        WalletMonitor walletMonitor = ServicesHolder.getWalletMonitor();
        if (walletMonitor != null) {
            walletMonitor.refresh();
        }

        checkedStoreId = Integer.parseInt(storeIdStr);
        // The fetched store is what getStoreAddress shows while checked in.
        store = DatastoreFacade.get(checkedStoreId);
        setCheckInStatus(CheckInDashBoardStatus.CHECKED_IN);
        vibrate();
    }

    private void readyToCheckIn() {
        // The status guards here and in the next two methods make each transition run once, so
        // repeated events do not reset the state again.
        if (getCheckInStatus() != CheckInDashBoardStatus.IN_AREA) {
            setCheckInStatus(CheckInDashBoardStatus.IN_AREA);
            store = null;
            checkedStoreId = CHECKED_OUT_STORE_ID;
        }
    }

    private void outsideOfCheckInArea() {
        if (getCheckInStatus() != CheckInDashBoardStatus.OUTSIDE_OF_CHECKIN_AREA) {
            setCheckInStatus(CheckInDashBoardStatus.OUTSIDE_OF_CHECKIN_AREA);
            store = null;
            checkedStoreId = CHECKED_OUT_STORE_ID;
        }
    }

    private void checkOut() {
        if (getCheckInStatus() != CheckInDashBoardStatus.OUT_OF_AREA) {
            setCheckInStatus(CheckInDashBoardStatus.OUT_OF_AREA);
            checkedStoreId = CHECKED_OUT_STORE_ID;
            store = null;
            // Only check-in and check-out vibrate; entering or leaving the area is silent.
            vibrate();
        }
    }

    private void vibrate() {
        // One user setting gates vibration for both check-in and check-out.
        if (AppSettings.getVibrateAtCheckIn()) {
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATION_TIME);
        }
    }

    private void refreshOfferText() {
        RewardMonitor rewardMonitor = ServicesHolder.getRewardMonitor();

        currentOffer = getOffer();

        // The badge shows the coupon count only once the reward monitor has loaded; until then it
        // shows 0.
        if (rewardMonitor != null && rewardMonitor.isRefreshed()) {
            getBtnCoupons().setBadgeNumber(rewardMonitor.getCouponsCount());
        } else {
            getBtnCoupons().setBadgeNumber(0);
        }

        if (currentOffer != null) {
            String expireDate = OfferVisitor.formatExpirationDate(OfferVisitor.getExpirationDate(currentOffer));

            getCouponCard().setMessageText(OfferVisitor.getOfferTitle(currentOffer));
            // A blank formatted expiry leaves the note empty, avoiding an expires line with no
            // date.
            if (StringUtils.isBlank(expireDate)) {
                getCouponCard().setNoteText("");
            } else {
                getCouponCard().setNoteText(getString(R.string.dashboardActivity_expires, expireDate));
            }
            heroOfferTitle = OfferVisitor.getOfferTitle(currentOffer);
            // offersRefreshed is also set below once the offers have loaded, whether or not a
            // non-reward offer exists.
            offersRefreshed = true;
            updateAnalyticsReady();
        } else {
            getCouponCard().setMessageText(getString(R.string.dashboardActivity_noCouponsAvailable));
            getCouponCard().setNoteText("");
            heroOfferTitle = "";
        }
        // Marks the offers as loaded whenever the reward monitor has refreshed, even when only
        // rewards exist and currentOffer is null.
        if (rewardMonitor != null && rewardMonitor.isRefreshed()) {
            offersRefreshed = true;
            updateAnalyticsReady();
        }
    }


    //-- Offers ----------------------------------------------------------------------------------------------------

    private Offer getOffer() {
        RewardMonitor rewardMonitor = ServicesHolder.getRewardMonitor();
        // Until the reward monitor has loaded, no offer is chosen and the card shows the
        // no-coupons text.
        if (rewardMonitor == null || !rewardMonitor.isRefreshed()) {
            return null;
        }

        List<Offer> offers = rewardMonitor.getOffers();
        if (CollectionUtils.isEmpty(offers)) {
            return null;
        }

        // first offer that is not a reward
        for (Offer offer : offers) {
            // Returns the first non-null offer without a reward; for example, with reward, null
            // and plain coupon it returns the plain coupon, and with only rewards it returns null.
            if (offer != null && offer.getReward() == null) {

                return offer;
            }
        }

        return null;
    }

    //-- Analytics Logic -------------------------------------------------------------------------------------------

    private void updateAnalyticsReady() {
        if(analyticsReady){
            return;//don't do anything if the event has been sent
        }

        // For example, a wallet refresh sets walletRefreshed and this stays false; the later offer
        // refresh sets offersRefreshed, and the event fires exactly once.
        analyticsReady = walletRefreshed && offersRefreshed;
        if(analyticsReady){
            sendOpenedHomePageAnalyticsEvent();
        }
    }

    private void sendOpenedHomePageAnalyticsEvent() {
        Integer loyaltyAvailableFunds = WalletMonitor.getLoyaltyAvailableBalance();
        Integer svaAvailableFunds = WalletMonitor.getSvaAvailableBalance();

        // Missing balances are reported as 0, and the hero offer is an empty string when no
        // non-reward offer was found.
        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.OPENED_HOME_PAGE).addProperty(AnalyticsTypes.EventProperty.OPENED_HOME_PAGE_LOYALTY_BALANCE, loyaltyAvailableFunds == null ? 0 : loyaltyAvailableFunds)
                .addProperty(AnalyticsTypes.EventProperty.OPENED_HOME_PAGE_SVA_BALANCE, svaAvailableFunds == null ? 0 : svaAvailableFunds)
                .addProperty(AnalyticsTypes.EventProperty.OPENED_HOME_PAGE_HERO_OFFER, heroOfferTitle).send();
    }
}
