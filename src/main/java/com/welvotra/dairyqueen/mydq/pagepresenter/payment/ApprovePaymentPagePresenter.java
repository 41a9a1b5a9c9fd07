/*
 * Shows the approval step for a store transaction and lets the user confirm or cancel it. The
 * banner area holds a coupon banner when the transaction carries a coupon; otherwise it holds a
 * wallet header showing the balance. The confirm button's label depends on whether the wallet
 * balance covers the transaction amount, and it is recomputed on each wallet-refreshed event until
 * execution starts. The executing flag blocks back, cancel and confirm while TransactionService
 * runs; success pushes a receipt page, and failure shows an error.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.payment;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.PaymentActivity;
import com.welvotra.dairyqueen.mydq.model.gateway.StoreTransaction;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.presenter.payment.CouponBannerPresenter;
import com.welvotra.dairyqueen.mydq.presenter.payment.TransactionAmountPresenter;
import com.welvotra.dairyqueen.mydq.presenter.wallet.WalletHeaderPresenter;
import com.welvotra.dairyqueen.mydq.service.TransactionService;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.DpVisitor;

public class ApprovePaymentPagePresenter extends AbstractPaymentPagePresenter implements EventHandler, PaymentActivity.Delegate, HasPageTitle, View.OnClickListener {

	private static final float WALLET_HEADER_BOTTOM_PADDING = 18;

	private static final String TAG = ApprovePaymentPagePresenter.class.getSimpleName();

	@UiField
	private Button btnCancel;

	@UiField
	private Button btnConfirm;

	@UiField
	private FrameLayout frmBanner;

	@UiField
	private FrameLayout frmTransactionAmount;

	/**
	 * True only while the TransactionService call is in flight; it stops a second confirm or a
	 * cancel prompt from starting during that call.
	 */
	private boolean executing = false;

	private final TransactionAmountPresenter transactionAmountPresenter;
	/**
	 * Exactly one of couponBannerPresenter and walletHeaderPresenter is non-null, chosen by
	 * hasOffer in the constructor.
	 */
	private final CouponBannerPresenter couponBannerPresenter;
	private final WalletHeaderPresenter walletHeaderPresenter;

	public ApprovePaymentPagePresenter(PaymentContext ctx) {
		super(ctx, R.layout.page_dq_approve_coupon_payment);

		// Clears auto-confirm on the shared context, so a later pending callback in
		// InitTransactionPagePresenter pushes an approval page again rather than executing without
		// asking.
		ctx.setAutoConfirm(false);

		EventBus.registerEventHandler("event_sva_wallet_refreshed", this);

		transactionAmountPresenter = new TransactionAmountPresenter(ctx);
		frmTransactionAmount.addView(transactionAmountPresenter.getView());

		// Here an offer means the store transaction itself has a coupon id, not the coupon id
		// stored on the context.
		if (hasOffer()) {

			couponBannerPresenter = new CouponBannerPresenter(ctx);
			frmBanner.addView(couponBannerPresenter.getView());
			walletHeaderPresenter = null;

		} else {

			couponBannerPresenter = null;
			walletHeaderPresenter = new WalletHeaderPresenter(getContext());
			walletHeaderPresenter.hideRefreshButton();
			// The wallet header already shows the balance, so the amount presenter hides its own
			// copy.
			transactionAmountPresenter.hideWalletBalance();
			frmBanner.addView(walletHeaderPresenter.getView());
			setBottomPadding(frmBanner, WALLET_HEADER_BOTTOM_PADDING);
		}

		loadCoupon();

		setupUi();
	}

	private void setBottomPadding(View view, float paddingInDp) {
		view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
				DpVisitor.toPixels(paddingInDp));
	}

	private void loadCoupon() {
		retrieveCoupon(new Runnable() {

			@Override
			public void run() {
				setupCouponUi();
			}
		});
	}

	private boolean hasOffer() {
		final StoreTransaction tr = ctx.getStoreTransaction();
		return tr != null && tr.getCouponId() != null;
	}

	private void setupCouponUi() {
		if (couponBannerPresenter != null) {
			couponBannerPresenter.refresh();
		}
	}

	private int getTransactionAmount() {
		final StoreTransaction tr = ctx.getStoreTransaction();
		return tr.getAmount() != null ? tr.getAmount().intValue() : 0;
	}

	private void setupUi() {
		btnCancel.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);

		refreshUi();
	}

	private void refreshUi() {
		final int balanceAmount = getWalletBalance();
		final int transactionAmount = getTransactionAmount();

		if (walletHeaderPresenter != null) {
			walletHeaderPresenter.setBalance(balanceAmount);
		}

		// Equal amounts count as covered. For example, a balance of 500 and an amount of 750 give
		// the "pay with other" label at the smaller 12 size, while a balance of 750 gives the
		// normal confirm label at 16.
		if (balanceAmount >= transactionAmount) {
			btnConfirm.setText(R.string.payment_btnConfirm);
			btnConfirm.setTextSize(16);
		} else {
			btnConfirm.setText(R.string.payment_btnPayWithOther);
			btnConfirm.setTextSize(12);
		}
	}

	private int getWalletBalance() {
		final Integer svaBalance = WalletMonitor.getSvaBalance();
		// An unknown balance reads as 0, so any positive amount then gets the "pay with other"
		// label.
		return svaBalance == null ? 0 : svaBalance.intValue();
	}

	@Override
	public void onTransactionCanceled() {
		showMessage(getString(R.string.payment_canceledByCashier), new Runnable() {

			@Override
			public void run() {
				finishParentActivity();
			}
		});
	}

	@Override
	public void onTransactionPending() {

	}

	public void onBackPressed() {
		if (!executing) {
			confirmCancel();
		}
	}

	public void onConfirmClicked() {
		if (!executing) {
			executeTransaction();
		}
	}

	private void executeTransaction() {
		executing = true;

		// Once execution starts, wallet-refreshed events no longer reach handle, so the button
		// label and amount stay as they were.
		EventBus.unregisterEventHandler(this);

		TransactionService.executeTransaction(ctx, true, getCheckedInStore(), new TransactionService.ExecuteTransactionCallback() {

			@Override
			public void onSuccess(int oldLoyaltyBalance, int newLoyaltyBalance) {
				executing = false;
				pushPage(new ReceiptPagePresenter(ctx, oldLoyaltyBalance, newLoyaltyBalance, getWalletBalance()));
			}

			@Override
			public void onFailure(String errorMessage) {
				executing = false;
				showTransactionError(errorMessage);
			}
		});
	}

	public void onCancelClicked() {
		if (!executing) {
			confirmCancel();
		}
	}

	@Override
	public String getPageTitle() {
		// An offer with reward set to true gives the redeem-reward title. An offer with reward
		// false or null gives the redeem-coupon title, and no offer gives the approve-transaction
		// title.
		return hasOffer() ? ctx.isReward() != null && ctx.isReward() ? getString(R.string.payment_redeemReward)
				: getString(R.string.payment_redeemCoupon) : getString(R.string.payment_approveTransaction);
	}

	@Override
	public void handle(Event event) {
		if (event.is("event_sva_wallet_refreshed")) {

			refreshUi();
			transactionAmountPresenter.refresh();

		}
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view identity, so only the two bound buttons react; any other view is
		// ignored.
		if (v == btnCancel) {
			onCancelClicked();
		} else if (v == btnConfirm) {
			onConfirmClicked();
		}
	}

}
