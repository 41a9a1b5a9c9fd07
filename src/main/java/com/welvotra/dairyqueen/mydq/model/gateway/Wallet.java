package com.welvotra.dairyqueen.mydq.model.gateway;

/**
 * A wallet of the user: the stored-value account ("SVA"), the loyalty points ("LOYALTY") or a
 * credit card ("CC").
 */
public class Wallet {
    private Integer id;
    private String type;
    private CreditCardType subType;
    private String lastDigits;
    private Boolean isDefault;
    private WalletAttributes attributes;
    private WalletBalanceData balance;

    public Integer getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public CreditCardType getSubType() {
        return subType;
    }

    public String getLastDigits() {
        return lastDigits;
    }

    public Boolean isDefault() {
        return isDefault;
    }

    public WalletAttributes getAttributes() {
        return attributes;
    }

    public WalletBalanceData getBalance() {
        return balance;
    }
}
