package com.welvotra.dairyqueen.mydq.model.gateway;

/**
 * A wallet's balance: cents for the stored-value wallet, points for the loyalty one.
 */
public class WalletBalanceData {
    private Integer balance;
    private Integer availableBalance;

    public Integer getBalance() {
        return balance;
    }

    public Integer getAvailableBalance() {
        return availableBalance;
    }
}
