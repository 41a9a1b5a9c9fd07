/*
 * Shows the rewards home page: a header with the spoon count, filter buttons that pick a level,
 * and one row per reward at that level. The constructor requests offers from the reward monitor,
 * and each render or filter click rebuilds the rows from the cached list. Once the filter buttons
 * have a measured height, scrolling past their top moves their view into a separate sticky frame,
 * and scrolling back returns it. Redeeming from a row requires a confirmation dialog and a
 * check-in, calls the server, and then opens the payment screen; selecting a row pushes the
 * details page. Between construction and aboutToLeave the page listens for
 * "event_wallets_refreshed" to update the spoon counts.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.rewards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.activities.PaymentActivity;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.dialog.DqCustomDialog;
import com.welvotra.dairyqueen.mydq.model.gateway.Offer;
import com.welvotra.dairyqueen.mydq.monitor.LocationMonitor;
import com.welvotra.dairyqueen.mydq.monitor.RewardMonitor;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.presenter.rewards.RewardPresenter;
import com.welvotra.dairyqueen.mydq.presenter.rewards.RewardsFilterButtonsPresenter;
import com.welvotra.dairyqueen.mydq.presenter.rewards.RewardsHomeHeaderPresenter;
import com.welvotra.dairyqueen.mydq.response.EmptyDataResponse;
import com.welvotra.dairyqueen.mydq.response.ListOfferResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.RewardFacade;
import com.welvotra.dairyqueen.mydq.tools.LayoutTools;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.visitor.OfferVisitor;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;

import java.util.ArrayList;
import java.util.List;

public class RewardsHomePagePresenter extends PagePresenter implements EventHandler,
        RewardPresenter.Delegate,
        RewardsFilterButtonsPresenter.Delegate {

    private static final String TAG = RewardsHomePagePresenter.class.getSimpleName();

    @UiField
    private FrameLayout frmHeader;
    @UiField
    private FrameLayout frmFilterButtons;
    @UiField
    private ScrollView scrView;
    @UiField
    private LinearLayout lytRewards;
    @UiField
    private FrameLayout frmStickyFilterButtons;

    /**
     * Holds the rows currently on screen; showRewards rebuilds it, and handle walks it to push new
     * balances to each row.
     */
    private final List<RewardPresenter> rewardPresenterList = new ArrayList<RewardPresenter>();
    /**
     * Holds the data from the last successful response; a failed or null response leaves the
     * previous value in place.
     */
    private List<Offer> rewards;

    /**
     * Set once, after the filter buttons first report a positive height; until then scrolling
     * never moves them.
     */
    private boolean stickyHeaderEnabled = false;
    /**
     * Tells which frame currently holds the filter buttons' view: false means frmFilterButtons,
     * true means frmStickyFilterButtons.
     */
    private boolean isHeaderStuck = false;

    private final RewardsHomeHeaderPresenter rewardsHomeHeaderPresenter;
    private final RewardsFilterButtonsPresenter rewardsFilterButtonsPresenter;

    public RewardsHomePagePresenter(Context context) {
        super(context, R.layout.page_rewards_home);

        // The header starts from the total loyalty balance (getLoyaltyBalance), while redeeming
        // uses the available balance.
        rewardsHomeHeaderPresenter = new RewardsHomeHeaderPresenter(getContext(), getSpoonCount());
        rewardsFilterButtonsPresenter = new RewardsFilterButtonsPresenter(getContext(), this);

        frmHeader.addView(rewardsHomeHeaderPresenter.getView());
        frmFilterButtons.addView(rewardsFilterButtonsPresenter.getView());

        setupUi();

        // This registration is paired with the unregister call in aboutToLeave.
        EventBus.registerEventHandler("event_wallets_refreshed", this);
    }

    @Override
    public void aboutToLeave() {
        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.CLOSED_REWARDS_PAGE).send();

        EventBus.unregisterEventHandler(this);
    }

    private void setupUi() {
        setupScrollListener();

        // Taking the layout height from the buttons to apply it to the sticky header.
        LayoutTools.setLayoutChangeListener(frmFilterButtons, new LayoutTools.OnLayoutChangedListener() {
            @Override
            public void onLayoutChanged(View view) {
                // Only a positive height enables the sticky header, because enableStickyHeader
                // copies this height into both frames.
                if (view.getHeight() > 0) {
                    unregister();
                    enableStickyHeader();
                }
            }
        });

        // The request starts after the listeners are in place, so the rows appear only when the
        // monitor calls back.
        requestRewards();
    }

    private void setupScrollListener() {
        scrView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                onScroll();
            }
        });
    }

    private void onScroll() {
        if (stickyHeaderEnabled) {
            // frmFilterButtons keeps a fixed height even when emptied, so its top does not move as
            // the view switches frames. With top 300, scrollY 301 sticks the buttons and 299
            // unsticks them; exactly 300 changes nothing.
            int y = frmFilterButtons.getTop();
            int scrollY = scrView.getScrollY();

            if ((scrollY > y) && !isHeaderStuck) {
                setHeaderStuck(true);
            }
            else if ((scrollY < y) && isHeaderStuck) {
                setHeaderStuck(false);
            }
        }
    }

    private void setHeaderStuck(final boolean stuck) {
        // Repeated calls with the current state do nothing. The view is removed from one frame
        // before it is added to the other, because an Android view can have only one parent.
        if (isHeaderStuck != stuck && stickyHeaderEnabled) {
            View view = rewardsFilterButtonsPresenter.getView();

            if (stuck) {
                frmFilterButtons.removeView(view);
                frmStickyFilterButtons.addView(view);
                frmStickyFilterButtons.setVisibility(View.VISIBLE);
            }
            else {
                frmStickyFilterButtons.removeView(view);
                frmFilterButtons.addView(view);
                frmStickyFilterButtons.setVisibility(View.INVISIBLE);
            }

            isHeaderStuck = stuck;
        }
    }

    private void enableStickyHeader() {
        final int height = frmFilterButtons.getHeight();
        // Fixing the in-flow frame's height keeps its space when the buttons move out, so the
        // content below does not jump. The sticky frame gets the same height.
        setFixedHeight(frmFilterButtons, height);
        setFixedHeight(frmStickyFilterButtons, height);

        stickyHeaderEnabled = true;
    }

    private void setFixedHeight(View view, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }

    private void requestRewards() {
        RewardMonitor rewardMonitor = ServicesHolder.getRewardMonitor();
        // Without a reward monitor no request is made, so neither rows nor the no-rewards
        // placeholder are ever added.
        if (rewardMonitor != null) {
            rewardMonitor.refresh(new DqOperationCallback<ListOfferResponse>(getContext()) {
                @Override
                protected void onResponse(ListOfferResponse response) {
                    if (response != null && response.isOk()) {
                        rewards = response.getData();
                    }

                    // showRewards also runs after a failed response, so the page still ends up
                    // with rows or the placeholder.
                    showRewards();
                }
            });
        }
    }

    private void showRewards() {
        // The level comes from the selected filter, and the balance comes from what the header
        // currently shows.
        int level = rewardsFilterButtonsPresenter.getLevel();
        int spoonBalance = rewardsHomeHeaderPresenter.getSpoonCount();

        // Both the list and the layout are cleared, so they always hold the same rows.
        rewardPresenterList.clear();
        lytRewards.removeAllViews();

        if (rewards != null && !rewards.isEmpty()) {
            for (Offer reward : rewards) {
                // Rows are kept only when the reward level exactly equals the filter level. For
                // example, rewards at levels 5, 5 and 10 with filter 5 give two rows.
                if (reward.getReward() != null && reward.getReward().getLevel().intValue() == level) {
                    final RewardPresenter rewardPresenter = new RewardPresenter(getContext(), reward, spoonBalance, this);
                    rewardPresenterList.add(rewardPresenter);

                    lytRewards.addView(rewardPresenter.getView());
                }
            }
        }

        // The placeholder appears whenever no row matched, including when the rewards are null or
        // empty.
        if (rewardPresenterList.isEmpty()) {
            addNoAvailableRewards();
        }
    }

    private void addNoAvailableRewards() {
        Presenter presenter = new Presenter(getContext(), R.layout.presenter_no_rewards_available);
        lytRewards.addView(presenter.getView());
    }

    // region RewardPresenter.Delegate
    @Override
    public void onRedeemClicked(final Offer offer) {
        // The left button only closes the dialog; the check-in test runs only after the user
        // confirms with the right button.
        DqCustomDialog.show(
                getContext(),
                getString(R.string.rewards_redeemConfirmationPopUp),
                getString(R.string.btn_cancel),
                getString(R.string.rewards_redeemConfirm),
                true,
                new DqCustomDialog.Callback() {
                    @Override
                    public void onButtonLeftClicked() {
                        // do nothing
                    }

                    @Override
                    public void onButtonRightClicked() {
                        onConfirmClicked(offer);
                    }
                });
    }

    private void onConfirmClicked(Offer offer) {
        if (isCheckedIn()) {
            redeemReward(offer);
        } else {
            Dialogs.showMessage(getContext(), R.string.offer_notCheckedIn);
        }
    }

    /**
     * A missing location monitor counts as not checked in.
     */
    private boolean isCheckedIn() {
        boolean checkedIn = false;

        LocationMonitor locationMonitor = ServicesHolder.getLocationMonitor();
        if (locationMonitor!= null) {
            LocationMonitor.Status status = locationMonitor.getStatus();
            if (status == LocationMonitor.Status.CHECKED_IN) {
                checkedIn = true;
            }
        }

        return checkedIn;
    }

    private void redeemReward(final Offer offer) {
        redeemWithAction(offer, new Runnable() {
            @Override
            public void run() {
                // This runs only after a successful server redeem.
                PaymentActivity.redeemReward(getContext(), offer.getOfferId(), offer.getReward().getLevel());
                finishParentActivity();
            }
        });
    }

    @Override
    public void onSelected(Offer offer) {
        // The details page receives the same offer object, and it does its own check-in and redeem
        // handling.
        pushPage(new RewardDetailsPagePresenter(getContext(), offer));
    }
    // endregion

    private int getSpoonCount() {
        // A null loyalty balance is shown as 0 spoons.
        int spoonCount = 0;

        Integer count = WalletMonitor.getLoyaltyBalance();
        if (count != null) {
            spoonCount = count;
        }

        return spoonCount;
    }

    // region Redeem
    private void redeemWithAction(final Offer offer, final Runnable action) {
        // The new balance is clamped at 0. For example, 30 available spoons and level 12 give 18,
        // and 8 available give 0.
        final int oldSpoonBalance = WalletMonitor.getLoyaltyAvailableBalance();
        final int newSpoonBalance = Math.max(oldSpoonBalance - offer.getReward().getLevel(), 0);

        RewardFacade.redeem(
                UserSettings.getToken(),
                Integer.valueOf(offer.getReward().getRewardId()),
                new DqOperationCallback<EmptyDataResponse>(getContext()) {
                    @Override
                    protected void onResponse(final EmptyDataResponse response) {
                        // On success the steps run in this order: analytics, the wallet event, an
                        // asynchronous reward refresh, then the action. The action finishes the
                        // activity without waiting for the refresh.
                        if (response.isOk()) {
                            sendAnalyticsEventOnRedeemed(
                                    offer.getReward().getRewardId(),
                                    OfferVisitor.getOfferTitle(offer),
                                    oldSpoonBalance,
                                    newSpoonBalance,
                                    offer.getOfferEnd());

                            // Notify that wallet has to be updated
                            EventBus.fire("event_wallet_updated");

                            if (ServicesHolder.getRewardMonitor() != null) {
                                ServicesHolder.getRewardMonitor().refresh(new DqOperationCallback<ListOfferResponse>() {
                                    @Override
                                    protected void onResponse(ListOfferResponse response) {
                                        EventBus.fire("event_offers_refreshed");
                                    }
                                });
                            }

                            if (action != null) {
                                action.run();
                            }
                        } else {
                            // On failure the dialog has already closed and the page stays as it
                            // was.
                            Dialogs.showError(getContext(), R.string.rewards_redeemError);
                        }
                    }
                });
    }

    /**
     * Every value is passed in by the caller, so the same method could report any offer.
     */
    private void sendAnalyticsEventOnRedeemed(final String id,
                                              final String title,
                                              final int oldSpoonBalance,
                                              final int newSpoonBalance,
                                              final String endDate) {
        AnalyticsUtils
                .createEvent(AnalyticsTypes.EventType.REDEEMED_REWARD_POINTS, UserSettings.getUser().getId())
                .addProperty(AnalyticsTypes.EventProperty.REDEEMED_REWARD_POINTS_REWARD_ID, id)
                .addProperty(AnalyticsTypes.EventProperty.REDEEMED_REWARD_POINTS_REWARD_TITLE, title)
                .addProperty(AnalyticsTypes.EventProperty.REDEEMED_REWARD_POINTS_OLD_SPOON_BALANCE, oldSpoonBalance)
                .addProperty(AnalyticsTypes.EventProperty.REDEEMED_REWARD_POINTS_NEW_SPOON_BALANCE, newSpoonBalance)
                .addProperty(AnalyticsTypes.EventProperty.REDEEMED_REWARD_POINTS_COUPON_EXP_DATE, endDate)
                .send();
    }
    // endregion

    // region EventHandler
    @Override
    public void handle(Event event) {
        // The header and the existing rows get the new count in place; the rows are not rebuilt or
        // re-filtered.
        if (event.is("event_wallets_refreshed")) {
            int spoonCount = getSpoonCount();

            rewardsHomeHeaderPresenter.setSpoonCount(spoonCount);

            for (RewardPresenter rewardPresenter : rewardPresenterList) {
                rewardPresenter.setCurrentSpoonBalance(spoonCount);
            }
        }
    }
    // endregion

    // region RewardsFilterButtonsPresenter.Delegate
    @Override
    public void onFilterClicked() {
        // Re-renders from the cached rewards at the newly selected level, without a new server
        // request.
        showRewards();
    }
    // endregion
}
