/*
 * Edits a stored credit card's billing details and expiry date, and can delete the card. The form
 * is prefilled from the wallet's attributes. A shared text watcher enables Save only for a valid
 * MM/YY date and a full-length CVC. Save checks the CVC and zip, builds a WalletAttributes into a
 * field, then starts password verification. onActivityResult sends the update only when that
 * returns RESULT_OK. Delete asks for confirmation, deletes through WalletFacade, then refreshes
 * the wallet monitor and goes back.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.activities.VerifyPasswordActivity;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.dialog.DqCustomDialog;
import com.welvotra.dairyqueen.mydq.model.gateway.CreditCardType;
import com.welvotra.dairyqueen.mydq.model.gateway.Wallet;
import com.welvotra.dairyqueen.mydq.model.gateway.WalletAttributes;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.GatewayResponse;
import com.welvotra.dairyqueen.mydq.response.GetWalletResponse;
import com.welvotra.dairyqueen.mydq.response.ListWalletWithBalanceResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.WalletFacade;
import com.welvotra.dairyqueen.mydq.tools.ArrayAdapterHelper;
import com.welvotra.dairyqueen.mydq.tools.UserTools;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.visitor.CreditCardTypeVisitor;
import com.welvotra.dairyqueen.mydq.widget.DqEditText;
import com.welvotra.dairyqueen.mydq.widget.DqTextView;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.Calendar;

public class WalletEditCardPagePresenter extends PagePresenter implements View.OnClickListener, HasPageTitle {

    /**
     * CVC length for American Express cards; other card types use NON_AMEX_CVC_MAX_LENGTH.
     */
    private static final int AMEX_CVC_MAX_LENGTH = 4;
    private static final int NON_AMEX_CVC_MAX_LENGTH = 3;

    @UiField
    private DqEditText edtAddress1;
    @UiField
    private DqEditText edtAddress2;
    @UiField
    private DqEditText edtDate;
    @UiField
    private DqEditText edtCity;
    @UiField
    private DqEditText edtZip;
    @UiField
    private DqEditText edtFirstName;
    @UiField
    private DqEditText edtLastName;
    @UiField
    private DqEditText edtCVC;
    @UiField
    private DqTextView txtZip;
    @UiField
    private DqTextView txtDate;
    @UiField
    private DqTextView txtCity;
    @UiField
    private DqTextView txtAddress1;
    @UiField
    private DqTextView txtAddress2;
    @UiField
    private DqTextView txtFirstName;
    @UiField
    private DqTextView txtLastName;
    @UiField
    private DqTextView txtCVC;
    @UiField
    private DqTextView txtFourDigit;
    @UiField
    private Button btnSave;
    @UiField
    private LinearLayout lytContainer;
    @UiField
    private Spinner spnStates;
    @UiField
    private ImageView imgCard;

    /**
     * Card being edited; its id is used for both update and delete.
     */
    private final Wallet wallet;
    /**
     * Built on Save and read later by updateCreditCard, after the password screen returns. It is
     * kept as a field so it survives that round trip.
     */
    private WalletAttributes attr;

    /**
     * Set in setupUi from the card subtype and left at 0 when the wallet has no attributes. The
     * save watcher requires the CVC length to equal it exactly.
     */
    private int currentCVCMaxLength;

    private final TextWatcher saveButtonWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Re-evaluated on every change in any watched field, yet it reads only the date and
            // the CVC. For a non-Amex card, "12/30" with "123" enables Save, while "12/30" with
            // "12" disables it.
            btnSave.setEnabled( isExpDateValid(edtDate.getText().toString()) && edtCVC.getText().toString().length() == currentCVCMaxLength);
        }
        @Override public void afterTextChanged(Editable s) {}
    };

    public WalletEditCardPagePresenter(Context context, Wallet wallet) {
        super(context, R.layout.page_wallet_edit_card);

        this.wallet = wallet;

        // Listeners are attached before setupUi fills the fields.
        btnSave.setOnClickListener(this);
        lytContainer.setOnClickListener(this);

        setupUi();
    }

    @Override
    public void onClick(View view) {
        if (view == btnSave) {
            onSaveClicked();
        } else if (view == lytContainer) {
            // Tapping the page background dismisses the keyboard.
            hideKeyboard(getView());
        }
    }

    private void setupUi() {
        String state = null;
        WalletAttributes attributes = wallet.getAttributes();

        edtDate.setLabel(txtDate);
        edtZip.setLabel(txtZip);
        edtCity.setLabel(txtCity);
        edtAddress1.setLabel(txtAddress1);
        edtAddress2.setLabel(txtAddress2);
        edtFirstName.setLabel(txtFirstName);
        edtLastName.setLabel(txtLastName);

        txtFourDigit.setText(wallet.getLastDigits());

        // Without attributes, the form stays empty, no card image is set and the CVC filter is not
        // applied.
        if (attributes != null) {
            int resourceId = CreditCardTypeVisitor.getCreditCardTypeResourceId(wallet.getSubType());
            edtAddress1.setText(attributes.getAddress1());
            edtAddress2.setText(attributes.getAddress2());
            edtFirstName.setText(attributes.getFirstName());
            edtLastName.setText(attributes.getLastName());
            edtCity.setText(attributes.getCity());
            edtZip.setText(attributes.getZip());
            // Null parts become empty strings. A month "07" and year "27" give "07/27", and both
            // missing give "/".
            edtDate.setText(StringUtils.emptyIfNull(attributes.getExpMonth()) + "/" + StringUtils.emptyIfNull(attributes.getExpYear()));
            state = attributes.getState();

            imgCard.setImageResource(resourceId);

            // The length filter stops typing past the card's CVC length, and the hint shows how
            // many digits are expected.
            if (wallet.getSubType() == CreditCardType.AMERICANEXPRESS) {
                edtCVC.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(AMEX_CVC_MAX_LENGTH) });
                edtCVC.setHint("XXXX");

                currentCVCMaxLength = AMEX_CVC_MAX_LENGTH;
            } else {
                edtCVC.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(NON_AMEX_CVC_MAX_LENGTH) });
                edtCVC.setHint("XXX");

                currentCVCMaxLength = NON_AMEX_CVC_MAX_LENGTH;
            }
        }
        // Runs even without attributes, in which case state is null and the first entry is
        // selected.
        setupSelectStateSpinner(state);

        edtDate.addTextChangedListener(saveButtonWatcher);
        edtFirstName.addTextChangedListener(saveButtonWatcher);
        edtLastName.addTextChangedListener(saveButtonWatcher);
        edtAddress1.addTextChangedListener(saveButtonWatcher);
        edtAddress2.addTextChangedListener(saveButtonWatcher);
        edtCity.addTextChangedListener(saveButtonWatcher);
        edtCVC.addTextChangedListener(saveButtonWatcher);
        edtZip.addTextChangedListener(saveButtonWatcher);

        // A second watcher on the date field. It marks the date invalid only once it reaches 5
        // characters, and moves focus to the CVC when the date is valid.
        edtDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String expDate = edtDate.getText().toString();
                if (expDate.length() == 5) {
                    if (isExpDateValid(expDate)) {
                        edtDate.setInvalid(false);
                        edtCVC.requestFocus();
                    } else {
                        edtDate.setInvalid(true);
                    }
                } else {
                    // Partial input such as "07/2" is never flagged.
                    edtDate.setInvalid(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void onSaveClicked() {
        String CVC = edtCVC.getText().toString();
        String firstName = edtFirstName.getText().toString();
        String lastName = edtLastName.getText().toString();

        // Reads fixed positions of "MM/YY": "07/27" gives month "07" and year "27". This only
        // works when the text has at least 5 characters.
        String expYear = edtDate.getText().toString().substring(3, 5);
        String expMonth = edtDate.getText().toString().substring(0, 2);

        // A fresh object on each Save replaces whatever an earlier attempt built.
        attr = new WalletAttributes();

        hideKeyboard(getView());

        // Checks run in order: an empty CVC, then a zip of exactly 5 characters, then the CVC
        // length for the card type. For example, zip "1234" shows wrongZip, and an Amex card with
        // CVC "123" shows wrongCVC.
        if (StringUtils.isEmpty(CVC)) {
            Dialogs.showError(getContext(), R.string.wallet_errorMissingCVV2);
        } else if (!StringUtils.isEmpty(edtZip.getText().toString()) && edtZip.getText().toString().length() == 5) {
            if (wallet.getSubType() == CreditCardType.AMERICANEXPRESS ? CVC.length() != 4 : CVC.length() != 3) {
                Dialogs.showError(getContext(), R.string.wallet_wrongCVC);
            } else {

                // Empty optional fields are left unset on attr rather than sent as empty strings.
                if (!StringUtils.isEmpty(firstName)) {
                    attr.setFirstName(firstName);
                }

                if (!StringUtils.isEmpty(lastName)) {
                    attr.setLastName(lastName);
                }

                if (!StringUtils.isEmpty(edtAddress1.getText().toString())) {
                    attr.setAddress1(edtAddress1.getText().toString());
                }

                if (!StringUtils.isEmpty(edtAddress2.getText().toString())) {
                    attr.setAddress2(edtAddress2.getText().toString());
                }

                if (!StringUtils.isEmpty(edtCity.getText().toString())) {
                    attr.setCity(edtCity.getText().toString());
                }

                if (!StringUtils.isEmpty(edtZip.getText().toString())) {
                    attr.setZip(edtZip.getText().toString());
                }

                attr.setExpMonth(expMonth);
                attr.setExpYear(expYear);
                // The state is always set from the spinner, which setupSelectStateSpinner always
                // gives a selection.
                attr.setState(spnStates.getSelectedItem().toString());

                // Nothing is sent yet; the update happens only after the password check returns
                // RESULT_OK.
                proceedToCardUpdate();
            }
        } else {
            Dialogs.showError(getContext(), R.string.wallet_wrongZip);
        }
    }

    private void proceedToCardUpdate() {
        VerifyPasswordActivity.verifyPassword(getParentActivity(), "", "", false);
    }

    private void updateCreditCard() {
        // The CVC is read from the field at send time, while the other details come from attr as
        // built on Save.
        WalletFacade.updateCreditCard(UserSettings.getToken(), wallet.getId(), edtCVC.getText().toString(), false, attr, new DqOperationCallback<GetWalletResponse>(getContext()) {
            @Override
            protected void onResponse(GetWalletResponse response) {
                if (response.isOk()) {
                    showPreviousPage();
                    // Goes back first, then fires the event.
                    EventBus.fire("event_card_added_deleted");
                } else {
                    Dialogs.showError(getContext(), getString(R.string.networkRequest_genericError));
                }
            }
        });
    }

    private void setupSelectStateSpinner(String state) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item);
        // The spinner's entries come from the statesAbbreviations resource array.
        ArrayAdapterHelper.addAll(adapter, getResources().getStringArray(R.array.statesAbbreviations));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnStates.setAdapter(adapter);

        // ArrayAdapter.getPosition returns -1 when the state is absent or null, so the else branch
        // picks entry 0.
        int statePosition = adapter.getPosition(state);

        if (statePosition >= 0) {
            spnStates.setSelection(statePosition);
        } else {
            spnStates.setSelection(0);
        }
    }

    @Override
    public String getPageTitle() {
        return getString(R.string.wallet_editCardTitle);
    }

    /**
     * Shows a different confirmation text when the card is the current auto-reload card. Delete
     * runs only on the right-hand button.
     */
    public void onDeleteClicked() {
        String confirmationMessage;
        if (isAutoReloadCard(wallet)) {
            confirmationMessage = getString(R.string.wallet_deleteConfirmationWithAutoReload);
        } else {
            confirmationMessage = getString(R.string.wallet_deleteConfirmation);
        }

        DqCustomDialog.show(getContext(), confirmationMessage, getString(R.string.btn_cancel), getString(R.string.btn_delete), true, new DqCustomDialog.Callback() {
            @Override
            public void onButtonLeftClicked() {
            }

            @Override
            public void onButtonRightClicked() {
                deleteCreditCard(wallet);
            }
        });

    }

    private void deleteCreditCard(Wallet wallet) {
        WalletFacade.delete(UserSettings.getToken(), Integer.toString(wallet.getId()), new DqOperationCallback<GatewayResponse>(getContext()) {
            @Override
            protected void onResponse(GatewayResponse response) {
                // A null response is treated as a failure.
                if ((response != null) && response.isOk()) {
                    // The wallet list is refreshed before the page closes.
                    requestRefresh();

                } else {
                    Dialogs.showError(getContext(), R.string.networkRequest_genericError);
                }
            }
        });
    }

    private void requestRefresh() {
        WalletMonitor walletMonitor = ServicesHolder.getWalletMonitor();

        // With no monitor available, the card is deleted but the page stays open.
        if (walletMonitor != null) {
            walletMonitor.refresh(new DqOperationCallback<ListWalletWithBalanceResponse>(getContext()) {
                @Override
                protected void onResponse(ListWalletWithBalanceResponse response) {
                    // Goes back whatever the refresh response contains.
                    showPreviousPage();
                }
            });
        }
    }

    private boolean isAutoReloadCard(Wallet wallet) {
        // True only if auto top-up is on and the card's id equals the stored auto top-up wallet
        // id; a null wallet or id gives false.
        return (wallet != null) && (wallet.getId() != null) && isAutoReloadEnabled() && wallet.getId().equals(AppSettings.getAutoTopUpWalletId());
    }

    private boolean isAutoReloadEnabled() {
        return WalletMonitor.isAutoTopUpEnabled();
    }

    /**
     * Accepts only "MM/YY" with the slash at index 2, and YY is read as 20YY. The date is valid
     * when the year is later than now, or it is this year with a month not before the current one. In
     * March 2025, "02/25" fails while "03/25" and "01/26" pass.
     */
    private boolean isExpDateValid(String expDate) {
        boolean isExpDateValid = false;
        if (expDate.length() == 5 && expDate.lastIndexOf('/') == 2) {
            int expYear = 0;
            int expMonth = 0;

            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so 1 is added to compare with the 1–12 month typed by
            // the user.
            int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;

            try {
                expMonth = Integer.parseInt(expDate.substring(0, 2));
                expYear = Integer.parseInt(expDate.substring(3, 5)) + 2000;
            } catch (Exception e) {
                // unparsable month or year leaves the date invalid
            }

            // Rejects month 0 and months above 12, so "00/30" and "13/30" fail. A failed parse
            // leaves 0 and fails here too.
            if (expYear != 0 && expMonth != 0 && expMonth <= 12) {
                if (expYear >= currentYear) {
                    isExpDateValid = expYear > currentYear || expMonth >= currentMonth;
                }
            }
        }

        return isExpDateValid;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_ACCOUNT_LOCKED hands off to the account-locked flow, and RESULT_OK sends the
        // update. Any other result leaves the form as it is.
        if (requestCode == VerifyPasswordActivity.VERIFY_PASSWORD_REQUEST_CODE) {
            if (resultCode == VerifyPasswordActivity.RESULT_ACCOUNT_LOCKED) {
                UserTools.onAccountLocked(getParentActivity());
            } else if (resultCode == Activity.RESULT_OK) {
                updateCreditCard();
            }
        }
    }
}
