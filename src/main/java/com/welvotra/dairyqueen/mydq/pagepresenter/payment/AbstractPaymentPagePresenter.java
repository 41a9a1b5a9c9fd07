/*
 * Base class for payment pages. It works on a shared PaymentContext that holds the current store
 * transaction and the resolved offer. It attaches and detaches transaction observers on the parent
 * activity when that activity is a PaymentActivity. It resolves the coupon for the payment, first
 * from the reward monitor's offers and then from the server. Cancelling runs through a yes/no
 * dialog, then stops observing, then makes a server cancel request, and finally finishes the
 * activity. Subclasses supply the layout and call these helpers.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.payment;

import android.app.Activity;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.activities.PaymentActivity;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.dialog.DqCustomDialog;
import com.welvotra.dairyqueen.mydq.model.gateway.Offer;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.model.gateway.StoreTransaction;
import com.welvotra.dairyqueen.mydq.model.gateway.User;
import com.welvotra.dairyqueen.mydq.monitor.RewardMonitor;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.OfferResponse;
import com.welvotra.dairyqueen.mydq.response.StoreTransactionResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.RewardFacade;
import com.welvotra.dairyqueen.mydq.serverfacade.StoreTransactionFacade;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.tools.StringUtils;

public abstract class AbstractPaymentPagePresenter extends PagePresenter implements PaymentActivity.Delegate {
    protected final PaymentContext ctx;

    /**
     * True when the context carries no coupon ID.
     */
    private final boolean fromWallet;

    public AbstractPaymentPagePresenter(
        final PaymentContext ctx,
        final int layoutId
    ) {
        super(ctx.getContext(), layoutId);

        this.fromWallet = ctx.getCouponId() == null;
        this.ctx = ctx;
    }

    /**
     * With a transaction ID present, finishOnCancel runs only inside the cancel callback, which
     * does not check the response. With no transaction or no ID, it finishes at once without any
     * server call.
     */
    protected void cancelTransaction() {
        if (ctx.getStoreTransaction() != null &&
            ctx.getStoreTransaction().getId() != null
        ) {
            // Stop observing the transaction before cancelling it
            unregisterTransactionObserver();

            StoreTransactionFacade.cancel(
                UserSettings.getToken(),
                ctx.getStoreTransaction().getId(),
                new DqOperationCallback<StoreTransactionResponse>(getContext()) {
                    @Override
                    protected void onResponse(final StoreTransactionResponse response) {
                        AbstractPaymentPagePresenter.this.finishOnCancel();
                    }
                }
            );
        } else {
            finishOnCancel();
        }
    }

    /**
     * Hook run after cancellation; by default it closes the parent activity.
     */
    protected void finishOnCancel() {
        finishParentActivity();
    }

    public void showMessage(final String message, final Runnable onCloseAction) {
        Dialogs.showMessage(getContext(), message, onCloseAction);
    }

    /**
     * The transaction is stored in the context even when the parent is not a PaymentActivity, so
     * the cancel and unregister code can later read its ID.
     */
    public void registerTransactionObserver(final StoreTransaction transaction) {
        final Activity parentActivity = getParentActivity();

        ctx.setStoreTransaction(transaction);

        if (parentActivity instanceof PaymentActivity) {
            ((PaymentActivity) parentActivity).registerTransactionObserver(
                transaction);
        }
    }

    /**
     * A hit from the reward monitor, looked up by the ID's string form, sets the offer and runs
     * the action synchronously. A miss, a missing monitor, or a null ID falls through to
     * getCouponRequest, which runs the action without loading when the ID is null.
     */
    private void getCoupon(final Integer couponId, final Runnable onCompleteAction) {
        Offer result = null;

        if (couponId != null) {
            RewardMonitor rewardMonitor = ServicesHolder.getRewardMonitor();

            if (rewardMonitor != null) {
                result = rewardMonitor.getOfferById(couponId.toString());
            }

            if (result != null) {
                ctx.setOffer(result);

                if (onCompleteAction != null) {
                    onCompleteAction.run();
                }

                return;
            }
        }

        getCouponRequest(couponId, onCompleteAction);
    }

    /**
     * The server is queried only when both a user and a coupon ID exist. A not-ok response leaves
     * the context's offer as it was, but the action still runs.
     */
    private void getCouponRequest(final Integer couponId, final Runnable onCompleteAction) {
        Integer userId = null;
        User user = UserSettings.getUser();
        userId = user == null ? null : Integer.valueOf(user.getId());

        if (userId != null && couponId != null) {
            RewardFacade.get(
                UserSettings.getToken(),
                userId,
                couponId,
                new DqOperationCallback<OfferResponse>(getContext()) {
                    @Override
                    protected void onResponse(OfferResponse response) {
                        if (response.isOk()) {
                            ctx.setOffer(response.getData());
                        }

                        if (onCompleteAction != null) {
                            onCompleteAction.run();
                        }
                    }
                }
            );
        } else {
            if (onCompleteAction != null) {
                onCompleteAction.run();
            }
        }
    }

    /**
     * When no offer is loaded, the transaction's coupon ID wins, and the context's own coupon ID
     * is used only when there is no transaction. For example, a transaction with coupon 12 and a
     * context coupon of 30 loads 12. When an offer is loaded but the transaction has no coupon,
     * the offer is cleared. Each path ends by running onCompleteAction, either directly or from
     * the lookup.
     */
    protected void retrieveCoupon(final Runnable onCompleteAction) {
        if (ctx.getOffer() == null) {
            if (
                ctx.getStoreTransaction() != null &&
                    ctx.getStoreTransaction().getCouponId() != null
            ) {
                getCoupon(ctx.getStoreTransaction().getCouponId(), onCompleteAction);
            } else if (
                ctx.getStoreTransaction() == null &&
                    ctx.getCouponId() != null
            ) {
                getCoupon(
                    ctx.getCouponId().intValue(),
                    onCompleteAction
                );
            } else {
                if (onCompleteAction != null) {
                    onCompleteAction.run();
                }
            }
        } else {
            if(
                ctx.getStoreTransaction() != null &&
                    ctx.getStoreTransaction().getCouponId() == null
            ) {
                ctx.setOffer(null);
            }

            if (onCompleteAction != null) {
                onCompleteAction.run();
            }
        }
    }

    /**
     * Returns quietly when there is no context, no transaction, or no transaction ID, so it is
     * safe to call more than once.
     */
    public void unregisterTransactionObserver() {
        if (
            ctx == null ||
                ctx.getStoreTransaction() == null ||
                ctx.getStoreTransaction().getId() == null
        ) {
            return;
        }

        Activity parentActivity = getParentActivity();

        if (parentActivity instanceof PaymentActivity) {
            ((PaymentActivity) parentActivity).unregisterTransactionObserver(
                ctx.getStoreTransaction().getId()
            );
        }
    }

    protected void confirmCancel() {
        final String msg = getString(R.string.payment_cancelYourOrder);

        // The right ("yes") button starts cancelTransaction; the left ("no") button only closes
        // the dialog.
        DqCustomDialog.show(
            getContext(),
            msg,
            getString(R.string.btn_no),
            getString(R.string.btn_yes),
            new DqCustomDialog.Callback() {
                @Override
                public void onButtonLeftClicked() {
                    // Do nothing
                }

                @Override
                public void onButtonRightClicked() {
                    AbstractPaymentPagePresenter.this.cancelTransaction();
                }
            }
        );
    }

    /**
     * Returns null when there is no checked-in ID or the ID is not numeric; otherwise the store
     * comes from the local datastore.
     */
    protected Store getCheckedInStore() {
        Store result = null;
        String checkedInId = UserSettings.getCheckInStoreId();

        if (checkedInId != null) {
            try {
                int storeId = Integer.parseInt(checkedInId);
                result = DatastoreFacade.get(storeId);
            } catch (NumberFormatException e) {
                // Nothing to do
            }
        }

        return result;
    }

    protected void showTransactionError(final String errorMessage) {
        // An empty message falls back to the generic transaction-failed text, and closing the
        // dialog finishes the activity.
        String validMessage = StringUtils.isEmpty(errorMessage) ? getString(R.string.payment_transactionFailed) : errorMessage;

        showMessage(validMessage, new Runnable() {
            @Override
            public void run() {
                finishParentActivity();
            }
        });
    }
}
