/*
 * Builds a vertical list of the user's credit-card wallets, taken from the WalletMonitor, followed
 * by an add-card row, and tracks which card is selected. refresh discards all card presenters and
 * rebuilds them. Outside MANAGE mode it then restores the previous selection by wallet id, falling
 * back to the default wallet. Card presenters report clicks back through
 * WalletCreditCardPresenter.Delegate, and this class turns them into wallet-level calls on its own
 * Delegate. Selection is single: choosing a card clears the flag on every other card and notifies
 * the delegate, possibly with null.
 */
package com.welvotra.dairyqueen.mydq.presenter.wallet;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.model.gateway.Wallet;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;

import java.util.ArrayList;
import java.util.List;

public class WalletCreditCardSelectorPresenter extends Presenter implements WalletCreditCardPresenter.Delegate {

    public interface Delegate {
        public void onCreditCardSelected(Wallet wallet);

        public void onAddCreditCardSelected();

        public void onDeleteCreditCardSelected(Wallet cardWallet);

        public void onEditCreditCardSelected(Wallet cardWallet);
    }

    private static final String TAG = WalletCreditCardSelectorPresenter.class.getSimpleName();

    private static final String CREDIT_CARD_TYPE = "cc";

    @UiField
    private LinearLayout lytContent;
    @UiField
    private TextView txtHeader;
    @UiField
    private TextView txtSubHeader;

    /**
     * Created once with a null wallet in SELECT mode and re-attached at the end of each refresh.
     * It is never added to cards, so counts and lookups ignore it.
     */
    private final WalletCreditCardPresenter addCreditCardPresenter;
    private final Delegate delegate;
    private Wallet selectedWallet;

    private final List<WalletCreditCardPresenter> cards = new ArrayList<WalletCreditCardPresenter>();

    private WalletCreditCardPresenter.Mode mode;


    /**
     * The fields are set before refresh runs, because refresh reads mode, appends the add row and
     * may notify the delegate of the restored selection.
     */
    protected WalletCreditCardSelectorPresenter(Context context, WalletCreditCardPresenter.Mode mode, Delegate delegate) {
        super(context, R.layout.presenter_wallet_credit_card_selector);
        this.addCreditCardPresenter = new WalletCreditCardPresenter(getContext(), null, WalletCreditCardPresenter.Mode.SELECT, this);
        this.mode = mode;
        this.delegate = delegate;
        refresh();
    }

    public WalletCreditCardSelectorPresenter(Context context, Delegate delegate) {
        this(context, WalletCreditCardPresenter.Mode.SELECT, delegate);
    }

    /**
     * Counts only saved cards. With exactly one card, that card is selected and the delegate is
     * told; with zero or several, nothing happens.
     */
    public void selectSingle() {
        if (cards.size() == 1) {
            onSelect(cards.get(0));
        }
    }

    public void setHeader(int headerResId) {
        txtHeader.setText(headerResId);
    }

    public void setSubHeader(int subHeaderResId) {
        // A resource id of 0 or less means no sub-header, and the view is hidden.
        if (subHeaderResId > 0) {
            txtSubHeader.setText(subHeaderResId);
            txtSubHeader.setVisibility(View.VISIBLE);
        } else {
            txtSubHeader.setVisibility(View.GONE);
        }
    }

