/*
 * Renders one row of the wallet card list: either a saved card or, when the wallet is null, the
 * add-new-card row. The constructor sets the icon, label, masked number and click handling once,
 * from the wallet and mode. After that, refresh recomputes only the action and selection icons,
 * and it runs again whenever setMode or setSelected changes state. Clicks go to the Delegate: the
 * select icon, or the whole view for the add row, calls onSelect, and the action icon calls
 * onEdit. The auto-reload marker keeps its state in the visibility of its view rather than in a
 * field.
 */
package com.welvotra.dairyqueen.mydq.presenter.wallet;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.model.gateway.Wallet;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;

public class WalletCreditCardPresenter extends Presenter implements View.OnClickListener {

    /**
     * For saved cards, SELECT shows a radio and hides the action icon, and MANAGE hides the select
     * icon and shows the action icon. MANAGE_AUTO_RELOAD shows both, with auto-reload on/off
     * images in place of the radio.
     */
    public enum Mode {
        SELECT, MANAGE, MANAGE_AUTO_RELOAD
    }

    public interface Delegate {

        public void onSelect(WalletCreditCardPresenter creditCardPresenter);

        public void onDelete(WalletCreditCardPresenter creditCardPresenter);

        public void onEdit(WalletCreditCardPresenter creditCardPresenter);
    }

    @UiField
    private TextView txtLabel;
    @UiField
    private TextView txtCardNo;
    @UiField
    private ImageView imgIcon;
    @UiField
    private ImageView imgSelect;
    @UiField
    private ImageView imgAction;
    @UiField
    private ImageView imgAutoReload;

    /**
     * Set only through setSelected; it decides which select image getSelectedResId picks.
     */
    private boolean selected;
    private Mode mode;
    private final Wallet wallet;
    private final Delegate delegate;

    public WalletCreditCardPresenter(Context context, Wallet cardWallet, Mode mode, Delegate delegate) {
        super(context, R.layout.presenter_wallet_credit_card);
        this.selected = false;
        this.delegate = delegate;
        this.wallet = cardWallet;
        this.mode = mode;
        setupUi();
    }

    private void setupUi() {
        final int cardType = getIconResId();
        // getIconResId returns 0 for a missing or unrecognised card subtype, so the image is
        // cleared instead of 0 being passed as a resource id.
        if (cardType > 0) {
            imgIcon.setImageResource(cardType);
        } else {
            imgIcon.setImageDrawable(null);
        }

        // Change HUD settings
        if (wallet != null && mode == Mode.SELECT) {
            // INVISIBLE keeps the marker's space in saved-card SELECT rows so that setAutoReload
            // can reveal it. All other rows drop it with GONE.
            imgAutoReload.setVisibility(View.INVISIBLE);
        } else {
            imgAutoReload.setVisibility(View.GONE);
        }

        if (wallet == null){
            txtCardNo.setVisibility(View.GONE);
        }else{
            txtCardNo.setVisibility(View.VISIBLE);
        }

        // Fill card data
        txtCardNo.setText(getCardNo());
        txtLabel.setText(getCardLabel());

        refresh();

        // Setup click listeners
        if (wallet == null) {
            // For the add row the whole view is the click target, and onClick routes it to
            // onSelectClicked. Saved-card rows react only to their icons, and the action icon is
            // wired only when the row is built outside SELECT mode.
            getView().setOnClickListener(this);
        } else {
            if (mode != Mode.SELECT) {
                imgAction.setOnClickListener(this);
            }
            imgSelect.setOnClickListener(this);
        }

    }

    @Override
    public void onClick(View v) {
        if (v == imgSelect) {
            onSelectClicked();
        } else if (v == imgAction) {
            onActionClicked();
        } else if (v == getView()) {
            onSelectClicked();
        }
    }

    private void onActionClicked() {
        // The add row never reaches edit, because its action icon gets no listener and this check
        // also requires a wallet.
        if (delegate != null && wallet != null) {
            delegate.onEdit(this);
        }
    }

    private void onSelectClicked() {
        if (delegate != null) {
            delegate.onSelect(this);
        }
    }

    private void refresh() {
        // Example: a saved card in MANAGE shows the action icon and no select icon, while the add
        // row in any mode shows no action icon and shows the arrow from getSelectedResId.
        if (mode == Mode.SELECT || wallet == null) {
            imgAction.setVisibility(View.GONE);
        } else {
            imgAction.setVisibility(View.VISIBLE);
        }

        if (wallet == null || mode != Mode.MANAGE) {
            imgSelect.setImageResource(getSelectedResId());
            imgSelect.setVisibility(View.VISIBLE);
        } else {
            imgSelect.setVisibility(View.GONE);
        }
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        refresh();
    }

    public Mode getMode() {
        return this.mode;
    }

    private int getIconResId() {
        int result = 0;
        if (wallet == null) {
            result = R.drawable.ic_add_card;
        } else {
            if (wallet.getSubType() != null) {
                switch (wallet.getSubType()) {
                    case VISA:
                        result = R.drawable.ic_card_visa;
                        break;
                    case AMERICANEXPRESS:
                        result = R.drawable.ic_card_amex;
                        break;
                    case DISCOVER:
                        result = R.drawable.ic_card_discover;
                        break;
                    case MASTERCARD:
                        result = R.drawable.ic_card_master;
                        break;
                    default:
                        result = 0;
                        break;
                }
            }
        }
        return result;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        refresh();
    }

    public boolean isSelected() {
        return selected;
    }

    private int getSelectedResId() {
        int result = 0;
        if (wallet == null) {
            result = R.drawable.ic_arrow;
        } else {
            if (mode == Mode.MANAGE_AUTO_RELOAD) {
                result = selected ? R.drawable.ic_autoreload_on : R.drawable.ic_autoreload_off;
            } else {
                result = selected ? R.drawable.ic_radio_on : R.drawable.ic_radio_off;
            }
        }
        return result;
    }

    private String getCardNo() {
        String result = "";
        if (wallet != null) {
            // Masks the number; for example, last digits 4242 give "**** 4242".
            result = "**** " + wallet.getLastDigits();
        }
        return result;
    }

    private String getCardLabel() {
        String result = "";
        if (wallet == null) {
            result = getString(R.string.wallet_addNewCard);
        } else {
            if (wallet.getSubType() != null) {
                switch (wallet.getSubType()) {
                    case VISA:
                        result = getString(R.string.wallet_visa);
                        break;
                    case AMERICANEXPRESS:
                        result = getString(R.string.wallet_amex);
                        break;
                    case DISCOVER:
                        result = getString(R.string.wallet_discover);
                        break;
                    case MASTERCARD:
                        result = getString(R.string.wallet_master);
                        break;
                    default:
                        result = getString(R.string.wallet_unknown);
                        break;
                }
            } else {
                // A null subtype gets the same unknown label as an unrecognised one, while its
                // icon stays empty.
                result = getString(R.string.wallet_unknown);
            }
        }
        return result;
    }

    public Wallet getWallet() {
        return this.wallet;
    }

    public boolean isAutoReload() {
        // Visibility is the stored flag: VISIBLE means marked, and INVISIBLE or GONE means not
        // marked.
        return imgAutoReload.getVisibility() == View.VISIBLE;
    }

    public void setAutoReload(boolean autoReload) {
        // Only saved cards in the current SELECT mode can carry the marker, matching the INVISIBLE
        // start given in setupUi. For any other row the call is ignored.
        if (wallet != null && mode == Mode.SELECT) {
            if (isAutoReload() != autoReload){
              imgAutoReload.setVisibility(autoReload ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
}
