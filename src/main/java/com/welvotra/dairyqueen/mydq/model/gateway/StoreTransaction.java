package com.welvotra.dairyqueen.mydq.model.gateway;

/**
 * A payment, refund or loyalty credit at the till of the store the user is checked in at.
 * Amounts are in cents.
 */
public class StoreTransaction {
    /**
     * Where the transaction stands, from INIT to a final COMPLETE, CANCELED or FAILED.
     */
    public enum StoreTransactionStatus {
        INIT, PENDING, EXECUTING, COMPLETE, CANCELED, FAILED, PENDING_ACK
    }

    /**
     * What the transaction does.
     */
    public enum StoreTransactionType {
        PAYMENT, REFUND, LOYALTY
    }

    private Integer id;
    private StoreTransactionType type;
    private StoreTransactionStatus status;
    private Integer amount;
    private Integer paidAmount;
    private Integer autoTopUpAmount;
    private Integer couponId;
    /**
     * Milliseconds since the epoch.
     */
    private Long lastUpdated;
    /**
     * The code shown on the receipt.
     */
    private String transactionId;

    public Integer getId() {
        return id;
    }

    public StoreTransactionType getType() {
        return type;
    }

    public StoreTransactionStatus getStatus() {
        return status;
    }

    public Integer getAmount() {
        return amount;
    }

    public Integer getPaidAmount() {
        return paidAmount;
    }

    public Integer getAutoTopUpAmount() {
        return autoTopUpAmount;
    }

    public Integer getCouponId() {
        return couponId;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
