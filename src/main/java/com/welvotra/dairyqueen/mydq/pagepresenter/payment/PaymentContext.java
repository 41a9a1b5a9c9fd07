/*
 * Holds the mutable state shared by the payment pages: the Android context, the current store
 * transaction, the selected offer and coupon id, a reward flag, and mode flags. The pages read and
 * write it as the flow moves on. For example, the processing page reads autoConfirm and the
 * approval page sets it to false. Each derived amount getter returns 0 when there is no
 * transaction or when its field is null.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.payment;

import android.content.Context;

import com.welvotra.dairyqueen.mydq.model.gateway.Offer;
import com.welvotra.dairyqueen.mydq.model.gateway.StoreTransaction;

import lombok.Getter;
import lombok.Setter;

public class PaymentContext {

	private final Context context;

	private StoreTransaction storeTransaction;
	private Offer offer;
	private Long couponId;
	/**
	 * Tri-state: null is read as not a reward when the pages build their titles.
	 */
	private Boolean reward;

	/**
	 * Defaults to mobile; InitTransactionPagePresenter then sends a null loyalty value, and it
	 * sends zero when this is false.
	 */
	private boolean mobilePayment = true;
	private boolean autoConfirm = false;

	/**
	 * Lombok generates getRewardLevel and setRewardLevel for this field.
	 */
	@Getter
	@Setter
	private Integer rewardLevel;

	public PaymentContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return this.context;
	}

	public StoreTransaction getStoreTransaction() {
		return this.storeTransaction;
	}

	public void setStoreTransaction(StoreTransaction storeTransaction) {
		this.storeTransaction = storeTransaction;
	}

	public Offer getOffer() {
		return this.offer;
	}

	public boolean isMobilePayment() {
		return mobilePayment;
	}

	public void setMobilePayment(boolean mobilePayment) {
		this.mobilePayment = mobilePayment;
	}

	public void setOffer(Offer offer) {
		this.offer = offer;
	}

	public Long getCouponId() {
		return couponId;
	}

	public void setCouponId(Long couponId) {
		this.couponId = couponId;
	}

	public boolean isAutoConfirm() {
		return autoConfirm;
	}

	public void setAutoConfirm(boolean autoConfirm) {
		this.autoConfirm = autoConfirm;
	}

	public Boolean isReward() {
		return reward;
	}

	public void setReward(Boolean reward) {
		this.reward = reward;
	}

	public int getPaidAmount() {
        return storeTransaction != null && storeTransaction.getPaidAmount() != null
                ? storeTransaction.getPaidAmount().intValue() : 0;
    }

	public int getAutoTopUpAmount() {
        return storeTransaction != null && storeTransaction.getAutoTopUpAmount() != null
                ? storeTransaction.getAutoTopUpAmount().intValue() : 0;
    }

	public int getTransactionAmount() {
		// For example, with no transaction set, or with an amount of null, this returns 0.
		return storeTransaction != null && storeTransaction.getAmount() != null ? storeTransaction.getAmount().intValue() : 0;
	}

}
