/*
 * Tracks store transactions for the current check-in and moves the user toward the payment screen
 * when a payment request appears. Polling fetches the pending list from the server, sorts it by
 * type, acknowledges refunds and loyalty grants, and compares payments with the local
 * pendingTransactions map to decide whether each one is new or changed. Observers register per
 * transaction id, or under NEW_TRANSACTIONS_ID for transactions not yet seen, and are told of
 * every state change. When no observer takes a new payment, the service tries to open
 * PaymentActivity and otherwise posts a notification. A PollingModeDelegate is asked to reconsider
 * polling when an observer is added or the last one is removed.
 */
package com.welvotra.dairyqueen.mydq.monitor;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.activities.PaymentActivity;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.datastore.facade.DatastoreFacade;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.gcm.GcmMessageNotification;
import com.welvotra.dairyqueen.mydq.model.gateway.CheckIn;
import com.welvotra.dairyqueen.mydq.model.gateway.Offer;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.model.gateway.StoreTransaction;
import com.welvotra.dairyqueen.mydq.model.gateway.StoreTransaction.StoreTransactionStatus;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.StoreTransactionListResponse;
import com.welvotra.dairyqueen.mydq.response.StoreTransactionResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.StoreTransactionFacade;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.visitor.OfferVisitor;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StoreTransactionService {
    private static final String TAG = StoreTransactionService.class.getSimpleName();
    /**
     * Passed to every pending-list request; because it is single-threaded, any work submitted to
     * it runs one task at a time in submission order.
     */
    private static final Executor POLLING_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Key in delegates for the observer that wants transactions not yet in pendingTransactions;
     * registering with a null transaction, or unregistering with a null id, maps to this key.
     */
    public static final int NEW_TRANSACTIONS_ID = -1000;

    /**
     * Id of the transaction the last notification was posted for, with 0 meaning none;
     * onTransactionStateChanged compares against it so the notification is dropped when that
     * transaction ends.
     */
    private int notificationTransactionId = 0;

    /**
     * Last known state of each tracked payment, keyed by id; polls diff the server data against
     * it, and terminal statuses remove entries.
     */
    private final Map<Integer, StoreTransaction> pendingTransactions = new HashMap<Integer, StoreTransaction>();
    /**
     * One observer per key, so a second registration for the same id replaces the first.
     */
    private final Map<Integer, Delegate> delegates = new HashMap<Integer, StoreTransactionService.Delegate>();

    private PollingModeDelegate pollingModeDelegate;

    public StoreTransactionService() {
        // Clears the persisted pending transaction, so onApplicationActivated only reacts to
        // transactions this instance has seen.
        UserSettings.setPendingStoreTransaction(null);
    }

    public void onApplicationActivated() {
        // Only the id of the persisted transaction is used; the current state comes from the
        // in-memory map, so a transaction that is no longer tracked yields null and nothing
        // happens.
        StoreTransaction pendingTransaction = UserSettings.getPendingStoreTransaction();
        if (pendingTransaction != null)
            pendingTransaction = getPendingTransaction(pendingTransaction.getId());

        // The payment screen is reopened only when the transaction is still PENDING, the app is in
        // the foreground, the user is logged in and checked in at a store, no observer is
        // registered for that id, and an active activity exists that is not already
        // PaymentActivity.
        if (pendingTransaction != null
            && pendingTransaction.getStatus() != null
            && pendingTransaction.getStatus() == StoreTransactionStatus.PENDING
            && ActiveActivityMonitor.getApplicationMode() == ActiveActivityMonitor.Mode.FOREGROUND
            && UserSettings.isLoggedIn()
            && !StringUtils.isEmpty(UserSettings.getCheckInStoreId())
            && delegates.get(pendingTransaction.getId()) == null
            && ActiveActivityMonitor.getActiveActivity() != null
            && !(ActiveActivityMonitor.getActiveActivity() instanceof PaymentActivity)) {

            tryToStartPaymentActivity();
        }
    }

    /**
     * The notification is removed only if startActivity returned without throwing; a failed start
     * leaves the notification in place as the user's way back to the payment.
     */
    private void tryToStartPaymentActivity() {
        boolean startSuccess = false;

        final Activity activity = ActiveActivityMonitor.getActiveActivity();

        if (activity != null) {
            try {
                activity.startActivity(new Intent(activity, PaymentActivity.class));
                startSuccess = true;
            } catch (Exception e) {
                // can't find an activity
            }
        }

        if (startSuccess)
            removeNotification();
    }

    /**
     * The given transaction is seeded into pendingTransactions so the next poll compares against
     * it instead of reporting it as created. For example, a transaction with id 42 fills
     * delegates[42] and pendingTransactions[42].
     */
    public void registerTransactionObserver(StoreTransaction pendingTransaction, Delegate delegate) {
        Integer transactionId = (pendingTransaction == null) ? NEW_TRANSACTIONS_ID : pendingTransaction.getId();

        Log.d(TAG,"registerTransactionObserver id=" + transactionId);

        if (pendingTransaction != null)
            pendingTransactions.put(transactionId, pendingTransaction);

        delegates.put(transactionId, delegate);

        // Request polling mode change
        if (pollingModeDelegate != null)
            pollingModeDelegate.onPollingModeUpdateRequested();
    }

    /**
     * A null id removes only the new-transactions observer and leaves pendingTransactions alone. A
     * non-null id drops both the observer and the tracked state, so a later poll reports that
     * transaction as created again if the server still lists it. Polling is re-evaluated only once
     * no observers remain.
     */
    public void unregisterTransactionObserver(Integer transactionId) {
        Log.d(TAG, "unregisterTransactionObserver id=" + transactionId);

        if (transactionId != null)
            pendingTransactions.remove(transactionId);

        delegates.remove((transactionId == null) ? Integer.valueOf(NEW_TRANSACTIONS_ID) : transactionId);

        // Request polling mode change
        if (delegates.isEmpty() && pollingModeDelegate != null)
            pollingModeDelegate.onPollingModeUpdateRequested();
    }

    public boolean hasDelegates() {
        return !delegates.isEmpty();
    }

    /**
     * Does nothing unless there is a check-in with an id and a user token. Responses are handled
     * in a fixed order: refunds first, then loyalty, then payments.
     */
    public void pollPendingTransaction() {
        final CheckIn checkIn = UserSettings.getCheckIn();

        if (checkIn != null
            && (checkIn.getId() != null)
            && (UserSettings.getToken() != null)) {

            StoreTransactionFacade.getPending(
                    UserSettings.getToken(),
                    checkIn.getId(),
                    POLLING_EXECUTOR,
                    new DqOperationCallback<StoreTransactionListResponse>() {
                        @Override
                        protected void onResponse(StoreTransactionListResponse resp) {
                            // A failed response or null data is ignored and leaves the tracked
                            // state unchanged.
                            if (resp.isOk() && resp.getData() != null) {
                                List<StoreTransaction> refundsToProcess = new ArrayList<StoreTransaction>();
                                List<StoreTransaction> paymentsToProcess = new ArrayList<StoreTransaction>();
                                List<StoreTransaction> loyaltiesToProcess = new ArrayList<StoreTransaction>();

                                for (StoreTransaction currentTransaction : resp.getData()) {
                                    if (currentTransaction != null) {
                                        // Payments are taken in any status so that status
                                        // transitions are seen, while refunds and loyalty grants
                                        // are taken only in PENDING_ACK, the state that still
                                        // needs acknowledging.
                                        if (currentTransaction.getType() == StoreTransaction.StoreTransactionType.PAYMENT)
                                            paymentsToProcess.add(currentTransaction);
                                        if (currentTransaction.getType() == StoreTransaction.StoreTransactionType.REFUND
                                            && currentTransaction.getStatus() == StoreTransaction.StoreTransactionStatus.PENDING_ACK)
                                            refundsToProcess.add(currentTransaction);
                                        if (currentTransaction.getType() == StoreTransaction.StoreTransactionType.LOYALTY
                                          && currentTransaction.getStatus() == StoreTransaction.StoreTransactionStatus.PENDING_ACK)
                                            loyaltiesToProcess.add(currentTransaction);
                                    }
                                }

                                if (!refundsToProcess.isEmpty())
                                    processRefunds(refundsToProcess);

                                if (!loyaltiesToProcess.isEmpty())
                                    processLoyalty(loyaltiesToProcess);

                                // Runs even with an empty list, because processPayments must still
                                // fetch each tracked transaction the server no longer listed.
                                processPayments(paymentsToProcess);
                            }
                        }
                    });
        }
    }

    /**
     * For each payment, a tracked one counts as changed if its status differs or its lastUpdated
     * is newer, and an untracked one counts as created. Tracked ids missing from this response are
     * then fetched one by one so their later status still arrives. Example: tracked {5,7} and
     * response [5,9] give a comparison for 5, a creation for 9 (which also joins the map but is
     * skipped as listed), and a fetch for 7.
     */
    private void processPayments(List<StoreTransaction> payments) {
        Set<Integer> completedTransactionIds = new HashSet<Integer>();

        for (StoreTransaction tr : payments) {
            completedTransactionIds.add(tr.getId());

            if (pendingTransactions.containsKey(tr.getId())) {
                StoreTransaction oldTransaction = pendingTransactions.get(tr.getId());

                if (oldTransaction.getStatus() != tr.getStatus())
                    onTransactionStateChanged(oldTransaction, tr);
                else if (oldTransaction.getLastUpdated() < tr.getLastUpdated())
                    onTransactionStateChanged(oldTransaction, tr);
            }
            else {
                // Unregistered new transaction
                onTransactionCreated(tr);
            }
        }

        // Request status for remained transactions
        for (Integer pendingTrId : pendingTransactions.keySet())
            if (!completedTransactionIds.contains(pendingTrId))
                updateTransaction(pendingTransactions.get(pendingTrId));
    }

    /**
     * Applies the same status and lastUpdated test to one transaction fetched by id. The reply is
     * compared with the object captured when the request was made, not with whatever the map holds
     * when the reply arrives.
     */
    private void updateTransaction(final StoreTransaction transaction) {
        final CheckIn checkIn = UserSettings.getCheckIn();
        if (checkIn != null
                && (checkIn.getId() != null)
                && (UserSettings.getToken() != null)) {

            StoreTransactionFacade.get(UserSettings.getToken(), transaction.getId(), new DqOperationCallback<StoreTransactionResponse>() {
                @Override
                protected void onResponse(StoreTransactionResponse resp) {
                    if (resp.isOk() && resp.getData() != null) {
                        StoreTransaction newTr = resp.getData();

                        if (transaction.getStatus() != newTr.getStatus())
                            onTransactionStateChanged(transaction, newTr);
                        else if (transaction.getLastUpdated() < newTr.getLastUpdated())
                            onTransactionStateChanged(transaction, newTr);
                    }
                }
            });
        }
    }

    /**
     * The analytics event fires only on a transition into PENDING. COMPLETE, CANCELED and FAILED
     * untrack the transaction and drop the notification if it belongs to it; any other status
     * replaces the stored copy so the next comparison uses it. The observer is looked up by the
     * transaction's own id and is notified after the map is updated.
     */
    private void onTransactionStateChanged(StoreTransaction oldTransaction, StoreTransaction newTransaction) {
        Delegate transactionDelegate = delegates.get(newTransaction.getId());
        StoreTransactionStatus newTrStatus = newTransaction.getStatus();

        if(oldTransaction.getStatus() != newTrStatus && newTrStatus == StoreTransactionStatus.PENDING){
            sendPaymentRequestedAnalyticsEvent(newTransaction);
        }

        // Remove completed or canceled transaction and delete notification
        switch (newTrStatus) {
            case COMPLETE:
            case CANCELED:
            case FAILED:
                pendingTransactions.remove(newTransaction.getId());

                if (notificationTransactionId == newTransaction.getId().intValue())
                    removeNotification();
                break;
            default:
                pendingTransactions.put(newTransaction.getId(), newTransaction);
        }

        if (transactionDelegate != null)
            transactionDelegate.onTransactionStateChanged(newTransaction);
    }

    /**
     * The new transaction is tracked and also persisted for onApplicationActivated. A
     * new-transactions observer, if present, receives it and counts as handled; otherwise the
     * service tries to open PaymentActivity. A notification is posted, and its id recorded, only
     * when neither of these worked.
     */
    private void onTransactionCreated(StoreTransaction newTransaction) {
        Delegate newTransactionDelegate = delegates.get(NEW_TRANSACTIONS_ID);

        boolean activityStarted = false;

        pendingTransactions.put(newTransaction.getId(), newTransaction);
        UserSettings.setPendingStoreTransaction(newTransaction);

        if (newTransactionDelegate != null) {
            newTransactionDelegate.onTransactionStateChanged(newTransaction);

            activityStarted = true;
        }
        else {
            final Activity activity = ActiveActivityMonitor.getActiveActivity();
            if (activity != null) {
                try {
                    activity.startActivity(new Intent(activity, PaymentActivity.class));

                    activityStarted = true;
                } catch (Exception e) {
                    // can't find an activity
                }
            }
        }

        if(newTransaction.getStatus() == StoreTransactionStatus.PENDING){
            sendPaymentRequestedAnalyticsEvent(newTransaction);
        }

        if (!activityStarted) {
            notificationTransactionId = newTransaction.getId();

            createNotification();
        }
    }

    /**
     * The store id comes from the check-in, and an empty id leaves -1 so no event is sent;
     * Integer.parseInt throws NumberFormatException on a non-numeric id. The event is sent only if
     * the local datastore knows the store. The coupon title and expiry are filled in only when the
     * RewardMonitor knows the offer.
     */
    private void sendPaymentRequestedAnalyticsEvent(StoreTransaction newTransaction){
        int storeId = -1;
        String storeIdStr = UserSettings.getCheckInStoreId();
        if(!StringUtils.isEmpty(storeIdStr)){
            storeId = Integer.parseInt(storeIdStr);
        }

        if(storeId != -1){
            final Store store = DatastoreFacade.get(storeId);
            String couponTitle = null;
            // This flag is never changed from true, so the expiration-date property is added
            // exactly when couponExpDate is non-null.
            boolean isExpirationDateExists = true;
            String couponExpDate = null;

            if(newTransaction.getCouponId() != null){
                final RewardMonitor rewardMonitor = ServicesHolder.getRewardMonitor();
                if(rewardMonitor != null){
                    final Offer couponOffer = rewardMonitor.getOfferById(newTransaction.getCouponId().toString());
                    if(couponOffer != null){
                        couponTitle = OfferVisitor.getOfferTitle(couponOffer);
                        couponExpDate = couponOffer.getOfferEnd();
                    }
                }
            }

            if(store != null){
                AnalyticsUtils.createEvent(AnalyticsTypes.EventType.PAYMENT_REQUESTED)
                        .addProperty(AnalyticsTypes.EventProperty.PAYMENT_REQUESTED_AMOUNT, newTransaction.getAmount())
                        .addProperty(AnalyticsTypes.EventProperty.PAYMENT_REQUESTED_STORE_ID, storeId)
                        .addProperty(AnalyticsTypes.EventProperty.PAYMENT_REQUESTED_COMPANY_CODE, store.getCompanyCode())
                        .addProperty(AnalyticsTypes.EventProperty.PAYMENT_REQUESTED_COUPON_ID, newTransaction.getCouponId(), newTransaction.getCouponId() != null)
                        .addProperty(AnalyticsTypes.EventProperty.PAYMENT_REQUESTED_COUPON_TITLE, couponTitle, couponTitle != null)
                        .addProperty(AnalyticsTypes.EventProperty.PAYMENT_REQUESTED_COUPON_EXPIRATION_DATE, couponExpDate, couponExpDate == null ? false : isExpirationDateExists)
                        .addProperty(AnalyticsTypes.EventProperty.PAYMENT_REQUESTED_IS_AUTO_CONFIRM_ON, AppSettings.getAutoConfirmPayments())
                        .send();
            }
        }
    }

    /**
     * Amounts are summed after intValue, which drops any fraction, then divided by 100 for the
     * message; for example 250 and 125 give 375, shown as 3.75 through refund_refunded. Refunds
     * are acknowledged only if the dialog was shown, so otherwise they stay PENDING_ACK and are
     * picked up again by the next poll.
     */
    private void processRefunds(List<StoreTransaction> refundTransactions) {
        boolean messageDisplayed = false;
        final Activity activity = ActiveActivityMonitor.getActiveActivity();
        if (activity != null) {
            try {
                double totalRefundedMoney = 0.0;
                for (StoreTransaction refundTransaction : refundTransactions)
                    totalRefundedMoney += (refundTransaction.getAmount() == null)
                                            ? 0.0
                                            : refundTransaction.getAmount().intValue();

                Dialogs.showMessage(activity, activity.getString(R.string.refund_refunded, totalRefundedMoney/100.0));
                messageDisplayed = true;
            } catch (Exception e) {
                // the refund message could not be shown; refunds stay unacknowledged
            }
        }

        if (messageDisplayed) {
            String userToken = UserSettings.getToken();
            for (StoreTransaction refundTransaction : refundTransactions)
                StoreTransactionFacade.acknowledge(userToken, refundTransaction.getId(), null);

            // WalletMonitor refreshes its wallets when it receives this event.
            EventBus.fire("event_wallet_updated");
        }
    }

    /**
     * Loyalty grants are acknowledged with no UI step. One analytics event is sent per batch,
     * however many grants the batch holds.
     */
    private void processLoyalty(List<StoreTransaction> loyaltyTransactions) {
        String userToken = UserSettings.getToken();

        for (StoreTransaction loyaltyTransaction : loyaltyTransactions)
            StoreTransactionFacade.acknowledge(userToken, loyaltyTransaction.getId(), null);

        sendLoyaltyGrantedByCashierAnalyticsEvent();

        EventBus.fire("event_wallet_updated");
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) AppContextHolder.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void createNotification() {
        GcmMessageNotification.sendPendingTransactionNotification(AppContextHolder.getAppContext());
    }

    /**
     * Returns null for an id that is not tracked.
     */
    public StoreTransaction getPendingTransaction(int id) {
        return pendingTransactions.get(id);
    }

    public PollingModeDelegate getPollingModeDelegate() {
        return pollingModeDelegate;
    }

    public void setPollingModeDelegate(PollingModeDelegate pollingModeDelegate) {
        this.pollingModeDelegate = pollingModeDelegate;
    }

    public interface Delegate {
        public void onTransactionStateChanged(StoreTransaction newTransaction);
    }

    public interface PollingModeDelegate {
        public void onPollingModeUpdateRequested();
    }

    /**
     * Unlike the payment event, this parses the check-in store id with no empty check, so a store
     * id must be set, since parseInt throws on null or empty input. The event is sent only when
     * the store is found.
     */
    public void sendLoyaltyGrantedByCashierAnalyticsEvent() {
        final int storeId = Integer.parseInt(UserSettings.getCheckInStoreId());
        final Store store = DatastoreFacade.get(storeId);

        final AnalyticsUtils analyticsUtils = AnalyticsUtils.createEvent(AnalyticsTypes.EventType.EARNED_REWARD_POINT);

        if(store != null){
            analyticsUtils.addProperty(AnalyticsTypes.EventProperty.EARNED_REWARD_POINT_STORE_ID, UserSettings.getCheckInStoreId());
            analyticsUtils.addProperty(AnalyticsTypes.EventProperty.EARNED_REWARD_POINT_COMPANY_CODE, store.getCompanyCode());
            analyticsUtils.addProperty(AnalyticsTypes.EventPropertyValue.EARNED_REWARD_POINT_SOURCE_GRANTED_BY_CASHIER);

            analyticsUtils.send();
        }
    }

    /**
     * Resets notificationTransactionId to 0 even when no NotificationManager is available, then
     * cancels notification id 1.
     */
    private void removeNotification() {
        final NotificationManager notificationMgr = getNotificationManager();
        notificationTransactionId = 0;

        if (notificationMgr != null)
            notificationMgr.cancel(1);
    }
}
