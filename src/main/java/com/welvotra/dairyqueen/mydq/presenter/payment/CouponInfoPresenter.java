/*
 * Shows offer details for the payment context and, on refresh, re-reads the offer and decides
 * whether its expiration date is hidden.
 */
package com.welvotra.dairyqueen.mydq.presenter.payment;

import com.welvotra.dairyqueen.mydq.pagepresenter.payment.PaymentContext;
import com.welvotra.dairyqueen.mydq.presenter.rewards.OfferInfoPresenter;

public class CouponInfoPresenter extends OfferInfoPresenter {
    private final PaymentContext ctx;

    public CouponInfoPresenter(final PaymentContext ctx) {
        super(ctx.getContext(), ctx.getOffer());
        this.ctx = ctx;
    }

    public void refresh() {
        setOffer(ctx.getOffer());
        // Only a positive reward level hides the date: level 2 passes true, while a null or zero
        // level passes false.
        setHideExpirationDate(ctx.getRewardLevel() != null && ctx.getRewardLevel() > 0);
    }
}
