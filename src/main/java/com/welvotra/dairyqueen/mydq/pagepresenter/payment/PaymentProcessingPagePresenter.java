/*
 * Shows a waiting page while a store payment runs, then hands off to the receipt page or an error.
 * The constructor picks the top banner by whether the store transaction carries a coupon id:
 * coupon banner and info panels when it does, otherwise a wallet header showing the stored-value
 * balance. It then starts the coupon lookup, the spinner and the transaction, in that order. The
 * success and failure callbacks both stop the spinner before pushing the receipt or showing the
 * error, and a cashier cancel stops it after its message.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.payment;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.presenter.payment.CouponBannerPresenter;
import com.welvotra.dairyqueen.mydq.presenter.payment.CouponInfoPresenter;
import com.welvotra.dairyqueen.mydq.presenter.wallet.WalletHeaderPresenter;
import com.welvotra.dairyqueen.mydq.service.TransactionService;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.dradelio.libdroid.presenter.UiField;

public class PaymentProcessingPagePresenter extends AbstractPaymentPagePresenter implements HasPageTitle {
    private static final String TAG = PaymentProcessingPagePresenter.class.getSimpleName();

    private final CouponBannerPresenter couponBannerPresenter;
    private final CouponInfoPresenter couponInfoPresenter;
    private final WalletHeaderPresenter walletHeaderPresenter;

    @UiField
    private FrameLayout frmBanner;
    @UiField
    private FrameLayout frmCouponInfo;
    @UiField
    private ImageView imgSpinnerSpoons;

    public PaymentProcessingPagePresenter(final PaymentContext ctx) {
        super(ctx, R.layout.page_dq_payment_processing);
        // Exactly one branch runs, so either both coupon presenters or the wallet header is
        // non-null, never both kinds; the banner step below relies on this.
        if (hasOffer()) {
            couponBannerPresenter = new CouponBannerPresenter(ctx);
            couponInfoPresenter = new CouponInfoPresenter(ctx);
            walletHeaderPresenter = null;
        } else {
            couponBannerPresenter = null;
            couponInfoPresenter = null;
            // The header is display-only here: refresh is hidden and the balance is a snapshot, 0
            // when the monitor has none.
            walletHeaderPresenter = new WalletHeaderPresenter(getContext());
            walletHeaderPresenter.hideRefreshButton();
            walletHeaderPresenter.setBalance(getWalletBalance());
        }

        // frmBanner must already be bound by the time super() returns, since it is used here
        // inside the constructor.
        if (couponBannerPresenter != null) {
            frmBanner.addView(couponBannerPresenter.getView());
        } else {
            frmBanner.addView(walletHeaderPresenter.getView());
        }

        if (couponInfoPresenter != null) {
            frmCouponInfo.addView(couponInfoPresenter.getView());
        }

        // The callback refreshes only the coupon presenters that exist; with no offer both are
        // null and it does nothing.
        retrieveCoupon(new Runnable() {
            @Override
            public void run() {
                refreshCouponSection();
            }
        });

        startAnimation();
        executeTransaction();
    }

    private void startAnimation() {
        Animation animation = getAnimation();
        imgSpinnerSpoons.startAnimation(animation);
    }

    private void stopAnimation() {
        // Reads the animation back from the view instead of keeping a field, and tolerates none
        // being set.
        Animation animation = imgSpinnerSpoons.getAnimation();
        if (animation != null) {
            animation.cancel();
        }
    }

    private Animation getAnimation() {
        // A pivot at 0.5 of the view's own width and height spins the image around its centre; one
        // full turn takes 2000 ms and repeats forever at constant speed until stopAnimation
        // cancels it.
        RotateAnimation animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(2000);
        return animation;
    }

    @Override
    public void onTransactionPending() {
    }

    private boolean hasOffer() {
        // A transaction with no coupon id counts as no offer; this decides both the banner choice
        // and the page title.
        return ctx.getStoreTransaction() != null && ctx.getStoreTransaction().getCouponId() != null;
    }

    private void refreshCouponSection() {
        if (couponBannerPresenter != null) {
            couponBannerPresenter.refresh();
        }

        if (couponInfoPresenter != null) {
            couponInfoPresenter.refresh();
        }
    }

    @Override
    public void onTransactionCanceled() {
        // The spinner keeps turning while the message is shown; it is stopped and the page
        // finished only in the callback given to showMessage.
        showMessage(getString(R.string.payment_canceledByCashier), new Runnable() {
            @Override
            public void run() {
                stopAnimation();
                finishOnCancel();
            }
        });
    }

    private void executeTransaction() {
        TransactionService.executeTransaction(ctx, false, getCheckedInStore(),
                new TransactionService.ExecuteTransactionCallback() {
                    @Override
                    public void onSuccess(int oldLoyaltyBalance, int newLoyaltyBalance) {
                        stopAnimation();
                        // The receipt gets both loyalty balances from the callback and the wallet
                        // balance as read at this moment, which it treats as the starting balance.
                        pushPage(new ReceiptPagePresenter(ctx, oldLoyaltyBalance, newLoyaltyBalance,
                                getWalletBalance()));
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        stopAnimation();
                        showTransactionError(errorMessage);
                    }
                });
    }

    public void onBackPressed() {

    }

    @Override
    public String getPageTitle() {
        // isReward is a Boolean; the null check avoids unboxing null, so an unknown value falls
        // back to the coupon title.
        return hasOffer()
                ? ctx.isReward() != null && ctx.isReward() ? getString(R.string.payment_redeemReward) : getString(R.string.payment_redeemCoupon)
                : getString(R.string.wallet_myWallet);
    }

    private int getWalletBalance() {
        Integer svaBalance = WalletMonitor.getSvaBalance();
        // Null from the monitor becomes 0, so callers always get a plain int.
        return svaBalance == null ? 0 : svaBalance;
    }
}
