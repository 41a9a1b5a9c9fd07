/*
 * Shows the details of one offer and lets the user redeem it. The constructor attaches a banner
 * presenter and an info presenter, then compares the wallet's available spoon balance with the
 * reward level to show either the redeem button or a "spoons to go" count. On submit the location
 * monitor must report CHECKED_IN. A reward (an offer with a reward object) is redeemed on the
 * server first, and only then is the payment screen opened and the parent activity finished. A
 * coupon opens the payment screen directly, but a store-specific coupon needs the checked-in store
 * to be the user's favorite.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.rewards;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.activities.PaymentActivity;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.model.gateway.Offer;
import com.welvotra.dairyqueen.mydq.model.type.OfferType;
import com.welvotra.dairyqueen.mydq.monitor.LocationMonitor;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.presenter.rewards.OfferBannerPresenter;
import com.welvotra.dairyqueen.mydq.presenter.rewards.OfferInfoPresenter;
import com.welvotra.dairyqueen.mydq.response.EmptyDataResponse;
import com.welvotra.dairyqueen.mydq.response.ListOfferResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.RewardFacade;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.visitor.OfferVisitor;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;

public class RewardDetailsPagePresenter extends PagePresenter implements View.OnClickListener,
        HasPageTitle {

    private static final String TAG = RewardDetailsPagePresenter.class.getSimpleName();

    /**
     * Padding passed to the banner presenter together with the offer and its level.
     */
    private static final int BANNER_PADDING_IN_DP = 44;

    // region ViewHolder
    @UiField
    private Button btnSubmit;
    @UiField
    private TextView txtDescription;
    @UiField
    private FrameLayout frmBanner;
    @UiField
    private FrameLayout frmCouponInfo;
    @UiField
    private LinearLayout lytSpoonsToGo;
    @UiField
    private TextView txtSpoonsToGoNumber;
    @UiField
    private TextView txtSpoonsToGoText;
    // endregion

    private final Offer offer;
    private final OfferBannerPresenter couponBannerPresenter;
    private final OfferInfoPresenter couponInfoPresenter;


    public RewardDetailsPagePresenter(Context context, Offer offer) {
        super(context, R.layout.page_reward_detail);

        this.offer = offer;

        // Both child presenters get the same offer, and their views are added to their frames
        // before setupUi fills in the rest of the page.
        couponBannerPresenter = new OfferBannerPresenter(context, offer, getLevel(), BANNER_PADDING_IN_DP);
        couponInfoPresenter = new OfferInfoPresenter(context, offer);

        frmBanner.addView(couponBannerPresenter.getView());
        frmCouponInfo.addView(couponInfoPresenter.getView());

        // The expiration date is hidden whenever the level is positive; a level of 0 keeps it
        // visible.
        couponInfoPresenter.setHideExpirationDate(getLevel() > 0);

        setupUi();
    }

    // region Spoons Management
    private Integer getLevel() {
        // A missing offer, reward or level yields 0, so callers never receive null and a plain
        // coupon costs no spoons.
        if (offer != null &&
                offer.getReward() != null &&
                offer.getReward().getLevel() != null) {
            return offer.getReward().getLevel();
        }

        return 0;
    }

    private void setupUi() {
        // This uses the available balance, the same wallet value that redeemWithAction later
        // reports as the old balance.
        final Integer spoonsBalance = WalletMonitor.getLoyaltyAvailableBalance();

        if (offer != null) {
            txtDescription.setText(OfferVisitor.getDescription(offer));

            Integer spoonsToGo = getSpoonsToGo(spoonsBalance);

            // Only an exact zero enables redeeming; with level 0 this is true for any balance.
            if (spoonsToGo != null && spoonsToGo.equals(0)) {
                enableRedeemButton();
            } else {
                disableRedeemButton(spoonsToGo);
            }
        }

        btnSubmit.setOnClickListener(this);
    }

    /**
     * The result is the number of spoons still missing. With level 12 and balance 5 it returns 7,
     * and with balance 15 it returns 0. With a null balance it returns the level unchanged, so 12,
     * and the page shows "12 spoons to go".
     */
    private Integer getSpoonsToGo(Integer spoonBalance) {
        Integer spoonsToGo = getLevel();

        if (spoonBalance != null) {
            if (spoonBalance < spoonsToGo) {
                spoonsToGo = spoonsToGo - spoonBalance;
            }
            else {
                spoonsToGo = 0;
            }
        }

        return spoonsToGo;
    }

    /**
     * Shows the button and hides the spoons-to-go row; the two are never visible together.
     */
    private void enableRedeemButton() {
        btnSubmit.setVisibility(View.VISIBLE);
        btnSubmit.setEnabled(true);
        lytSpoonsToGo.setVisibility(View.GONE);
    }

    private void disableRedeemButton(final Integer spoonsToGo) {
        // With a null count the button stays visible but cannot be clicked.
        if (spoonsToGo == null) {
            enableRedeemButton();
            btnSubmit.setEnabled(false);
        } else {
            btnSubmit.setVisibility(View.GONE);
            lytSpoonsToGo.setVisibility(View.VISIBLE);

            txtSpoonsToGoNumber.setText(Integer.toString(spoonsToGo));

            // The string is chosen by the count: exactly 1 uses the singular text, and 0 or
            // anything above 1 uses the plural.
            if (spoonsToGo.equals(1)) {
                txtSpoonsToGoText.setText(R.string.rewards_spoonToGo);
            } else {
                txtSpoonsToGoText.setText(R.string.rewards_spoonsToGo);
            }
        }
    }
    // endregion

    // region Events
    @Override
    public void onClick(final View v) {
        // This is an identity check; setupUi registers this listener only on btnSubmit.
        if (v == btnSubmit) {
            onSubmitClicked();
        }
    }

    /**
     * Whether the offer has a reward object decides between the reward and coupon paths and also
     * picks the page title; the level plays no part.
     */
    private boolean isReward() {
        return
                offer != null &&
                        offer.getReward() != null;
    }

    /**
     * A missing location monitor and any status other than CHECKED_IN show the same not-checked-in
     * message.
     */
    private void onSubmitClicked() {
        final LocationMonitor locationMonitor = ServicesHolder.getLocationMonitor();
        if (locationMonitor!= null) {
            final LocationMonitor.Status status = locationMonitor.getStatus();
            if (status == LocationMonitor.Status.CHECKED_IN) {
                if (isReward()) {
                    redeemReward();
                } else {
                    // Only StoreSpecific coupons are tied to the favorite store; other coupon
                    // types skip the check.
                    if (offer.getOfferType() == OfferType.StoreSpecific &&
                            !isMyFavoriteStore()) {
                        Dialogs.showError(getContext(), R.string.offer_needToCheckInToFavStore);
                    }
                    else {
                        redeemCoupon();
                    }
                }
            } else {
                Dialogs.showMessage(getContext(), R.string.offer_notCheckedIn);
            }
        } else {
            Dialogs.showMessage(getContext(), R.string.offer_notCheckedIn);
        }
    }

    /**
     * Coupons make no server redeem call here; the payment screen receives only the offer id.
     */
    private void redeemCoupon() {
        PaymentActivity.redeemCoupon(getContext(), offer.getOfferId());
        finishParentActivity();
    }

    private void redeemReward() {
        redeemWithAction(new Runnable() {
            @Override
            public void run() {
                // This runs only after the server confirmed the redemption.
                PaymentActivity.redeemReward(getContext(), offer.getOfferId(), offer.getReward().getLevel());
                finishParentActivity();
            }
        });
    }

    private void redeemWithAction(final Runnable action) {
        // The balances are captured before the request, so analytics reports the values from
        // before the redeem. A null balance counts as 0, and the new balance is clamped at 0. For
        // example, balance 20 and level 12 give 8, while balance 5 and level 12 give 0.
        final Integer currentSpoonBalance = WalletMonitor.getLoyaltyAvailableBalance();
        final int oldSpoonBalance = currentSpoonBalance != null ? currentSpoonBalance : 0;
        final int newSpoonBalance = Math.max(oldSpoonBalance - getLevel(), 0);

        // The reward id is a string converted with Integer.valueOf, so a non-numeric id throws
        // NumberFormatException before any request is sent.
        RewardFacade.redeem(
                UserSettings.getToken(),
                Integer.valueOf(offer.getReward().getRewardId()),
                new DqOperationCallback<EmptyDataResponse>(getContext()) {
                    @Override
                    protected void onResponse(final EmptyDataResponse response) {
                        // On success the steps run in this order: analytics, the wallet event, an
                        // asynchronous reward refresh, then the action. The action does not wait
                        // for the refresh; "event_offers_refreshed" fires whenever the refresh
                        // calls back, whatever the response says.
                        if (response.isOk()) {
                            sendAnalyticsEventOnRedeemed(oldSpoonBalance, newSpoonBalance);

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
                            // On failure the page stays open and no events are fired.
                            Dialogs.showError(getContext(), R.string.rewards_redeemError);
                        }
                    }
                });
    }

    private void sendAnalyticsEventOnRedeemed(final int oldSpoonBalance, final int newSpoonBalance) {
        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.REDEEMED_REWARD_POINTS, UserSettings.getUser().getId())
                .addProperty(AnalyticsTypes.EventProperty.REDEEMED_REWARD_POINTS_REWARD_ID, offer.getReward().getRewardId())
                .addProperty(AnalyticsTypes.EventProperty.REDEEMED_REWARD_POINTS_REWARD_TITLE, OfferVisitor.getOfferTitle(offer))
                .addProperty(AnalyticsTypes.EventProperty.REDEEMED_REWARD_POINTS_OLD_SPOON_BALANCE, oldSpoonBalance)
                .addProperty(AnalyticsTypes.EventProperty.REDEEMED_REWARD_POINTS_NEW_SPOON_BALANCE, newSpoonBalance)
                .addProperty(AnalyticsTypes.EventProperty.REDEEMED_REWARD_POINTS_COUPON_EXP_DATE, offer.getOfferEnd())
                .send();
    }

    /**
     * An empty favorite id always yields false, even when the checked-in id is also empty.
     */
    private boolean isMyFavoriteStore() {
        final String favStoreId = UserSettings.getFavoriteStoreId();
        final String checkedInStoreId = UserSettings.getCheckInStoreId();
        return
                !StringUtils.isEmpty(favStoreId) &&
                        StringUtils.equals(favStoreId, checkedInStoreId);
    }
    // endregion

    // region HasPageTitle
    @Override
    public String getPageTitle() {
        return isReward() ? getString(R.string.rewards_rewardDetails) : getString(R.string.rewards_couponDetails);
    }
    // endregion
}
