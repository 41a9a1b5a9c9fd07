/*
 * Turns one Transaction into a list row of date, label and amount. The constructor works out all
 * three once from the transaction, and initView only writes them to the views tagged txtDate,
 * txtLabel and txtAmount. Amounts are in cents, with a sign that comes from the transaction type's
 * factor. Negative amounts are shown unsigned in body color, positive ones with a plus sign in
 * red, and zero as blank text.
 */
package com.welvotra.dairyqueen.mydq.itempresenter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.model.gateway.Transaction;
import com.welvotra.dairyqueen.mydq.model.type.TransactionTypeName;
import com.dradelio.libdroid.presenter.ItemPresenter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class WalletTransactionItemPresenter extends ItemPresenter {

    /** Constants */
    private static final String AUTO_RELOAD = "AUTO_RELOAD";
    private static final String AUTO_CONFIRM = "AUTO_CONFIRM";
    /**
     * Shared by every instance; it formats month/day/year with 24-hour time in the default time
     * zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm");

    /** Fields */
    private final int amount;
    private final String label;
    private final String date;

    public WalletTransactionItemPresenter(Context context, Transaction transaction) {
        super(context, R.layout.list_transaction_item);

        // The transaction must be non-null here for the amount and the label to be worked out.
        this.amount = getTransactionAmount(transaction);
        this.label = getTransactionLabel(transaction);
        this.date = getTransactionDate(transaction);
    }

    @Override
    protected void initView(View view) {
        TextView lblDate = (TextView) view.findViewWithTag("txtDate");
        TextView lblLabel = (TextView) view.findViewWithTag("txtLabel");
        TextView lblAmount = (TextView) view.findViewWithTag("txtAmount");

        lblDate.setText(date);
        lblLabel.setText(label);

        // Examples: -350 shows $3.50 in body color, and 1250 shows + $12.50 in red. For zero only
        // the text is cleared, and the color stays as the view had it.
        if (amount < 0) {
            lblAmount.setTextColor(getResources().getColor(R.color.text_body));
            lblAmount.setText(String.format("$%.2f", ((-amount) / 100f)));
        } else if (amount > 0) {
            lblAmount.setTextColor(getResources().getColor(R.color.dq_red));
            lblAmount.setText(String.format("+ $%.2f", amount / 100f));
        } else {
            lblAmount.setText("");
        }
    }

    /**
     * Returns the label of this transaction.
     */
    private String getTransactionLabel(Transaction transaction) {
        // A null type returns an empty label before the switch, since switching on a null enum
        // throws.
        final TransactionTypeName type = transaction.getTransactionTypeName();
        if (type == null) {
            return "";
        }

        switch (type) {
            // Card-funded loads flagged AUTO_RELOAD get the auto-reload text. Every other case,
            // including those loads without the flag, falls through to type.translate().
            case LOAD_SVA_FROM_CREDIT_CARD:
            case TRANSFER_CC_TO_SVA:
                if (isAutoReload(transaction)) {
                    return getString(R.string.wallet_transactionAutoReload);
                }
                break;
            default:
                break;
        }

        return type.translate();
    }

    /**
     * Returns true if this transaction is an AUTO_RELOAD.
     */
    private boolean isAutoReload(Transaction tx) {
        final Map<String, String> attributes = tx.getAttributes();
        // Matches the value true in any case. A null map or a missing key gives false.
        return attributes != null && Boolean.TRUE.toString().equalsIgnoreCase(attributes.get(AUTO_RELOAD));
    }

    /**
     * Returns true if this transaction is an AUTO_CONFIRM.
     */
    @SuppressWarnings("unused")
    private boolean isAutoConfirmPurchase(Transaction tx) {
        boolean result = false;

        // Only PURCHASE transactions can count as auto-confirm; others return false without
        // reading their attributes.
        if (tx.getTransactionTypeName() == TransactionTypeName.PURCHASE) {
            final Map<String, String> attributes = tx.getAttributes();
            result = attributes != null && Boolean.TRUE.toString().equalsIgnoreCase(attributes.get(AUTO_CONFIRM));
        }

        return result;
    }

    /**
     * Returns the date of this transaction.
     */
    private String getTransactionDate(Transaction tx) {
        // The date-time is taken as epoch milliseconds. A null transaction or a null date gives an
        // empty string.
        return tx != null && tx.getTransactionDateTime() != null
                ? DATE_FORMAT.format(new Date(tx.getTransactionDateTime())) : "";
    }

    /**
     * Returns the amount in pennies of this transaction.
     */
    private int getTransactionAmount(Transaction tx) {
        int result = 0;

        final TransactionTypeName type = tx.getTransactionTypeName();
        // Balance adds, offer and reward redemptions, a null type or a null amount all give 0,
        // which initView shows as blank.
        if (type != null && type != TransactionTypeName.ADD_BALANCE
                && type != TransactionTypeName.REDEEM_OFFER && type != TransactionTypeName.REDEEM_REWARD
                && type != TransactionTypeName.ADD_BALANCE_PIPELINE && tx.getTransactionAmount() != null) {
            int amt = tx.getTransactionAmount();
            // The type's factor sets the sign: with a factor of -1, an amount of 500 becomes -500
            // and shows as $5.00.
            int dir = TransactionTypeName.getTransactionTypeFactor(tx.getTransactionTypeName());
            result = amt * dir;
        }

        return result;
    }
}
