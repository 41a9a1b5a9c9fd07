/*
 * Shows a processing screen while a store transaction is created and then waits for the cashier.
 * The constructor puts either a coupon banner with coupon info or a wallet header into the layout,
 * then retrieves the coupon. Once the coupon is retrieved, it starts the spinner and calls
 * initTransaction, which asks StoreTransactionFacade to initialize the transaction. A response in
 * INIT status is registered as the transaction to observe, and any other result stops the spinner
 * and shows an error. Later delegate callbacks decide the next step. A pending transaction leads
 * to an approval page, an immediate execution, or a coupon-only execution. A cancel shows a
 * message and then finishes the page.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.payment;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.activities.PaymentActivity;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.model.gateway.Offer;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.model.gateway.StoreTransaction;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.presenter.payment.CouponBannerPresenter;
import com.welvotra.dairyqueen.mydq.presenter.payment.CouponInfoPresenter;
import com.welvotra.dairyqueen.mydq.presenter.wallet.WalletHeaderPresenter;
import com.welvotra.dairyqueen.mydq.response.ListWalletWithBalanceResponse;
import com.welvotra.dairyqueen.mydq.response.StoreTransactionResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.StoreTransactionFacade;
import com.welvotra.dairyqueen.mydq.service.TransactionService;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.visitor.OfferVisitor;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.CollectionUtils;

public class InitTransactionPagePresenter extends AbstractPaymentPagePresenter implements PaymentActivity.Delegate,
		HasPageTitle, EventHandler {

	private static final String TAG = InitTransactionPagePresenter.class.getSimpleName();

	@UiField
	private FrameLayout frmBanner;

	@UiField
	private FrameLayout frmCouponInfo;

	@UiField
	private ImageView imgSpinnerSpoons;

	/**
	 * Set for the duration of the TransactionService call; while it is true, back presses are
	 * ignored.
	 */
	private boolean executing = false;

	private final CouponBannerPresenter couponBannerPresenter;
	private final CouponInfoPresenter couponInfoPresenter;
	private final WalletHeaderPresenter walletHeaderPresenter;

	public InitTransactionPagePresenter(PaymentContext ctx) {
		super(ctx, R.layout.page_dq_payment_processing);

		// Unlike the approval page, an offer here means the context already holds a coupon id
		// chosen before any transaction exists.
		if (hasOffer()) {

			couponBannerPresenter = new CouponBannerPresenter(ctx);
			couponInfoPresenter = new CouponInfoPresenter(ctx);
			walletHeaderPresenter = null;

		} else {

			couponBannerPresenter = null;
			couponInfoPresenter = null;

			walletHeaderPresenter = new WalletHeaderPresenter(getContext());
			walletHeaderPresenter.hideRefreshButton();

			// Shows the current balance at once; the event handler registered next keeps it
			// updated until aboutToLeave unregisters it.
			onWalletRefreshed();

			EventBus.registerEventHandler("event_sva_wallet_refreshed", this);
		}

		// The spinner stays hidden until the coupon has been retrieved and refreshCouponSection
		// shows it.
		imgSpinnerSpoons.setVisibility(View.INVISIBLE);

		if (couponBannerPresenter != null) {
			frmBanner.addView(couponBannerPresenter.getView());
		} else {
			// Only reached when there is no offer, where walletHeaderPresenter is always set.
			frmBanner.addView(walletHeaderPresenter.getView());
		}

		if (couponInfoPresenter != null) {
			frmCouponInfo.addView(couponInfoPresenter.getView());
		}

		// The coupon section is refreshed before initTransaction, so the spinner is already
		// turning while the initialize request runs.
		retrieveCoupon(new Runnable() {

			@Override
			public void run() {
				refreshCouponSection();

				initTransaction();
			}
		});
	}

	private void startAnimation() {
		final Animation animation = getAnimation();
		imgSpinnerSpoons.startAnimation(animation);
	}

	private void stopAnimation() {
		final Animation animation = imgSpinnerSpoons.getAnimation();
		if (animation != null) {
			animation.cancel();
		}
	}

	/**
	 * Builds one full turn around the image's centre every 2000 ms at constant speed; it repeats
	 * until stopAnimation cancels it.
	 */
	private Animation getAnimation() {
		final RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(2000);

		return animation;
	}

	private boolean hasOffer() {
		return ctx.getCouponId() != null;
	}

	private void refreshCouponSection() {
		if (couponBannerPresenter != null) {
			couponBannerPresenter.refresh();
		}

		imgSpinnerSpoons.setVisibility(View.VISIBLE);
		startAnimation();

		if (couponInfoPresenter != null) {
			couponInfoPresenter.refresh();
		}
	}

	private void initTransaction() {
		// tr holds zero and is used only as the loyalty argument below.
		final Long tr = Long.valueOf(0);
		final Long couponId;
		final Long loyalty;

		// A transaction already present in the context is not initialized again; it is reported as
		// an error instead.
		if (ctx.getStoreTransaction() != null) {

			// tr exists
			showTransactionError(null);

		} else {

			couponId = ctx.getCouponId();

			// non-mobile payments pass zero, mobile payments pass null
			if (!ctx.isMobilePayment()) {
				loyalty = tr;
			} else {
				loyalty = null;
			}

			StoreTransactionFacade.initialize(UserSettings.getToken(), couponId, loyalty,
					new DqOperationCallback<StoreTransactionResponse>() {

						@Override
						protected void onResponse(StoreTransactionResponse response) {
							if (response.isOk() && response.getData() != null) {

								final StoreTransaction transaction = response.getData();

								// Any status other than INIT, even in a successful response, is
								// treated the same as a failed request.
								if (transaction.getStatus() != StoreTransaction.StoreTransactionStatus.INIT) {
									// transaction not in init status
									stopAnimation();
									showTransactionError(null);
								} else {
									onTransactionInitialized(response.getData());
								}

							} else {

								stopAnimation();
								showTransactionError(null);

							}
						}
					});
		}
	}

	private void onTransactionInitialized(StoreTransaction tr) {
		registerTransactionObserver(tr);

		// The null callback means the coupon is fetched again with no follow-up step.
		retrieveCoupon(null);

		// track presented coupon
		final Offer offer = ctx.getOffer();
		final Store store = getCheckedInStore();

		// The presented-coupon analytics event is sent only when both an offer and a checked-in
		// store are known.
		if (offer != null && store != null) {
			AnalyticsUtils.createEvent(AnalyticsTypes.EventType.PRESENTED_COUPON)
					.addProperty(AnalyticsTypes.EventProperty.PRESENTED_COUPON_COUPON_ID, offer.getOfferId())
					.addProperty(AnalyticsTypes.EventProperty.PRESENTED_COUPON_STORE_ID, store.getId())
					.addProperty(AnalyticsTypes.EventProperty.PRESENTED_COUPON_COMPANY_CODE, store.getCompanyCode())
					.addProperty(AnalyticsTypes.EventProperty.PRESENTED_COUPON_COUPON_TITLE, OfferVisitor.getOfferTitle(offer))
					.addProperty(AnalyticsTypes.EventProperty.PRESENTED_COUPON_EXPIRATION_DATE, offer.getOfferEnd()).send();
		}
	}

	@Override
	public void onTransactionCanceled() {
		stopAnimation();
		showMessage(getString(R.string.payment_canceledByCashier), new Runnable() {

			@Override
			public void run() {
				finishOnCancel();
			}
		});
	}

	@Override
	public void onTransactionPending() {
		final StoreTransaction tr = ctx.getStoreTransaction();

		if (tr != null) {
			// A null amount counts as 0. For example, amount 350 opens the approval path. Amount 0
			// with a coupon executes directly. Amount 0 without a coupon does nothing, and the
			// page keeps waiting.
			final long transactionAmount = tr.getAmount() == null ? 0 : tr.getAmount().intValue();

			if (transactionAmount != 0) {
				openApprovePaymentPage(transactionAmount);
			} else if (tr.getCouponId() != null) {
				executeTransaction();
			}
		}
	}

	private void executeTransaction() {
		executing = true;

		TransactionService.executeTransaction(ctx, false, getCheckedInStore(), new TransactionService.ExecuteTransactionCallback() {

			@Override
			public void onSuccess(int oldLoyaltyBalance, int newLoyaltyBalance) {
				executing = false;

				stopAnimation();
				pushPage(new ReceiptPagePresenter(ctx, oldLoyaltyBalance, newLoyaltyBalance, getWalletBalance()));
			}

			@Override
			public void onFailure(String errorMessage) {
				executing = false;

				stopAnimation();
				showTransactionError(errorMessage);
			}
		});
	}

	private void openApprovePaymentPage(final long transactionAmount) {
		// With auto-confirm on, the wallets are loaded first if needed so that the balance is
		// known. A covering balance then executes without asking; otherwise the approval page is
		// pushed.
		final boolean isAutoConfirm = ctx.isAutoConfirm();

		if (isAutoConfirm) {
			refreshWalletsIfEmpty(new Runnable() {

				@Override
				public void run() {
					final boolean isEnoughFunds = isEnoughFunds(transactionAmount);

					if (isEnoughFunds) {
						executeTransaction();
					} else {
						stopAnimation();
						pushPage(new ApprovePaymentPagePresenter(ctx));
					}
				}
			});

		} else {
			stopAnimation();
			pushPage(new ApprovePaymentPagePresenter(ctx));
		}
	}

	/**
	 * Only positive amounts are checked. For example, amount 350 with a balance of 300, or with an
	 * unknown balance, is not enough. Amount 0 or less always counts as enough.
	 */
	private boolean isEnoughFunds(long transactionAmount) {
		if (transactionAmount > 0) {
			final Integer balanceAmount = WalletMonitor.getSvaBalance();

			if (balanceAmount == null || balanceAmount.intValue() < transactionAmount) {
				return false;
			}

		}
		return true;
	}

	/**
	 * Refreshes only when a wallet monitor exists and its wallet list is empty. The callback then
	 * runs after the refresh response, whatever its result; otherwise it runs immediately. The
	 * requested flag keeps it from running on both paths.
	 */
	private void refreshWalletsIfEmpty(final Runnable callback) {
		final WalletMonitor walletMonitor = ServicesHolder.getWalletMonitor();

		boolean requested = false;
		if (walletMonitor != null && CollectionUtils.isEmpty(walletMonitor.getWallets())) {

			requested = true;

			walletMonitor.refresh(new DqOperationCallback<ListWalletWithBalanceResponse>() {

				@Override
				protected void onResponse(ListWalletWithBalanceResponse response) {
					callback.run();
				}
			});
		}

		if (!requested) {
			callback.run();
		}
	}

	/**
	 * Back cancels the transaction directly rather than asking for confirmation as on the approval
	 * page.
	 */
	public void onBackPressed() {
		if (!executing) {
			cancelTransaction();
		}
	}

	@Override
	public String getPageTitle() {
		// Same offer and reward rules as the approval page, but without an offer the wallet title
		// is shown.
		return hasOffer() ? ctx.isReward() != null && ctx.isReward() ? getString(R.string.payment_redeemReward)
				: getString(R.string.payment_redeemCoupon) : getString(R.string.wallet_myWallet);
	}

	private int getWalletBalance() {
		final Integer svaBalance = WalletMonitor.getSvaBalance();
		return svaBalance == null ? 0 : svaBalance.intValue();
	}

	private void onWalletRefreshed() {

		if (walletHeaderPresenter != null) {
			walletHeaderPresenter.setBalance(WalletMonitor.getSvaBalance());
		}
	}

	@Override
	public void aboutToLeave() {
		super.aboutToLeave();

		EventBus.unregisterEventHandler(this);
	}

	@Override
	public void handle(Event event) {
		if (event.is("event_sva_wallet_refreshed")) {
			onWalletRefreshed();
		}
	}

}
