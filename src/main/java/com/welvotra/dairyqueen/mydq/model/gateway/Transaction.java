package com.welvotra.dairyqueen.mydq.model.gateway;

import com.welvotra.dairyqueen.mydq.model.type.TransactionTypeName;

import java.util.Map;

/**
 * One entry of the wallet history. The amount is in cents and always positive: the type gives
 * its sign.
 */
public class Transaction {
    /**
     * Milliseconds since the epoch.
     */
    private Long transactionDateTime;
    private TransactionTypeName transactionTypeName;
    private String transactionStatus;
    /**
     * Extra flags such as TYPE, AUTO_RELOAD and AUTO_CONFIRM.
     */
    private Map<String, String> attributes;
    private Integer transactionAmount;

    public Long getTransactionDateTime() {
        return transactionDateTime;
    }

    public TransactionTypeName getTransactionTypeName() {
        return transactionTypeName;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public Integer getTransactionAmount() {
        return transactionAmount;
    }
}
