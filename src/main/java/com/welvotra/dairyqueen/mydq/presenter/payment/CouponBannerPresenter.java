/*
 * Shows the payment context's offer as a banner, reading the offer at construction and again on
 * each refresh so the banner follows the current offer.
 */
package com.welvotra.dairyqueen.mydq.presenter.payment;

import com.welvotra.dairyqueen.mydq.pagepresenter.payment.PaymentContext;
import com.welvotra.dairyqueen.mydq.presenter.rewards.OfferBannerPresenter;

public class CouponBannerPresenter extends OfferBannerPresenter {
    private final PaymentContext ctx;

    public CouponBannerPresenter(final PaymentContext ctx) {
        super(ctx.getContext(), ctx.getOffer(), ctx.getRewardLevel(), 0);
        this.ctx = ctx;
    }

    /**
     * Only the offer is re-read here; the reward level given to the parent at construction is not
     * passed again.
     */
    public void refresh() {
        setOffer(ctx.getOffer());
    }
}
