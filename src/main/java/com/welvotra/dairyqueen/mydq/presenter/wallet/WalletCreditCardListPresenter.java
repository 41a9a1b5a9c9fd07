/*
 * Card list for managing saved cards: a selector fixed to MANAGE mode with its own header, plus a
 * lookup that selects a card by wallet id and returns false when no card has that id.
 */
package com.welvotra.dairyqueen.mydq.presenter.wallet;

import android.content.Context;

import com.welvotra.dairyqueen.mydq.R;

public class WalletCreditCardListPresenter extends WalletCreditCardSelectorPresenter {

    public WalletCreditCardListPresenter(Context context, WalletCreditCardSelectorPresenter.Delegate delegate) {
        super(context, WalletCreditCardPresenter.Mode.MANAGE, delegate);
        setHeader(R.string.wallet_yourCards);
    }

    public boolean selectedById(Integer walletId) {
        boolean result = false;
        WalletCreditCardPresenter cardPresenter = findById(walletId);
        if (cardPresenter != null) {
            onSelect(findById(walletId));
            result = true;
        }
        return result;
    }

}
