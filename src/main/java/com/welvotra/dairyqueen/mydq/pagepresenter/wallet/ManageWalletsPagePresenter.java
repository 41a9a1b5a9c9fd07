/*
 * Runs the wallet management page: a credit card list, an auto-reload section with a checkbox and
 * amount/floor selector, and a Done/Save button. Two AutoReloadState snapshots are kept: the
 * original, loaded from AppSettings and WalletMonitor, and a modified copy that checkbox, card and
 * amount changes edit. Comparing the two decides whether the button reads Done or Save and whether
 * it is enabled. Saving first launches password verification; its result arrives in
 * onActivityResult, which sends the update to the server, stores the server's answer in
 * AppSettings and re-runs init. The EventBus handler registered in the constructor and removed in
 * aboutToLeave re-runs list refresh and validity checks on each wallet refresh event.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.activities.AutoReloadActivity;
import com.welvotra.dairyqueen.mydq.activities.VerifyPasswordActivity;
import com.welvotra.dairyqueen.mydq.dialog.AutoReloadGuideDialog;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.dialog.DqCustomDialog;
import com.welvotra.dairyqueen.mydq.model.Callback;
import com.welvotra.dairyqueen.mydq.model.gateway.PreferencesData;
import com.welvotra.dairyqueen.mydq.model.gateway.Wallet;
import com.welvotra.dairyqueen.mydq.monitor.WalletMonitor;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.presenter.wallet.WalletCreditCardListPresenter;
import com.welvotra.dairyqueen.mydq.presenter.wallet.WalletCreditCardPresenter;
import com.welvotra.dairyqueen.mydq.presenter.wallet.WalletCreditCardSelectorPresenter;
import com.welvotra.dairyqueen.mydq.presenter.wallet.WalletSelectAutoReloadAmountPresenter;
import com.welvotra.dairyqueen.mydq.response.GatewayResponse;
import com.welvotra.dairyqueen.mydq.response.ListWalletWithBalanceResponse;
import com.welvotra.dairyqueen.mydq.response.PreferencesResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.PreferencesFacade;
import com.welvotra.dairyqueen.mydq.serverfacade.WalletFacade;
import com.welvotra.dairyqueen.mydq.tools.LocationTools;
import com.welvotra.dairyqueen.mydq.tools.ToastTools;
import com.welvotra.dairyqueen.mydq.tools.UserTools;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.event.EventHandler;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;

public class ManageWalletsPagePresenter extends PagePresenter implements EventHandler, WalletCreditCardSelectorPresenter.Delegate, View.OnClickListener, WalletSelectAutoReloadAmountPresenter.Delegate {

	private static final String TAG = ManageWalletsPagePresenter.class.getSimpleName();
	
	@UiField
	private LinearLayout lytContent;
	@UiField
	private LinearLayout lytAutoReloadSection;
	@UiField
	private TextView txtAutoReloadDescr;
	@UiField
	private CheckBox chkAutoReload;
	@UiField
	private Button btnDone;

	/**
	 * Snapshot of the stored settings, rebuilt by every init; autoReloadStateModified holds
	 * pending edits, and isModified compares the two.
	 */
	private final AutoReloadState autoReloadStateOriginal = new AutoReloadState();
	private final AutoReloadState autoReloadStateModified = new AutoReloadState();

	/**
	 * Kept in a field so init can detach it while setting the checkbox from code and reattach it
	 * afterwards.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
	
	private final WalletCreditCardListPresenter walletCreditCardListPresenter;
	private final WalletSelectAutoReloadAmountPresenter walletSelectAutoReloadAmountPresenter;
	
	/**
	 * Set when password verification is launched and cleared when its result comes back, so
	 * repeated Save taps start only one verification.
	 */
	private boolean saveDisabled = false;
	
	// -------------------------------------------------------------------------
	// Model
	// -------------------------------------------------------------------------
	
	private static class AutoReloadState {
		private boolean enabled;
		private Integer walletId; 
		private Integer amount;
		private Integer floor;
		
		public boolean isEnabled() {
			return enabled;
		}
		
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		
		public Integer getWalletId() {
			return walletId;
		}
		
		public void setWalletId(Integer walletId) {
			this.walletId = walletId;
		}
		
		public Integer getFloor() {
			return floor;
		}
		
		public void setFloor(Integer floor) {
			this.floor = floor;
		}
		
		public Integer getAmount() {
			return amount;
		}
		
		public void setAmount(Integer amount) {
			this.amount = amount;
		}
		
		/**
		 * When enabled is false on both sides, amount, floor and wallet id are ignored, so {false,
		 * 5, 10, 20} equals {false, null, null, null}; values left over after disabling do not
		 * make the page count as modified.
		 */
		@Override
		public boolean equals(Object o) {
			boolean result = true;
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			
			AutoReloadState that = (AutoReloadState) o;
			
			if (enabled != that.enabled) {
				return false;
			}
			
			if (enabled) {
				result = amount != null ? amount.equals(that.amount) : that.amount == null;
				result = result && (floor != null ? floor.equals(that.floor) : that.floor == null);
				result = result && (walletId != null ? walletId.equals(that.walletId) : that.walletId == null);
			}
			
			return result;
		}
		
		/**
		 * Copies all four fields from src; init uses it to reset pending edits to the stored
		 * state.
		 */
		public void clone(AutoReloadState src) {
			enabled = src.enabled;
			amount = src.amount;
			floor = src.floor;
			walletId = src.walletId;
		}
		
		/**
		 * Requires enabled, all three values present, amount and floor above zero and a card for
		 * the wallet id according to WalletMonitor; for example enabled with amount 0 fails at the
		 * positive check.
		 */
		public boolean isEnabledAndValid() {
			boolean ret = enabled;
			if (ret) {
				ret = walletId != null && amount != null && floor != null;
				if (ret) {
					ret = amount > 0 && floor > 0;
					if (ret) {
						ret = WalletMonitor.hasCreditCard(walletId);
					}
				}
			}
			return ret;
		}
	}
	
	// -------------------------------------------------------------------------
	// Initialization
	// -------------------------------------------------------------------------
	
	public ManageWalletsPagePresenter(Context context, Boolean autoReloadValue) {
		// A non-null autoReloadValue requests an initial checkbox state that overrides the stored
		// one; see init.
		super(context, R.layout.page_manage_wallets);
		
		this.walletCreditCardListPresenter = new WalletCreditCardListPresenter(getContext(), this);
		this.walletSelectAutoReloadAmountPresenter = new WalletSelectAutoReloadAmountPresenter(getContext(), this);
		// The amount selector starts hidden; refreshAmountSelectorVisibility shows it only while
		// the checkbox is checked.
		this.walletSelectAutoReloadAmountPresenter.getView().setVisibility(View.GONE);
		
		onCheckedChangeListener = createOnCheckedChangeListener();
		
		// Registered before setupUi, because setupUi's init calls onWalletRefreshed.
		EventBus.registerEventHandler("event_wallets_refreshed", this);
		
		setupUi(autoReloadValue);
	}
	
	/**
	 * Fills a state from stored settings, apart from enabled, which is read through WalletMonitor.
	 */
	private void setupReloadState(AutoReloadState autoReloadState) {
		autoReloadState.setEnabled(WalletMonitor.isAutoTopUpEnabled());
		autoReloadState.setAmount(AppSettings.getAutoTopUpAmount());
		autoReloadState.setFloor(AppSettings.getAutoTopUpFloor());
		autoReloadState.setWalletId(AppSettings.getAutoTopUpWalletId());
	}
	
	private CompoundButton.OnCheckedChangeListener createOnCheckedChangeListener() {
		return new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	// Acts only when the checkbox disagrees with the pending state, so setting it from
	        	// code to a value the state already has runs no handler; for example the
	        	// setChecked(false) after a refused enable changes nothing.
	        	if (autoReloadStateModified.isEnabled() != isChecked) {
		            if (isChecked) {
		            	onEnableAutoReloadPressed();
		            } else {
		            	onDisableAutoReloadPressed();
		            }
	            }
	        }
		};
	}
	
	private void setupUi(Boolean autoReloadValue) {
		
		chkAutoReload.setOnCheckedChangeListener(onCheckedChangeListener);
		
		btnDone.setOnClickListener(this);
		
		lytAutoReloadSection.addView(walletSelectAutoReloadAmountPresenter.getView());
		lytContent.addView(walletCreditCardListPresenter.getView());
		
		init(autoReloadValue);
	}
	
	/**
	 * Reloads both snapshots, then sets the checkbox with the listener detached so no handler
	 * fires during the set. The box is checked only if the stored setting is enabled and valid, so
	 * a stored but invalid setting starts unchecked. The enable or disable path is then run
	 * explicitly to bring list mode and selector in line.
	 */
	private void init(Boolean autoReloadValue) {
		setupReloadState(autoReloadStateOriginal);
		autoReloadStateModified.clone(autoReloadStateOriginal);
		
		chkAutoReload.setOnCheckedChangeListener(null);
		chkAutoReload.setChecked(autoReloadStateModified.isEnabledAndValid());
		chkAutoReload.setOnCheckedChangeListener(onCheckedChangeListener);
		
		if (chkAutoReload.isChecked()) {
			onEnableAutoReloadPressed();
		} else {
			onDisableAutoReloadPressed();
		}
		
		// Applied with the listener attached, so it runs the enable or disable path and leaves the
		// page modified; e.g. stored off and true passed: with cards the state becomes enabled and
		// the button reads Save, without cards a toast shows and the box returns to unchecked.
		if (autoReloadValue!=null && autoReloadValue!=chkAutoReload.isChecked()) {
			chkAutoReload.setChecked(autoReloadValue);
		}
		
		onWalletRefreshed();
	}

	// -------------------------------------------------------------------------
	// Events
	// -------------------------------------------------------------------------
	
	private void refreshAmountSelectorVisibility() {
		View viw = walletSelectAutoReloadAmountPresenter.getView();
		if (chkAutoReload.isChecked()) {
			if (viw.getVisibility() != View.VISIBLE) {
				viw.setVisibility(View.VISIBLE);
				txtAutoReloadDescr.setVisibility(View.GONE);
			}
		} else if (viw.getVisibility() == View.VISIBLE) {
			txtAutoReloadDescr.setVisibility(View.VISIBLE);
			viw.setVisibility(View.GONE);
		}
	}
	
	private void onEnableAutoReloadPressed() {
		
		// Auto-reload needs at least one card; otherwise a toast is shown, the box is unchecked
		// and the pending state keeps its enabled value.
		if (walletCreditCardListPresenter.hasCards()) {
			autoReloadStateModified.setEnabled(true);
	
			walletCreditCardListPresenter.setMode(WalletCreditCardPresenter.Mode.MANAGE_AUTO_RELOAD);
			
			// Restores the previously chosen card; when nothing matches the id (null or gone),
			// selectSingle is used instead.
			walletCreditCardListPresenter.selectedById(autoReloadStateModified.getWalletId());
			if (walletCreditCardListPresenter.getSelected() == null) {
				walletCreditCardListPresenter.selectSingle();
			}
			
			// The selector is seeded from the pending state, and onAmountsChanged then reads the
			// selector's values back into that state.
			walletSelectAutoReloadAmountPresenter.setFloor(autoReloadStateModified.getFloor());			
			walletSelectAutoReloadAmountPresenter.setAmount(autoReloadStateModified.getAmount());
			
			walletCreditCardListPresenter.setSubHeader(R.string.wallet_selectCreditCardToAutoReload);
			
			onAmountsChanged();
			
			refreshAmountSelectorVisibility();
			
			onAutoReloadModified();
			
			// The guide dialog is shown only once; the persisted flag suppresses it afterwards.
			if (!AppSettings.getAutoReloadGuideDisplayed()) {
				AutoReloadGuideDialog.show(getContext());
				AppSettings.setAutoReloadGuideDisplayed(true);
			}
		} else {
			ToastTools.showToast(getContext(), R.string.wallet_toastAddCardsToSetAutoReload);
			chkAutoReload.setChecked(false);
		}
	}
	
	/**
	 * Only the flag is cleared; wallet id, amount and floor are kept so re-enabling restores them,
	 * and equals ignores them meanwhile.
	 */
	private void onDisableAutoReloadPressed() {
		autoReloadStateModified.setEnabled(false);
		
		walletCreditCardListPresenter.setMode(WalletCreditCardPresenter.Mode.MANAGE);
		
		refreshAmountSelectorVisibility();
		
		walletCreditCardListPresenter.setSubHeader(0);
		
		onAutoReloadModified();
	}
	
	private boolean isModified() {
		return !autoReloadStateOriginal.equals(autoReloadStateModified);
	}
	
	/**
	 * A disabled pending state always passes; an enabled one must pass isEnabledAndValid.
	 */
	private boolean validate() {
 		boolean ret = true;
 		
 		if (autoReloadStateModified.isEnabled()) {
 			ret = autoReloadStateModified.isEnabledAndValid();
 		}
 		
		return ret;
	}
	
	/**
	 * Runs from init and on each wallet refresh event, and ends by refreshing the button because
	 * card changes can change validity.
	 */
	private void onWalletRefreshed() {
		walletCreditCardListPresenter.refresh();
		
		// If the stored setting is on but no longer valid and the user has not edited anything (or
		// the edited state is disabled), the original is switched off as well, so the page does
		// not count as modified.
		if (autoReloadStateOriginal.isEnabled() && !autoReloadStateOriginal.isEnabledAndValid()
				&& (!isModified() || !autoReloadStateModified.isEnabled())) {
			autoReloadStateOriginal.setEnabled(false);
			if (chkAutoReload.isChecked()) {
				chkAutoReload.setChecked(false);
				onDisableAutoReloadPressed();
			}
		}
		
		refreshDoneButton();
	}
	
	@Override
	public void aboutToLeave() {
		super.aboutToLeave();
		
		// Stops refresh events reaching a page that is being left.
		EventBus.unregisterEventHandler(this);
	}
	
	@Override
	public void handle(Event event) {
		if (event.is("event_wallets_refreshed")) {
			onWalletRefreshed();
		}
	}

	@Override
	public void onCreditCardSelected(Wallet wallet) {
		// A null id becomes -1 so equals can run; picking the card already chosen changes nothing,
		// while picking card 7 when none was chosen stores 7 and refreshes the button.
		Integer currentWalletId = autoReloadStateModified.getWalletId();
		if (currentWalletId == null) {
			currentWalletId = -1;
		}
		
		if (wallet != null && !currentWalletId.equals(wallet.getId())) {
			autoReloadStateModified.setWalletId(wallet.getId());
			onAutoReloadModified();
		}
	}
	
	@Override
	public void onDeleteCreditCardSelected(final Wallet wallet) {
		// Chooses the stronger warning when the card is the one used by the stored auto-reload
		// setting, not by pending edits.
		String message;
		if (isAutoReloadCard(wallet)) {
			message = getString(R.string.wallet_deleteConfirmationWithAutoReload);
		} else {
			message = getString(R.string.wallet_deleteConfirmation);
		}
		
		// Cancel does nothing; only the delete button sends the request.
		DqCustomDialog.show(getContext(), message, getString(R.string.btn_cancel), getString(R.string.btn_delete), true, new DqCustomDialog.Callback() {
			@Override
			public void onButtonLeftClicked() {
			}
			
			@Override
			public void onButtonRightClicked() {
				deleteCreditCard(wallet);
			}
		});
	}
	
	@Override
	public void onEditCreditCardSelected(Wallet wallet) {
		if (wallet != null) {
			pushPage(new WalletEditCardPagePresenter(getContext(), wallet));
		}
	}
	
	private void deleteCreditCard(final Wallet wallet) {
		// On success a wallet refresh is requested instead of changing the list locally; any other
		// reply shows a generic error.
		WalletFacade.delete(UserSettings.getToken(), Integer.toString(wallet.getId()), new DqOperationCallback<GatewayResponse>(getContext()) {
			@Override
			protected void onResponse(GatewayResponse response) {
				if (response != null && response.isOk()) {
					requestRefresh();
				} else {
					Dialogs.showError(ManageWalletsPagePresenter.this.getContext(), R.string.networkRequest_genericError);
				}
			}
		});
	}
	
	/**
	 * The refresh response is ignored, and nothing happens when no WalletMonitor is registered.
	 */
	private void requestRefresh() {
		WalletMonitor walletMonitor = ServicesHolder.getWalletMonitor();
		if (walletMonitor != null) {
			walletMonitor.refresh(new DqOperationCallback<ListWalletWithBalanceResponse>(getContext()) {
				@Override
				protected void onResponse(ListWalletWithBalanceResponse response) {
				}
			});
		}
	}
	
	private boolean isAutoReloadCard(Wallet wallet) {
		// Reads stored settings, so pending edits do not change which card gets the auto-reload
		// warning.
		return wallet != null && wallet.getId() != null && isAutoReloadEnabled() && wallet.getId().equals(AppSettings.getAutoTopUpWalletId());
	}
	
	private boolean isAutoReloadEnabled() {
		return WalletMonitor.isAutoTopUpEnabled();
	}
	
	@Override
	public void onAddCreditCardSelected() {
		// The add-card page is pushed only when the location check reports true.
		LocationTools.checkParticipatingLocations(getParentActivity(), new Callback<Boolean>() {
			@Override
			public void onResult(Boolean result) {
				if (result) {
					pushPage(new WalletAddCreditCardPagePresenterUX(getContext()));
				}
			}
		});
	}
	
	/**
	 * Unchanged: leaves the page, reporting RESULT_DONE when hosted by AutoReloadActivity. Changed
	 * and valid: starts the save flow. Changed but invalid: does nothing, matching the disabled
	 * button.
	 */
	private void onDoneClicked() {
		if (isModified()) {
			if (validate()) {
				onSaveClicked();
			}
		} else {
			
			if (getParentActivity() instanceof AutoReloadActivity) {
				getParentActivity().setResult(AutoReloadActivity.RESULT_DONE);
			}
			getParentActivity().onBackPressed();
		}
	}

	// -------------------------------------------------------------------------
	// User interaction
	// -------------------------------------------------------------------------

	@Override
	public void onClick(View v) {
		if (v == btnDone){
			onDoneClicked();
		}
	}

	// -------------------------------------------------------------------------
	// Activity result
	// -------------------------------------------------------------------------

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result of the password verification started from onSaveClicked()
		if (requestCode == VerifyPasswordActivity.VERIFY_PASSWORD_REQUEST_CODE) {
			// Cleared on every result so Save can be retried; results other than OK and account
			// locked just end the flow.
			saveDisabled = false;
			if (resultCode == Activity.RESULT_OK) {
				save();
			} else if (resultCode == VerifyPasswordActivity.RESULT_ACCOUNT_LOCKED) {
				UserTools.onAccountLocked(getParentActivity());
			}
		}
	}
	
	/**
	 * Save is enabled only when the pending state validates; Done is always enabled.
	 */
	private void refreshDoneButton() {
		if (isModified()) {
			btnDone.setText(R.string.btn_save);
			btnDone.setEnabled(validate());
		} else {
			btnDone.setText(R.string.btn_done);
			btnDone.setEnabled(true);
		}
	}
	
	private void onAutoReloadModified() {
		refreshDoneButton();
	}

	@Override
	public void onAmountsChanged() {
		// Ignored while disabled, so the hidden selector cannot change the pending state.
		if (autoReloadStateModified.isEnabled()) {
			autoReloadStateModified.setAmount(walletSelectAutoReloadAmountPresenter.getAmount());
			autoReloadStateModified.setFloor(walletSelectAutoReloadAmountPresenter.getFloor());
			onAutoReloadModified();
		}
	}
	
	private void onSaveClicked() {
		// Save continues in onActivityResult once VerifyPasswordActivity returns.
		if (validate() && !saveDisabled) {
			saveDisabled = true;
			VerifyPasswordActivity.verifyPassword(getParentActivity(), getString(R.string.wallet_myWallet),
					getString(R.string.wallet_manageCards), null, false);
		}
	}

	private void save() {
		// Disabled or invalid sends zeros for card, amount and floor; when valid all three are
		// non-null, so unboxing them is safe.
		boolean autoTopUpEnabled = autoReloadStateModified.isEnabledAndValid();
		int cardId = autoTopUpEnabled ? autoReloadStateModified.getWalletId() : 0;
		int amount = autoTopUpEnabled ? autoReloadStateModified.getAmount() : 0;
		int floor = autoTopUpEnabled ? autoReloadStateModified.getFloor() : 0;

		// Checked again because this runs after verification returns, outside the click that
		// started it.
		if (isModified() && validate()) {
			PreferencesFacade.updateAutoTopUp(UserSettings.getToken(), autoTopUpEnabled, cardId, floor, amount,
					new DqOperationCallback<PreferencesResponse>(getContext()) {
						@Override
						protected void onResponse(PreferencesResponse result) {
							// On failure the pending state is kept, so the button stays Save for
							// another try.
							if (!result.isOk() || result.getData() == null) {
								Dialogs.showMessage(ManageWalletsPagePresenter.this.getContext(), ManageWalletsPagePresenter.this.getString(R.string.networkRequest_genericError));
							} else {
								PreferencesData data = result.getData();
								// The server's values are stored, not the local ones, so the
								// settings match what the server accepted.
								AppSettings.setAutoTopUpEnabled(data.getAutoTopUpEnabled());
								AppSettings.setAutoTopUpWalletId(data.getAutoTopUpWalletId());
								AppSettings.setAutoTopUpAmount(data.getAutoTopUpAmount());
								AppSettings.setAutoTopUpFloor(data.getAutoTopUpFloor());
								EventBus.fire("event_preferences_updated");

								// Rebuilds both snapshots from the new settings, so the page is
								// unmodified again and the button reads Done.
								ManageWalletsPagePresenter.this.init(null);

								if (WalletMonitor.isAutoTopUpEnabled()) {
									ToastTools.showToast(ManageWalletsPagePresenter.this.getContext(), R.string.wallet_toastAutoReloadSetup);
								}
							}
						}
					});
		}
	}
}
