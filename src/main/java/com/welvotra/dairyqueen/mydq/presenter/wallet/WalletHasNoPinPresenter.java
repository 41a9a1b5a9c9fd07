/*
 * Static view for a wallet without a PIN: it only inflates its layout and has no behaviour of its
 * own.
 */
package com.welvotra.dairyqueen.mydq.presenter.wallet;

import android.content.Context;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.presenter.Presenter;

public class WalletHasNoPinPresenter extends Presenter {

    public WalletHasNoPinPresenter(Context context) {
        super(context, R.layout.presenter_wallet_has_no_pin);
    }
}
