/*
 * Kinds of transaction, including a combined payment-and-coupon kind.
 */
package com.welvotra.dairyqueen.mydq.model.type;

public enum TransactionType {
    PAYMENT, COUPON, REWARD,
    PAYMENT_COUPON
}
