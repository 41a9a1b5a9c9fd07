/*
 * Shows the user's wallet transactions as a list. On construction, and again whenever
 * "event_wallet_updated" arrives, it requests transactions with the stored user token and clears
 * the list section. It then removes invalid and loyalty entries from the response, sorts the rest
 * newest first, and adds one item presenter per transaction. aboutToLeave unregisters the event
 * handler.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.wallet;

import android.content.Context;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.itempresenter.WalletTransactionItemPresenter;
import com.welvotra.dairyqueen.mydq.model.gateway.Transaction;
import com.welvotra.dairyqueen.mydq.model.type.TransactionTypeName;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.TransactionListResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.TransactionFacade;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;
import com.dradelio.libdroid.presenter.ListPresenter;
import com.dradelio.libdroid.tools.StringUtils;
import com.dradelio.libdroid.widget.listview.PresenterListAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WalletTransactionsPagePresenter extends ListPresenter implements EventHandler {

    // ******************************************* Setups presenters ********************************
    private final PresenterListAdapter<WalletTransactionItemPresenter> sectionTransactions = new PresenterListAdapter<>();

    // ******************************************* Setups Methods ***********************************

    public WalletTransactionsPagePresenter(Context ctx) {
        super(ctx, R.layout.page_wallet_transactions);
        EventBus.registerEventHandler("event_wallet_updated", this);
        addSection(sectionTransactions);
        this.displayLastTransactions();
    }

    @Override
    public void aboutToLeave() {
        super.aboutToLeave();
        EventBus.unregisterEventHandler(this);
    }

    // ******************************************* Displays last transactions ***********************
    private static final int ALL_TRANSACTIONS = 10000;

    private void displayLastTransactions() {
        // ALL_TRANSACTIONS (10000) is passed as the count, so one request covers the whole history
        // shown.
        TransactionFacade.list(UserSettings.getToken(), ALL_TRANSACTIONS, new DqOperationCallback<TransactionListResponse>(getContext()) {
            @Override
            protected void onResponse(TransactionListResponse response) {
                // Clearing before checking the response means a failed or empty response leaves an
                // empty list, not stale items.
                sectionTransactions.clear();
                if ((response != null) && response.isOk() && (response.getData() != null) && !response.getData().isEmpty()) {
                    final List<Transaction> transactions = response.getData();
                    // Filters and sorts the response's own list in place, so that list must allow
                    // removal and reordering.
                    filterTransactions(transactions);
                    for (Transaction transaction : transactions) {
                        final WalletTransactionItemPresenter transactionItem = new WalletTransactionItemPresenter(getContext(), transaction);
                        sectionTransactions.add(transactionItem);
                    }
                }
            }
        });
    }

    private void filterTransactions(List<Transaction> transactions) {
        if (transactions != null) {
            // remove invalid transactions
            for (Iterator<Transaction> iterator = transactions.iterator(); iterator.hasNext(); ) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // looping.
                Transaction transaction = iterator.next();
                if (!isTransactionValid(transaction))
                    iterator.remove();
            }

            // sort it
            Collections.sort(transactions, new Comparator<Transaction>() {
                @Override
                public int compare(Transaction lhs, Transaction rhs) {
                    // Orders by date, newest first. Example: lhs at 2000 and rhs at 1000 give
                    // signum(-1000) = -1, so lhs comes first. signum keeps a large long difference
                    // from being cut down by the int cast.
                    int result = (int) Math.signum(rhs.getTransactionDateTime() - lhs.getTransactionDateTime());
                    // At equal timestamps, ADD_BALANCE_PIPELINE is placed before PURCHASE. Other
                    // ties return 0 and keep their server order, because Collections.sort is
                    // stable.
                    if (result == 0) {
                        if (lhs.getTransactionTypeName() == TransactionTypeName.ADD_BALANCE_PIPELINE
                                && rhs.getTransactionTypeName() == TransactionTypeName.PURCHASE)
                            result = -1;
                        else if (lhs.getTransactionTypeName() == TransactionTypeName.PURCHASE
                                && rhs.getTransactionTypeName() == TransactionTypeName.ADD_BALANCE_PIPELINE)
                            result = 1;
                    }
                    return result;
                }
            });
        }
    }

    private boolean isTransactionValid(Transaction transaction) {
        // The null checks run before equalsIgnoreCase and attribute lookups, so the later calls
        // cannot hit null fields.
        if (transaction == null) return false;
        if (transaction.getTransactionDateTime() == null) return false;
        if (transaction.getTransactionTypeName() == null) return false;
        if (transaction.getTransactionStatus() == null) return false;
        if (transaction.getTransactionStatus().equalsIgnoreCase("ERROR")) return false;
        if (transaction.getTransactionStatus().equalsIgnoreCase("FAILED")) return false;

        // Attributes are required for every type, even types whose attributes are never read
        // below.
        if (transaction.getAttributes() == null) return false;

        // filter loyalty transactions
        if (transaction.getTransactionTypeName() == TransactionTypeName.PURCHASE) {
            // A missing TYPE becomes an empty string, so that purchase is kept; only a TYPE equal
            // to LOYALTY, in any case, is dropped.
            final String transType = StringUtils.emptyIfNull((String) transaction.getAttributes().get("TYPE"));
            if ("LOYALTY".equalsIgnoreCase(transType)) return false;
        }
        if (transaction.getTransactionTypeName() == TransactionTypeName.REDEEM_OFFER) {
            // Filter loyalty REDEEM_OFFER
            String t = StringUtils.emptyIfNull((String) transaction.getAttributes().get("TYPE"));
            // REDEEM_OFFER entries are treated the same way: only a LOYALTY type is removed.
            if ("LOYALTY".equalsIgnoreCase(t)) return false;
        }

        return true;
    }

    // ******************************************* Events handling **********************************
    @Override
    public void handle(Event event) {
        // Any wallet update triggers a full reload of the list, not a partial change.
        if (event.is("event_wallet_updated")) {
            displayLastTransactions();
        }
    }
}
