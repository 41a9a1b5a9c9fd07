/*
 * Runs an in-store payment as a series of page presenters that share one PaymentContext. onCreate
 * fills that context in one of two ways: for a new transaction, from the intent extras set by
 * redeemCoupon, redeemReward or initTransaction; otherwise, from a pending StoreTransaction saved
 * in UserSettings and fetched again from StoreTransactionService. openPaymentPage then picks the
 * first page. The activity observes that transaction, and onTransactionStateChanged stores each
 * update in the context. Pending and canceled states are forwarded to the current page when that
 * page implements Delegate. Back presses and the action bar are tailored to each page type.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.controller.ActiveActivityController;
import com.welvotra.dairyqueen.mydq.controller.SessionStatusController;
import com.welvotra.dairyqueen.mydq.model.gateway.StoreTransaction;
import com.welvotra.dairyqueen.mydq.monitor.StoreTransactionService;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.pagepresenter.payment.ApprovePaymentPagePresenter;
import com.welvotra.dairyqueen.mydq.pagepresenter.payment.InitTransactionPagePresenter;
import com.welvotra.dairyqueen.mydq.pagepresenter.payment.PaymentContext;
import com.welvotra.dairyqueen.mydq.pagepresenter.payment.PaymentProcessingPagePresenter;
import com.welvotra.dairyqueen.mydq.pagepresenter.payment.ReceiptPagePresenter;
import com.welvotra.dairyqueen.mydq.presenter.ActionBarPresenter;
import com.welvotra.dairyqueen.mydq.response.ListWalletWithBalanceResponse;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.tools.CollectionUtils;
import com.dradelio.libdroid.tools.StringUtils;

public class PaymentActivity extends DrawerNavigationActivity implements StoreTransactionService.Delegate {
	public static final String IS_REWARD = "IS_REWARD";
	public static final String REWARD_LEVEL = "REWARD_LEVEL";
	public static final String COUPON_ID = "COUPON_ID";
	public static final String INIT_TRANSACTION = "INIT_TRANSACTION";
	public static final String MOBILE_PAYMENT = "MOBILE_PAYMENT";

	/**
	 * Implemented by pages that react to status changes; only the current page is told, and only
	 * for PENDING and CANCELED.
	 */
	public interface Delegate {
		public void onTransactionPending();
		public void onTransactionCanceled();
	}

	/**
	 * State shared with every page presenter; it is created in onCreate before any page is added,
	 * and onTransactionStateChanged writes each newer transaction snapshot into it.
	 */
	private PaymentContext ctx;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		attachController(new ActiveActivityController(this));
		attachController(new SessionStatusController(this));
		ctx = new PaymentContext(this);
		ctx.setAutoConfirm(AppSettings.getAutoConfirmPayments());
		Intent intent = getIntent();
		// Only the presence of INIT_TRANSACTION is checked, not its value; it marks a fresh
		// payment.
		if (intent.hasExtra(INIT_TRANSACTION)) {
			if (intent.hasExtra(COUPON_ID)) {
				// COUPON_ID travels as a string and is parsed here; a non-numeric value makes
				// Long.parseLong throw NumberFormatException.
				ctx.setCouponId(Long.parseLong(getIntent().getStringExtra(COUPON_ID)));
			}
			ctx.setReward(getIntent().getBooleanExtra(IS_REWARD, false));
			if (ctx.isReward()) {
				// The level defaults to 0 when the extra is absent, for example when redeemReward
				// was called with a null rewardLevelId.
				ctx.setRewardLevel(getIntent().getIntExtra(REWARD_LEVEL, 0));
			}
			// MOBILE_PAYMENT defaults to true when the extra is absent.
			ctx.setMobilePayment(getIntent().getBooleanExtra(MOBILE_PAYMENT, true));
		} else {
			StoreTransaction transaction = getPendingTransaction();
			// The saved pending transaction is cleared once it is read, so a later launch without
			// INIT_TRANSACTION finds none unless one is saved again.
			UserSettings.setPendingStoreTransaction(null);
			// Observes the transaction through StoreTransactionService, when that service exists,
			// so that onTransactionStateChanged receives its updates.
			registerTransactionObserver(transaction);
			ctx.setStoreTransaction(transaction);
			ctx.setReward(false);
		}
		// The drawer stays disabled for the whole flow; onPageChanged disables it again on every
		// page change.
		setDrawerEnabled(false);
		openPaymentPage();
	}

	/**
	 * Does nothing when ServicesHolder has no StoreTransactionService; the same holds for
	 * unregisterTransactionObserver below.
	 */
	public void registerTransactionObserver(StoreTransaction transaction) {
		StoreTransactionService monitor = ServicesHolder.getStoreTransactionService();
		if (monitor != null) {
			monitor.registerTransactionObserver(transaction, this);
		}
	}

	public void unregisterTransactionObserver(Integer transactionId) {
		StoreTransactionService monitor = ServicesHolder.getStoreTransactionService();
		if (monitor != null) {
			monitor.unregisterTransactionObserver(transactionId);
		}
	}

	/**
	 * Returns null when the service is absent or nothing was saved. Otherwise the saved copy
	 * supplies only the id, and the result is the service's current version of that transaction.
	 */
	private StoreTransaction getPendingTransaction() {
		StoreTransactionService monitor = ServicesHolder.getStoreTransactionService();
		StoreTransaction pendingTransaction = null;
		if (monitor != null) {
            pendingTransaction = UserSettings.getPendingStoreTransaction();
            if (pendingTransaction != null) {
                pendingTransaction = monitor.getPendingTransaction(pendingTransaction.getId());
            }
		}
		return pendingTransaction;
	}

	private void openPaymentPage() {
		// No transaction means a new payment, which starts at InitTransactionPagePresenter. A
		// restored transaction goes to approval only while it is PENDING; any other status closes
		// the activity.
		if (ctx.getStoreTransaction() == null) {
			addPage(new InitTransactionPagePresenter(ctx));
		} else {
			StoreTransaction.StoreTransactionStatus status = ctx.getStoreTransaction().getStatus();
			switch (status) {
			case PENDING:
				openApprovePaymentPage();
				break;
			default:
				finish();
			}
		}
	}

	/**
	 * The coupon is read from the context before a transaction exists and from the transaction
	 * once it does; the result decides whether the make-payment subtitle is shown.
	 */
	private boolean hasOffer() {
		return (ctx.getStoreTransaction() == null && ctx.getCouponId() != null)
				|| (ctx.getStoreTransaction() != null && ctx.getStoreTransaction().getCouponId() != null);
	}

	private void openApprovePaymentPage() {
		// With auto-confirm on, the wallets may need loading first. The callback then skips
		// approval and goes straight to processing when the balance covers the amount; otherwise
		// it falls back to the approval page.
		if (ctx.isAutoConfirm()) {
			refreshWallets(new Runnable() {
				@Override
				public void run() {
					if (isEnoughFunds()) {
						addPage(new PaymentProcessingPagePresenter(ctx));
					} else {
						addPage(new ApprovePaymentPagePresenter(ctx));
					}
				}
			});
		} else {
			addPage(new ApprovePaymentPagePresenter(ctx));
		}
	}

	/**
	 * A null or zero amount counts as enough. Otherwise the SVA balance must be known and at least
	 * the amount: an amount of 500 against a balance of 300 gives false, and so does a null
	 * balance.
	 */
	private boolean isEnoughFunds() {
		StoreTransaction tr = ctx.getStoreTransaction();
		long transactionAmount = tr.getAmount() == null ? 0 : tr.getAmount().intValue();
		if (transactionAmount > 0) {
			Integer balanceAmount = WalletMonitor.getSvaBalance();
			if (balanceAmount == null || balanceAmount < transactionAmount) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs the callback at once when there is no WalletMonitor or it already holds wallets. Only
	 * an empty wallet list starts a refresh, and then the callback runs from onResponse. The
	 * requested flag keeps the direct call from also running in that case.
	 */
	private void refreshWallets(final Runnable callback) {
		WalletMonitor walletMonitor = ServicesHolder.getWalletMonitor();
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
	 * Launches without INIT_TRANSACTION, so onCreate resumes the saved pending transaction instead
	 * of starting a new one.
	 */
	public static void show(Context context) {
		Intent intent = new Intent(context, PaymentActivity.class);
		context.startActivity(intent);
	}

	public static void redeemCoupon(Context context, String couponId) {
		Intent intent = new Intent(context, PaymentActivity.class);
		intent.putExtra(INIT_TRANSACTION, true);
		if (couponId != null) {
			intent.putExtra(COUPON_ID, couponId);
		}
		intent.putExtra(MOBILE_PAYMENT, true);
		context.startActivity(intent);
	}

	/**
	 * Starts nothing when couponId is null or empty; unlike redeemCoupon, it also marks the
	 * payment as a reward.
	 */
	public static void redeemReward(Context context, String couponId, Integer rewardLevelId) {
		Intent intent = new Intent(context, PaymentActivity.class);
		intent.putExtra(INIT_TRANSACTION, true);
		if (!StringUtils.isEmpty(couponId)) {
			intent.putExtra(COUPON_ID, couponId);
			intent.putExtra(IS_REWARD, true);
			if (rewardLevelId != null) {
				intent.putExtra(REWARD_LEVEL, rewardLevelId);
			}
			intent.putExtra(MOBILE_PAYMENT, true);
			context.startActivity(intent);
		}
	}
	
	public static void initTransaction(Context context) {
		Intent intent = new Intent(context, PaymentActivity.class);
		intent.putExtra(INIT_TRANSACTION, true);
		intent.putExtra(MOBILE_PAYMENT, true);
		context.startActivity(intent);
	}

	@Override
	public void onPageChanged(int newIndex, PagePresenter page) {
		ActionBarPresenter abPresenter = getActionBarPresenter();
		super.onPageChanged(newIndex, page);
		String subTitle = "";
		if (page instanceof HasPageTitle) {
			// Uses the page's own title when it has one, and otherwise the wallet title.
			abPresenter.setTitle(((HasPageTitle)page).getPageTitle());
		} else {
			abPresenter.setTitle(getString(R.string.wallet_myWallet));
		}
		
		// The make-payment subtitle appears only on the init and receipt pages, and only when no
		// coupon is involved; every other page gets an empty subtitle.
		if ((page instanceof InitTransactionPagePresenter || page instanceof ReceiptPagePresenter) && !hasOffer()) {
			subTitle = getString(R.string.payment_makePayment);
		}
		
		// The back button is shown only on the init page.
		abPresenter.setBackButtonVisible(page instanceof InitTransactionPagePresenter);
		abPresenter.setSubTitle(subTitle);
		abPresenter.applyView();
		setDrawerEnabled(false);
	}

	@Override
	public void onBackPressed() {
		PagePresenter presenter = getCurrentPresenter();
		// Back is ignored while the payment is processing. The receipt page closes the activity,
		// the approve and init pages handle back themselves, and other pages use the default
		// behaviour.
		if (!(presenter instanceof PaymentProcessingPagePresenter)) {
			if (presenter instanceof ReceiptPagePresenter) {
				finish();
			} else if (presenter instanceof ApprovePaymentPagePresenter) {
				((ApprovePaymentPagePresenter)presenter).onBackPressed();
			} else if (presenter instanceof InitTransactionPagePresenter) {
				((InitTransactionPagePresenter)presenter).onBackPressed();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onTransactionStateChanged(StoreTransaction storeTransaction) {
		// Each update replaces the context's transaction before dispatch, so pages read the latest
		// state. Observing stops for CANCELED, EXECUTING, COMPLETE and FAILED, but only CANCELED
		// is forwarded to the page. PENDING and any other status keep the observer in place.
		if (storeTransaction != null) {
			StoreTransaction.StoreTransactionStatus status = storeTransaction.getStatus();
			ctx.setStoreTransaction(storeTransaction);
			switch (status) {
			case PENDING:
				onTransactionPending();
				break;
			case CANCELED:
				unregisterTransactionObserver(storeTransaction.getId());
				onTransactionCanceled();
				break;
			case EXECUTING:
			case COMPLETE:
			case FAILED:
				unregisterTransactionObserver(storeTransaction.getId());
				break;
			}
		}
	}

	/**
	 * The event is forwarded only when the page on top implements Delegate; otherwise it is
	 * dropped. onTransactionPending below works the same way.
	 */
	private void onTransactionCanceled() {
		PagePresenter page = getCurrentPresenter();
		if (page instanceof Delegate) {
			((Delegate)page).onTransactionCanceled();
		}
	}

	private void onTransactionPending() {
		PagePresenter page = getCurrentPresenter();
		if (page instanceof Delegate) {
			((Delegate)page).onTransactionPending();
		}
	}

}
