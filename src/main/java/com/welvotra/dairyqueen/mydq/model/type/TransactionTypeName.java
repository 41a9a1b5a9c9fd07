/*
 * Names the kinds of wallet transaction and maps each to a sign factor and a localized label.
 * getTransactionTypeFactor lets callers flip the sign of amounts for purchases. translate reads
 * string resources through the globally held application context, so that context must be set
 * before it is called.
 */
package com.welvotra.dairyqueen.mydq.model.type;

import android.content.res.Resources;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.core.AppContextHolder;

public enum TransactionTypeName {
    POSITIVE_ADJUSTMENT_TRANSFER,
    PURCHASE,
    LOAD_SVA_FROM_CREDIT_CARD,
    TRANSFER_CC_TO_SVA,
    REDEEM_OFFER,
    REDEEM_REWARD,
    ADD_BALANCE,
    ADD_BALANCE_PIPELINE,
    TRANSFER,
    CREDIT;

    public static int getTransactionTypeFactor(TransactionTypeName transactionType) {
        // The default is 1, used for null and for every name except PURCHASE, which gets -1; e.g.
        // an amount of 5 multiplied by the purchase factor becomes -5.
        int factor = 1;
        if (transactionType != null) {
            switch (transactionType) {
                case PURCHASE:
                    factor = -1;
                    break;
                default:
                    //Nothing to do
                    break;
            }
        }
        return factor;
    }

    public String translate() {
        // Resources come from the app context holder rather than from a caller-supplied context.
        Resources res = AppContextHolder.getAppContext().getResources();
        // The empty default is returned only for a constant with no case below; every current
        // constant has a case.
        String description = "";

        switch (this) {
            case POSITIVE_ADJUSTMENT_TRANSFER:
                description = res.getString(R.string.wallet_refund);
                break;
            case PURCHASE:
                description = res.getString(R.string.wallet_inStorePurchase);
                break;
            case LOAD_SVA_FROM_CREDIT_CARD:
            // LOAD_SVA_FROM_CREDIT_CARD and TRANSFER_CC_TO_SVA share the same reload label.
            case TRANSFER_CC_TO_SVA:
                description = res.getString(R.string.wallet_reload);
                break;
            case ADD_BALANCE:
                description = res.getString(R.string.wallet_spoonGiven);
                break;
            case REDEEM_REWARD:
                description = res.getString(R.string.wallet_rewardPurchase);
                break;
            case REDEEM_OFFER:
                description = res.getString(R.string.wallet_offerRedeem);
                break;
            case ADD_BALANCE_PIPELINE:
                description = res.getString(R.string.wallet_spoonForPurchase);
                break;
            case TRANSFER:
                description = res.getString(R.string.wallet_transfer);
                break;
            case CREDIT:
                description = res.getString(R.string.wallet_credit);
                break;
        }

        return description;
    }

}