    public void refresh() {
        List<Wallet> wallets = getCreditCardWallets();
        // Saved before selectedWallet is cleared, so the same wallet can be selected again once
        // the new presenters exist. The presenters are new objects, so matching is done by wallet
        // id.
        Wallet previousSelection = this.selectedWallet;

        lytContent.removeAllViews();
        cards.clear();
        selectedWallet = null;

        for (Wallet wallet : wallets) {
            WalletCreditCardPresenter cardPresenter = new WalletCreditCardPresenter(getContext(), wallet, mode, this);
            View view = cardPresenter.getView();
            cards.add(cardPresenter);
            lytContent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        lytContent.addView(addCreditCardPresenter.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Select the current selected wallet
        if (mode != WalletCreditCardPresenter.Mode.MANAGE) {
            // In MANAGE mode, selectedWallet stays null after a refresh and the delegate is not
            // called. Otherwise selectWallet always notifies the delegate, even with null.
            selectWallet(previousSelection);
        }
    }

    public Wallet getSelected() {
        return selectedWallet;
    }

    private List<Wallet> getWallets() {
        List<Wallet> result = null;
        WalletMonitor walletMonitor = ServicesHolder.getWalletMonitor();
        if (walletMonitor != null) {
            result = walletMonitor.getWallets();
        }
        return result;
    }

    private List<Wallet> getCreditCardWallets() {
        List<Wallet> wallets = getWallets();
        List<Wallet> result = new ArrayList<Wallet>();
        if (wallets != null) {
            for (Wallet wallet : wallets) {
                // The type is lowercased before comparing, so "CC" and "cc" both count.
                if (wallet.getType().toLowerCase().equals(CREDIT_CARD_TYPE)) {
                    result.add(wallet);
                }
            }
        }
        return result;
    }


    @Override
    public void onSelect(WalletCreditCardPresenter creditCardPresenter) {
        // An identity check: only the shared add row counts as the add action.
        if (creditCardPresenter == addCreditCardPresenter) {
            onAddCreditCardSelected();
        } else {
            onCreditCardSelected(creditCardPresenter);
        }
    }

    @Override
    public void onDelete(WalletCreditCardPresenter creditCardPresenter) {
        if (delegate != null) {
            delegate.onDeleteCreditCardSelected(creditCardPresenter.getWallet());
        }
    }

    @Override
    public void onEdit(WalletCreditCardPresenter creditCardPresenter) {
        if (delegate != null) {
            delegate.onEditCreditCardSelected(creditCardPresenter.getWallet());
        }
    }

    private void onAddCreditCardSelected() {
        if (delegate != null) {
            delegate.onAddCreditCardSelected();
        }
    }

    public boolean hasCards() {
        return !cards.isEmpty();
    }

    private void onCreditCardSelected(WalletCreditCardPresenter selectedCreditCard) {

        for (WalletCreditCardPresenter creditCardPresenter : cards) {
            // Example: with cards A, B and C and B chosen, A and C get false and B gets true. A
            // null argument clears all three.
            creditCardPresenter.setSelected(selectedCreditCard == creditCardPresenter);
        }

        selectedWallet = selectedCreditCard == null ? null : selectedCreditCard.getWallet();
        if (delegate != null) {
            delegate.onCreditCardSelected(selectedWallet);
        }
    }

    private WalletCreditCardPresenter findByWalletId(Integer cardId) {
        for (WalletCreditCardPresenter presenter : cards) {
            // cardId must be non-null here; selectWallet calls this only after checking.
            if (presenter.getWallet() != null && cardId.equals(presenter.getWallet().getId())) {
                return presenter;
            }
        }
        return null;
    }

    private WalletCreditCardPresenter findDefaultWallet() {
        for (WalletCreditCardPresenter presenter : cards) {
            // isDefault is a Boolean that may be null, and null is treated as not default. The
            // first default card in list order wins.
            if (presenter.getWallet() != null && presenter.getWallet().isDefault() != null && presenter.getWallet().isDefault()) {
                return presenter;
            }
        }
        return null;
    }

    private void selectWallet(Wallet wallet) {
        // Fallback order: the previous wallet's id, then the first default card, then no
        // selection.
        Integer cardId = wallet != null ? wallet.getId() : null;
        WalletCreditCardPresenter cardPresenter = null;
        if (cardId != null) {
            cardPresenter = findByWalletId(cardId);
        }
        if (cardPresenter == null) {
            cardPresenter = findDefaultWallet();
        }
        if (cardPresenter != null) {
            onCreditCardSelected(cardPresenter);
        } else {
            onCreditCardSelected(null);
        }
    }

    public void setMode(WalletCreditCardPresenter.Mode mode) {
        // Only saved cards switch mode; the add row stays in SELECT. Unlike refresh, this does not
        // re-evaluate the selection.
        if (this.mode != mode) {
            this.mode = mode;
            for (WalletCreditCardPresenter card : cards) {
                card.setMode(mode);
            }
        }
    }

    public WalletCreditCardPresenter.Mode getMode() {
        return this.mode;
    }

    public WalletCreditCardPresenter findById(Integer walletId) {
        if (walletId != null) {
            for (WalletCreditCardPresenter card : cards) {
                if (card.getWallet() != null && walletId.equals(card.getWallet().getId())) {
                    return card;
                }
            }
        }
        return null;
    }

    public void setAutoReloadById(Integer walletId) {
        for (WalletCreditCardPresenter card : cards) {
            // Cards whose wallet id matches are asked to show the marker, and all others to hide
            // it. A null id hides it everywhere. Each card ignores the call unless it is in SELECT
            // mode.
            card.setAutoReload(walletId != null && card.getWallet() != null && walletId.equals(card.getWallet().getId()));
        }
    }

}
