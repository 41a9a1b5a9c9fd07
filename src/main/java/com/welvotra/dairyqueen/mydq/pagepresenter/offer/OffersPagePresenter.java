/*
 * Shows a two-tab list of offers. One tab holds general coupons and the other holds store-specific
 * coupons. The constructor reads the loyalty balance, applies the initial tab selection, builds
 * the header text and asks the reward monitor to refresh. The refresh callback sorts the returned
 * offers into two adapters and attaches whichever one matches the selected tab. Tab clicks swap
 * the header pointer and text and re-attach the matching adapter. Picking a coupon opens its
 * details page. Redeeming asks for confirmation, then checks check-in status and, for
 * store-specific offers, that the checked-in store is the favorite, before starting payment and
 * closing the parent activity.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.offer;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.activities.PaymentActivity;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.dialog.DqCustomDialog;
import com.welvotra.dairyqueen.mydq.itempresenter.CouponItemPresenter;
import com.welvotra.dairyqueen.mydq.model.gateway.Offer;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.model.type.OfferState;
import com.welvotra.dairyqueen.mydq.model.type.OfferType;
import com.welvotra.dairyqueen.mydq.monitor.LocationMonitor;
import com.welvotra.dairyqueen.mydq.monitor.RewardMonitor;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.pagepresenter.rewards.RewardDetailsPagePresenter;
import com.welvotra.dairyqueen.mydq.response.ListOfferResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.RewardFacade;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.visitor.StoreVisitor;
import com.welvotra.dairyqueen.mydq.widget.DqTextView;
import com.welvotra.dairyqueen.mydq.widget.PlutoBoldTextView;
import com.dradelio.libdroid.presenter.ListPresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;
import com.dradelio.libdroid.widget.listview.PresenterListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OffersPagePresenter extends ListPresenter implements CouponItemPresenter.Delegate, HasPageTitle, View.OnClickListener {
    private static final String TAG = OffersPagePresenter.class.getSimpleName();

    @UiField private DqTextView txtFavStoreAddress;
    @UiField private PlutoBoldTextView tabDqCoupons;
    @UiField private PlutoBoldTextView tabFavStoreCoupons;
    @UiField private LinearLayout lytLeftTabPointer;
    @UiField private LinearLayout lytRightTabPointer;
    @UiField private TextView txtNoCoupons;

    /**
     * General (non-store-specific) offers, with reward-linked ones ahead of the rest; the next
     * adapter holds store-specific offers. Only addCoupons fills these two.
     */
    private final PresenterListAdapter<CouponItemPresenter> sectionCoupons = new PresenterListAdapter<CouponItemPresenter>();
    private final PresenterListAdapter<CouponItemPresenter> sectionFavStoreCoupons = new PresenterListAdapter<CouponItemPresenter>();

    private final String favStoreAddress;

    /**
     * Loyalty balance handed to each item presenter when it is built; 0 when the wallet reports
     * none.
     */
    private int spoonBalance;

    /**
     * showFavStoreOffers picks the tab that starts selected. Tab selection and favStoreAddress
     * must both be set before refreshTabButtons, because it reads isSelected and may display that
     * address.
     */
    public OffersPagePresenter(Context context, boolean showFavStoreOffers) {
        super(context, R.layout.page_offers);

        this.spoonBalance = getSpoonCount();

        this.tabDqCoupons.setSelected(!showFavStoreOffers);
        this.tabFavStoreCoupons.setSelected(showFavStoreOffers);
        this.tabDqCoupons.setOnClickListener(this);
        this.tabFavStoreCoupons.setOnClickListener(this);

        this.favStoreAddress = getFavStoreAddress();

        refreshTabButtons();
        setupUI();
    }

    @Override
    public void aboutToLeave() {
        AnalyticsUtils.createEvent(AnalyticsTypes.EventType.CLOSED_COUPON_PAGE)
            .send();
    }

    @Override
    public void onSelected(CouponItemPresenter presenter) {
        // View details when a coupon is selected
        pushPage(new RewardDetailsPagePresenter(getContext(), presenter.getOffer()));
    }

    private void setupUI() {
        getData();
    }

    /**
     * Runs in two passes. The first pass collects the IDs of offers that carry a reward object.
     * The second pass handles only offers without one. Store-specific offers always go to the
     * favorite-store list; other offers go to rewards if their ID appeared in the first pass, and
     * to coupons otherwise. Example: A("5", reward), B("5", none, general), C("7", none,
     * StoreSpecific) gives utilized {"5"}, B in rewards and C in favStoreCoupons, and A gets no
     * item of its own.
     */
    private void addCoupons(List<Offer> data) {
        Set<String> utilized = new HashSet<String>();
        List<Offer> rewards = new ArrayList<Offer>();
        List<Offer> coupons = new ArrayList<Offer>();
        List<Offer> favStoreCoupons = new ArrayList<Offer>();
        List<Long> accessOfferIds = new ArrayList<Long>();

        // Re-read so that items built now carry the current wallet balance.
        this.spoonBalance = this.getSpoonCount();

        for (Offer item : data) {
            if (item == null || item.getReward() == null) {
                continue;
            }

            utilized.add(item.getOfferId());
        }

        for (Offer item : data) {
            if (item == null || item.getReward() != null) {
                continue;
            }

            Long offerId = null;
            // Non-numeric or empty IDs give null and are left out of the state update, but the
            // offer is still listed.
            offerId = parseOfferId(item.getOfferId());

            if (offerId != null) {
                accessOfferIds.add(offerId);
            }

            if (utilized.contains(item.getOfferId())) {
                if (item.getOfferType() == OfferType.StoreSpecific) {
                    favStoreCoupons.add(item);
                } else {
                    rewards.add(item);
                }
            } else {
                if (item.getOfferType() == OfferType.StoreSpecific) {
                    favStoreCoupons.add(item);
                } else {
                    coupons.add(item);
                }
            }
        }

        // All numeric IDs are reported as accessed in a single call, and the call is skipped when
        // there are none.
        if (!accessOfferIds.isEmpty()) {
            RewardFacade.updateStates(UserSettings.getToken(), OfferState.access, accessOfferIds, null);
        }

        // Rewards are added before plain coupons, so they appear first in the general tab.
        for (Offer item : rewards) {
            CouponItemPresenter itemCoupon = new CouponItemPresenter(getContext(), this, item, spoonBalance);
            sectionCoupons.add(itemCoupon);
        }

        for (Offer item : coupons) {
            CouponItemPresenter itemCoupon = new CouponItemPresenter(getContext(), this, item, spoonBalance);
            sectionCoupons.add(itemCoupon);
        }

        for (Offer item : favStoreCoupons) {
            CouponItemPresenter itemCoupon = new CouponItemPresenter(getContext(), this, item, spoonBalance);
            sectionFavStoreCoupons.add(itemCoupon);
        }
    }

    /**
     * Linear search of the general adapter only; store-specific items are never matched. Returns
     * null when no ID equals id.
     */
    private CouponItemPresenter getOfferPresenter(String id) {
        CouponItemPresenter result = null;

        for (CouponItemPresenter presenter : sectionCoupons.getItems()) {
            if (presenter.getOffer().getOfferId().equals(id)) {
                result = presenter;
                break;
            }
        }

        return result;
    }

    /**
     * Index within the general adapter, offset by 2; for example the third item (index 2) gives 4.
     * Returns null for a null presenter or one not in that adapter.
     */
    private Integer getOfferPosition(CouponItemPresenter offerPresenter) {
        Integer result = null;

        if (offerPresenter != null && sectionCoupons.contains(offerPresenter)) {
            int index = sectionCoupons.getItems().indexOf(offerPresenter);

            if (index >= 0) {
                result = index + 2;
            }
        }

        return result;
    }

    /**
     * Nothing is requested when the monitor is missing. A null response, a not-ok response, or one
     * without data shows the generic error and leaves both adapters unchanged.
     */
    private void getData() {
        RewardMonitor rewardMonitor = ServicesHolder.getRewardMonitor();

        if (rewardMonitor != null) {
            rewardMonitor.refresh(new DqOperationCallback<ListOfferResponse>(getContext()) {
                @Override
                protected void onResponse(ListOfferResponse response) {
                    if (response != null) {
                        if (response.isOk() && response.getData() != null) {
                            addCoupons(response.getData());
                            // Must follow addCoupons so the newly filled adapter for the selected
                            // tab is attached and the empty label is updated.
                            refreshSectionContent();
                        } else {
                            Dialogs.showError(OffersPagePresenter.this.getContext(),
                                    OffersPagePresenter.this.getString(R.string.networkRequest_genericError));
                        }
                    } else {
                        Dialogs.showError(OffersPagePresenter.this.getContext(),
                                OffersPagePresenter.this.getString(R.string.networkRequest_genericError));
                    }
                }
            });
        }
    }

    /**
     * A null balance from the wallet maps to 0.
     */
    private int getSpoonCount() {
        Integer result = WalletMonitor.getLoyaltyBalance();

        return result == null ? 0 : result;
    }

    /**
     * Examples: "42" gives 42L, while "abc" or an empty string gives null.
     */
    private Long parseOfferId(String id) {
        Long result = null;

        if (!StringUtils.isEmpty(id)) {
            try {
                result = Long.parseLong(id);
            } catch (NumberFormatException e) {
                // Nothing to do
            }
        }

        return result;
    }

    @Override
    public String getPageTitle() {
        return getString(R.string.coupon_title);
    }

    @Override
    public void onCouponRedeemClicked(final CouponItemPresenter item) {
        // Display the confirmation
        String msg = getString(R.string.rewards_redeemCouponConfirmationPopUp);
        String cancel = getString(R.string.btn_cancel);
        String yes = getString(R.string.rewards_redeemConfirm);
        // Makes the right-hand button, which confirms the redemption, the emphasized one; the left
        // button only closes the dialog.
        boolean highlightRight = true;

        DqCustomDialog.show(getContext(), msg, cancel, yes, highlightRight, new DqCustomDialog.Callback() {
            @Override
            public void onButtonLeftClicked() {
                // Nothing to do
            }

            @Override
            public void onButtonRightClicked() {
                processRedeem(item);
            }
        });
    }

    /**
     * Redemption needs a CHECKED_IN status, and a missing location monitor is handled the same as
     * not being checked in. Store-specific offers also need the checked-in store to be the
     * favorite store. On success, payment starts with the offer ID and this activity is finished.
     */
    private void processRedeem(CouponItemPresenter item) {
        LocationMonitor locationMonitor = ServicesHolder.getLocationMonitor();
        Offer offer = item.getOffer();

        if (locationMonitor != null) {
            LocationMonitor.Status locationStatus = locationMonitor.getStatus();

            if (locationStatus == LocationMonitor.Status.CHECKED_IN) {
                if (offer.getOfferType() == OfferType.StoreSpecific && !isMyFavoriteStore()) {
                    Dialogs.showError(getContext(), R.string.coupon_needToCheckInToFavStore);
                } else {
                    PaymentActivity.redeemCoupon(getContext(), offer.getOfferId());
                    finishParentActivity();
                }
            } else {
                Dialogs.showMessage(getContext(), R.string.offer_notCheckedIn);
            }
        } else {
            Dialogs.showMessage(getContext(), R.string.offer_notCheckedIn);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == tabDqCoupons) {
            onDqCouponsTabClicked();
        } else if (v == tabFavStoreCoupons) {
            onFavStoreCouponsTabClicked();
        }
    }

    private void onDqCouponsTabClicked() {
        // Clicking the tab that is already selected does nothing, so the list is not rebuilt
        // needlessly.
        if (!tabDqCoupons.isSelected()) {
            tabDqCoupons.setSelected(true);
            tabFavStoreCoupons.setSelected(false);

            refreshTabsContent();
        }
    }

    private void onFavStoreCouponsTabClicked() {
        if (!tabFavStoreCoupons.isSelected()) {
            tabFavStoreCoupons.setSelected(true);
            tabDqCoupons.setSelected(false);

            refreshTabsContent();
        }
    }

    /**
     * The general tab shows the left pointer and the redeemable-anywhere text. The other tab shows
     * the right pointer and the favorite-store line built in the constructor.
     */
    private void refreshTabButtons() {
        if (tabDqCoupons.isSelected()) {
            lytLeftTabPointer.setVisibility(View.VISIBLE);
            lytRightTabPointer.setVisibility(View.GONE);
            txtFavStoreAddress.setText(R.string.coupon_redeemableAtAny);
        } else {
            lytLeftTabPointer.setVisibility(View.GONE);
            lytRightTabPointer.setVisibility(View.VISIBLE);
            txtFavStoreAddress.setText(this.favStoreAddress);
        }

    }

    private void refreshTabsContent() {
        refreshTabButtons();
        refreshSectionContent();
    }

    /**
     * Detaches every section and then attaches only the selected tab's adapter. The no-coupons
     * label follows whether that adapter is empty.
     */
    private void refreshSectionContent() {
        this.removeAllSections();

        if (tabDqCoupons.isSelected()) {
            addSection(sectionCoupons);
            txtNoCoupons.setVisibility(sectionCoupons.isEmpty() ? View.VISIBLE : View.GONE);
        } else {
            addSection(sectionFavStoreCoupons);
            txtNoCoupons.setVisibility(sectionFavStoreCoupons.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The store address is flattened onto one line by replacing each newline, plus any whitespace
     * after it, with ", ". For example, "12 Main St\n   Springfield" becomes "12 Main St,
     * Springfield", which is then placed into the redeemable-at text.
     */
    private String getFavStoreAddress() {
        Store favStore = UserSettings.getFavoriteStore();
        String address;

        if (favStore != null) {
            address = StoreVisitor.getStoreAddress(favStore);
            address = address.replaceAll("\n\\s*", ", ");
            address = getString(R.string.coupon_redeemableAt, address);
        } else {
            address = getString(R.string.coupon_favStoreNotSet);
        }

        return address;
    }

    /**
     * Returns false when no favorite is set, so an unset favorite never matches an unset check-in.
     */
    private boolean isMyFavoriteStore() {
        String favStoreId = UserSettings.getFavoriteStoreId();
        String checkedInStoreId = UserSettings.getCheckInStoreId();

        return !StringUtils.isEmpty(favStoreId) && StringUtils.equals(favStoreId, checkedInStoreId);
    }

}
