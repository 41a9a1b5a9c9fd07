/*
 * Backs the profile edit page: it fills name, email, phone, SMS opt-in, favorite store and profile
 * photo from saved user settings, lets the user change them, and saves only what changed. The
 * constructor and setupUi snapshot each starting value into the initial fields. The listeners then
 * call refreshSaveButton, which enables Save only while some value differs from its snapshot.
 * onSaveClicked makes the same comparison and chains up to two server updates, one for preferences
 * and one for user details, ahead of a closing step that shows a toast and leaves the page.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.LocatorActivity;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.dialog.DqCustomDialog;
import com.welvotra.dairyqueen.mydq.model.facebook.FacebookUserInfo;
import com.welvotra.dairyqueen.mydq.model.gateway.Store;
import com.welvotra.dairyqueen.mydq.model.gateway.User;
import com.welvotra.dairyqueen.mydq.model.type.StoreFeature;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.GetStoreResponse;
import com.welvotra.dairyqueen.mydq.response.PreferencesResponse;
import com.welvotra.dairyqueen.mydq.response.UpdateUserResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.FacebookFacade;
import com.welvotra.dairyqueen.mydq.serverfacade.StoreFacade;
import com.welvotra.dairyqueen.mydq.serverfacade.UserFacade;
import com.welvotra.dairyqueen.mydq.tools.EmailValidator;
import com.welvotra.dairyqueen.mydq.tools.ImageViewTools;
import com.welvotra.dairyqueen.mydq.tools.PreferencesUpdater;
import com.welvotra.dairyqueen.mydq.tools.SequentialActions;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.user.UserSettingsMarshaller;
import com.welvotra.dairyqueen.mydq.visitor.BitmapVisitor;
import com.welvotra.dairyqueen.mydq.visitor.PhoneVisitor;
import com.welvotra.dairyqueen.mydq.visitor.StoreVisitor;
import com.welvotra.dairyqueen.mydq.widget.DqEditText;
import com.welvotra.dairyqueen.mydq.widget.DqTextView;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.network.AsyncImageLoader;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;

public class MyProfilePagePresenter extends PagePresenter implements View.OnClickListener, View.OnFocusChangeListener {
	@UiField
    private FrameLayout frmPhoto;
	
	@UiField
    private LinearLayout lytContent;
	
	@UiField
    private Button btnSave;
	
	@UiField
    private DqTextView txtFirstName;
	
	@UiField
    private DqTextView txtLastName;

	@UiField
    private DqTextView txtEmail;

	@UiField
    private DqTextView txtPhone;

	@UiField
	private ImageView imgProfile;
	
	@UiField
	private ImageView imgFrame;

	@UiField
    private DqEditText edtFirst;
	
	@UiField
    private DqEditText edtLast;
	
    @UiField
    private DqEditText edtPhone;

	@UiField
    private TextView txtFavStoreAddress;

	@UiField
	private CheckBox chkReceiveSMS;
	
	@UiField
	private DqTextView txtSmsTermsAndConditions;
	
	/**
	 * Request code for the store locator; onActivityResult uses it to pick out the locator's
	 * result.
	 */
	private static final int SHOW_LOCATOR_REQUEST_CODE = 34943;
	
	/**
	 * Starting values captured in setupUi; the save logic compares the live widgets against them
	 * to find what changed.
	 */
	private Boolean initialUseFacebookProfileImage;
	private boolean initialReceiveSMS;
	private String initialFirstName;
	private String initialLastName;
	private String initialEmail;
	private String initialPhone;

	/**
	 * Set only after a Facebook lookup succeeds; while it stays null, no Facebook id is sent with
	 * the preferences.
	 */
	private String facebookId;
	private String profileImageUrl;
	private Boolean useFacebookProfileImage;
	private Store favoriteStore;

	/**
	 * Blocks a second locator launch until onActivityResult clears it.
	 */
	private boolean isSelectingFavoriteStore;
	
	/**
	 * Set by either server callback on success and read by the final save step to decide whether
	 * to show the success toast.
	 */
	private boolean updated;
	
	public MyProfilePagePresenter(Context context) {
		super(context, R.layout.page_my_profile);
		this.profileImageUrl = UserSettings.getProfileImageUrl();
		// This must be set before setupUi runs, because setupUi copies it into
		// initialUseFacebookProfileImage.
		this.useFacebookProfileImage = !StringUtils.isEmpty(profileImageUrl);
		
		ImageViewTools.setImageSize(imgProfile, R.drawable.img_frame_photo);

		setupUi();
		
		// Tapping the empty content area hides the keyboard; see onClick.
		lytContent.setOnClickListener(this);
		frmPhoto.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		txtFavStoreAddress.setOnClickListener(this);

		// The name fields have no text watcher, so focus changes are what re-check the Save button
		// after those fields are edited.
		edtFirst.setOnFocusChangeListener(this);
		edtLast.setOnFocusChangeListener(this);
		edtPhone.setOnFocusChangeListener(this);
		txtFavStoreAddress.setOnFocusChangeListener(this);
		
		// The listener is attached only after setupUi, so the initial setChecked calls there do
		// not trigger refreshSaveButton.
		chkReceiveSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					txtSmsTermsAndConditions.setVisibility(View.VISIBLE);
				else
					txtSmsTermsAndConditions.setVisibility(View.GONE);
				
				refreshSaveButton();
			}
		});
	}
	
	/**
	 * Fills the widgets from the stored user and records each initial value. The phone watcher is
	 * added last so that setting the starting text does not run the formatter.
	 */
	private void setupUi() {
		User user = getUser();
		
		btnSave.setEnabled(false);
		
		edtFirst.setLabel(txtFirstName);
		edtLast.setLabel(txtLastName);
		edtPhone.setLabel(txtPhone);
	
		this.initialFirstName = user.getFirstName();
		this.initialLastName = user.getLastName();
		this.initialUseFacebookProfileImage = useFacebookProfileImage;
		this.initialReceiveSMS = AppSettings.getReceiveSMS();

		chkReceiveSMS.setChecked(initialReceiveSMS);
		txtSmsTermsAndConditions.setVisibility(initialReceiveSMS ? View.VISIBLE : View.GONE );
	
		if (user.getEmails() != null && user.getEmails().size() > 0)
			this.initialEmail = user.getEmails().get(0);
		else
			this.initialEmail = "";

		// Stored numbers carry a two-character country prefix, which is stripped for display
		if (user.getPhones() != null && user.getPhones().size()>0)
			this.initialPhone = formatPhoneNumber(user.getPhones().get(0).getPhoneNumber().substring(2));
		else
			this.initialPhone = "";
		
		// With no phone on file, SMS cannot be chosen; refreshSmsCheckBox enables the box again
		// once a number is typed.
		if (StringUtils.isEmpty(initialPhone)) {
			chkReceiveSMS.setEnabled(false);
			chkReceiveSMS.setChecked(false);
			
			txtSmsTermsAndConditions.setVisibility(View.GONE);
		}
		
		// A saved store id means the store can be shown, from cache or from the server. Without
		// one, updateFavoriteStoreUi(null) leaves the address text as it is.
		if (UserSettings.getFavoriteStoreId() != null)
			populateStore();
		else
			updateFavoriteStoreUi(null);
		
		edtFirst.setText(initialFirstName);
		edtLast.setText(initialLastName);
		
		if (useFacebookProfileImage) {
			loadProfileImage(profileImageUrl);
		} else {
			hidePhotoFrame();
		}
		
		txtEmail.setText(initialEmail);
		edtPhone.setText(initialPhone);
		
		// Reformats the phone number as XXX-XXX-XXXX while typing and keeps the cursor in place
		edtPhone.addTextChangedListener(new TextWatcher() {
			// Set by beforeTextChanged when exactly one '-' is about to be deleted, and cleared
			// after each onTextChanged.
			boolean isSingleDelimiterDeleted = false;
			int deletedDelimiterPosition = -1;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = edtPhone.getText().toString();
				int position = edtPhone.getSelectionStart();
				int positionAdjustment = 0; 
				
				// The watcher detaches itself while it rewrites the text; otherwise setText would
				// call onTextChanged again.
				edtPhone.removeTextChangedListener(this);
				
				// Example of the delimiter rule: in "555-1", backspacing the dash leaves "5551"
				// with deletedDelimiterPosition 3. Cutting index 2 gives "551", and the cursor
				// moves from 3 to 2 because the text got one character shorter.
				if (text.length() > 0) {
					// Deleting a lone delimiter removes the digit in front of it instead
					if (isSingleDelimiterDeleted)
						text = text.substring(0, deletedDelimiterPosition-1) + text.substring(deletedDelimiterPosition);
					
					text = text.replace("-", "");
					String phone = formatPhoneNumber(text);
					edtPhone.setText(phone);
					
					// The cursor moves by the length change between the raw and the formatted
					// text. Typing "1" after "555" gives "555-1", one longer than "5551", so the
					// cursor moves from 4 to 5.
					if (position > phone.length() || phone.length() - s.length() == -1)
						positionAdjustment--;
						
					if (phone.length() - s.length() == 1)
						positionAdjustment++;
						
					edtPhone.setSelection(position + positionAdjustment);
				}
				
				isSingleDelimiterDeleted = false;
				deletedDelimiterPosition = -1;
				
				edtPhone.addTextChangedListener(this);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// A one-character deletion with no insertion is a single backspace or delete. Only
				// a dash is recorded, along with its index.
				if (after == 0 && count == 1)
					if (s.charAt(start) == '-') {
						isSingleDelimiterDeleted = true;

						deletedDelimiterPosition = start;
					}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				refreshSmsCheckBox();
				refreshSaveButton();
			}
		});
	}
	
	/**
	 * This applies only when the profile had no phone at load time. The box is unchecked and
	 * disabled while the field is empty, and enabled once any text is entered.
	 */
	private void refreshSmsCheckBox() {
		if (StringUtils.isEmpty(initialPhone)) {
			String currentPhone = edtPhone.getText().toString();
			
			if (StringUtils.isEmpty(currentPhone)) {
				chkReceiveSMS.setChecked(false);
				chkReceiveSMS.setEnabled(false);
			} else {
				chkReceiveSMS.setEnabled(true);
			}
		}
	}
	
	/**
	 * Shows the photo frame right away. If the loader passes no bitmap, postVisit switches back to
	 * the add-photo image.
	 */
	private void loadProfileImage(String profileImageUrl) {
		if (!StringUtils.isEmpty(profileImageUrl)) {

			showPhotoFrame();
			
			com.welvotra.dairyqueen.mydq.tools.AsyncImageLoader.load(profileImageUrl, imgProfile, new AsyncImageLoader.Visitor() {
				private boolean loaded = false;
				
				@Override
				public Bitmap visit(Bitmap image) {
					Bitmap bitmap = null;
					
					if (image == null) {
						bitmap = null;
					} else {
						loaded = true;
						bitmap = BitmapVisitor.createRoundedBitmap(getContext(), image, R.drawable.img_frame_photo);
					}
					
					return bitmap;
				}

				@Override
				public void postVisit() {
					if (!loaded)
						hidePhotoFrame();
				}
			});

		} else {
			hidePhotoFrame();
		}
	}
	
	/**
	 * Shows the add-photo button artwork in place of the photo frame.
	 */
	private void hidePhotoFrame() {
		imgFrame.setImageResource(R.drawable.btn_addphoto_fb);
	}
	
	private void showPhotoFrame() {
		imgFrame.setImageResource(R.drawable.img_frame_photo);
	}

	/**
	 * Dispatches by comparing the clicked view against the four views this presenter registered in
	 * its constructor.
	 */
	@Override
	public void onClick(View view) {
		if (view == frmPhoto) {
			onProfileImageClicked();
		} else if (view == btnSave) {
			onSaveClicked();
		} else if (view == txtFavStoreAddress) {
			onSelectFavoriteStoreClicked();
		} else if (view == lytContent) {
			hideKeyboard(getView());
		}
	}
	
	/**
	 * Returns null when the value equals its initial value, so null means "unchanged". Both the
	 * save logic and the Save button check rely on this.
	 */
	private String getIfNotEquals(String newValue, String oldValue) {
		return StringUtils.equals(oldValue, newValue) ? null : newValue; 
	}
	
	private void onSaveClicked() {
		final String first = getIfNotEquals(edtFirst.getText().toString(), initialFirstName);
		final String last = getIfNotEquals(edtLast.getText().toString(), initialLastName);
		final String email = getIfNotEquals(txtEmail.getText().toString(), initialEmail);
		final String phone = getIfNotEquals(edtPhone.getText().toString(), initialPhone);

		// Each changed value is kept, and an unchanged one becomes null, so a request only carries
		// changes.
		final Boolean useFbImage = useFacebookProfileImage != initialUseFacebookProfileImage ? useFacebookProfileImage : null;
		 
		final Boolean receiveSMS = chkReceiveSMS.isChecked() != initialReceiveSMS ?
				chkReceiveSMS.isChecked()
			:
				null;
				
		final String fbId = this.facebookId;
		
		// null when no store is chosen or the chosen store's id already matches the saved id;
		// otherwise the new id to send.
		final Integer favoriteStoreId = this.favoriteStore == null
				|| this.favoriteStore.getId().toString().equals(StringUtils.emptyIfNull(UserSettings.getFavoriteStoreId()))
			?
				null
			:
				this.favoriteStore.getId();
		
		// Nothing is sent unless every field passes validation; validate shows the error dialog.
		if (validate()) {
			updated = false;
			
			// The closing action of the chain. It shows a toast and logs an analytics event only
			// if a server update succeeded, and it always goes back.
			SequentialActions actions = new SequentialActions() {
				@Override
				public void run() {
					if (updated) {
						Toast toast = Toast.makeText(getParentActivity(), getString(R.string.profile_toastSuccess), Toast.LENGTH_LONG);
						toast.show();
						
						AnalyticsUtils
								.createEvent(AnalyticsTypes.EventType.UPDATED_PERSONAL_INFORMATION)
								.addProperty(AnalyticsTypes.EventPropertyValue.UPDATED_PERSONAL_INFORMATION_SOURCE_APP)
								.send();
					}

					getParentActivity().onBackPressed();
				}
			};
			
			// The preferences request is queued only when the store, Facebook id, photo choice or
			// SMS flag has changed.
			if (favoriteStoreId != null
					|| fbId != null
					|| useFbImage != null
					|| receiveSMS != null)
				
				actions.push(new SequentialActions() {
					@Override
					public void run() {
						PreferencesUpdater
						
								.create(UserSettings.getToken())
								.setFavoriteStoreId(favoriteStoreId)
								.setFacebookId(fbId)
								.setUseFacebookProfileImage(useFbImage)
								.setReceiveSms(receiveSMS)
								
								.update(new DqOperationCallback<PreferencesResponse>(getContext()) {
									@Override
									protected void onResponse(final PreferencesResponse response) {
										// Local settings change only on success. On failure an
										// error dialog appears and runNextAction is not called, so
										// the chain stops and the page stays open.
										if (response.isOk() && response.getData() != null) {
											updated = true;
											
											if (favoriteStoreId != null) {
												UserSettings.setFavoriteStoreId(favoriteStoreId.toString());
												UserSettings.setFavoriteStore(favoriteStore);
												
												sendAnalyticsEventUpdateFavoriteStore();
											}
											
											// A new photo choice may mean a new image URL, so the
											// stored URL is replaced and its cached image evicted
											// before other screens are told.
											if (fbId != null || useFbImage != null) {
												String newProfileImageUrl = response.getData().getProfileImageUrl();
												UserSettings.setProfileImageUrl(newProfileImageUrl);
												
												if (!StringUtils.isEmpty(newProfileImageUrl))
													com.welvotra.dairyqueen.mydq.tools.AsyncImageLoader.evict(newProfileImageUrl);
												
												EventBus.fire("event_profile_image_updated");
											}
											
											if (receiveSMS != null)
												AppSettings.setReceiveSMS(receiveSMS);
											
											EventBus.fire("event_preferences_updated");
											
											runNextAction();
										} else {
											Dialogs.showError(getContext(), getString(R.string.networkRequest_genericError));
										}
									}
								});
					}
				});
			
			// The user details request is queued only when a name, email or phone differs from its
			// initial value.
			if (first != null || last != null || email != null || phone != null) {
				actions.push(new SequentialActions() {
					@Override
					public void run() {
						// Only changed fields are non-null here. The two trailing null arguments
						// are passed as they stand.
						UserFacade.update(UserSettings.getToken(), first, last, email, phone, null, null, new DqOperationCallback<UpdateUserResponse>(getContext()) {
							@Override
							protected void onResponse(UpdateUserResponse response) {
								// The returned user replaces the stored one. On failure the chain
								// stops here after the error dialog, the same as the preferences
								// step.
								if (response.isOk() && response.getData() != null) {
									updated = true;
									
									UserSettings.setUser(response.getData());
									
									EventBus.fire("event_profile_updated");
									
									runNextAction();
								} else {
									Dialogs.showError(getContext(), getString(R.string.networkRequest_genericError));
								}
							}
						});
					}
				});
			}

			actions.execute();
		}
	}
	
	/**
	 * Checks run in a fixed order (empty email, email format, empty names, phone), and only the
	 * first failure is reported.
	 */
	private boolean validate() {
		if (StringUtils.isEmpty(txtEmail.getText().toString())) {
			Dialogs.showError(getContext(), getString(R.string.createAccountActivity_errorEmailIsEmpty));
			return false;
		} else if (!EmailValidator.validate(txtEmail.getText().toString())) {
			Dialogs.showError(getContext(), getString(R.string.createAccountActivity_errorEmail));
			return false;
		} else if (StringUtils.isEmpty(edtFirst.getText().toString()) || StringUtils.isEmpty(edtLast.getText().toString())) {
			Dialogs.showError(getContext(), getString(R.string.profile_errorEmptyFields));
			return false;
		} else {
			if (!validatePhone()) {
				Dialogs.showError(getContext(), getString(R.string.profile_errorInvalidPhone));
				return false;
			}
		}

		return true;
	}
	
	/**
	 * An empty phone passes only if the profile had no phone at load time. Otherwise the field
	 * must hold 12 characters, as in "555-123-4567", and its digits must validate as a US number
	 * with "+1" added in front.
	 */
	private boolean validatePhone() {
		String phone = edtPhone.getText().toString();
		
		return StringUtils.isEmpty(initialPhone) && StringUtils.isEmpty(phone)
				|| !StringUtils.isEmpty(phone)
					&& phone.length() == 12 && !StringUtils.isEmpty(PhoneVisitor.validateAndFormatPhone("+1"+phone.replace("-", ""), "US"));
	}
	
	/**
	 * When the Facebook photo is in use, a tap asks to remove it; otherwise a tap starts fetching
	 * one from Facebook.
	 */
	private void onProfileImageClicked() {
		if (useFacebookProfileImage) {
			DqCustomDialog.show(getContext(),
					getString(R.string.createAccountActivity_removeFbPhoto),
					getString(R.string.btn_cancel),
					getString(R.string.btn_ok), true,
					new DqCustomDialog.Callback() {
						@Override
						public void onButtonRightClicked() {
							if (!StringUtils.isEmpty(profileImageUrl))
								com.welvotra.dairyqueen.mydq.tools.AsyncImageLoader.evict(profileImageUrl);
							
							imgProfile.setImageDrawable(null);
							hidePhotoFrame();
							useFacebookProfileImage = false;
							
							refreshSaveButton();
						}
						
						@Override
						public void onButtonLeftClicked() {}
					}
			);
		} else {
			addFacebookProfileImage();
		}
	}
	
	/**
	 * When the lookup succeeds, facebookId is set, which by itself enables Save. The fetched photo
	 * is evicted from the cache first so it loads fresh. A null response changes nothing.
	 */
	private void addFacebookProfileImage() {
		FacebookFacade.getUserInfo(getParentActivity(),
				new FacebookFacade.CompletionCallback<FacebookUserInfo>() {
					@Override
					public void onComplete(FacebookUserInfo response) {
						if (response != null) {
							useFacebookProfileImage = true;
							facebookId = response.getId();
							profileImageUrl = response.getPhoto();
							
							if (!StringUtils.isEmpty(profileImageUrl))
								com.welvotra.dairyqueen.mydq.tools.AsyncImageLoader.evict(profileImageUrl);
							
							loadProfileImage(profileImageUrl);
							
							refreshSaveButton();
						} 
					}
		});
	}
	
    private void onSelectFavoriteStoreClicked() {
    	if (!isSelectingFavoriteStore) {
    		Intent intent = new Intent(getParentActivity(), LocatorActivity.class);
    		
    		isSelectingFavoriteStore = true;
    		
    		// Asks the locator to act only as a store picker; its answer comes back in
    		// onActivityResult.
    		intent.putExtra("extra_store_only_select_mode", true);
    		getParentActivity().startActivityForResult(intent, SHOW_LOCATOR_REQUEST_CODE);
    	}
    }
    
    private String getName() {
    	User user = getUser();
    	
    	return user != null ? user.getFullNameString() : "";
    }
    
    private User getUser() {
    	return UserSettings.getUser();
    }
    
	/**
	 * Uses the cached store when its id matches the saved favorite id; otherwise the store is
	 * fetched by id. A failed fetch sets favoriteStore to null and leaves the address text
	 * unchanged.
	 */
	private void populateStore() {
		Store store = UserSettings.getFavoriteStore();

		if (store != null && store.getId().toString().equals(UserSettings.getFavoriteStoreId())) {
			this.favoriteStore = store;
			updateFavoriteStoreUi(favoriteStore);
		} else {
			StoreFacade.get(UserSettings.getFavoriteStoreId(), new DqOperationCallback<GetStoreResponse>() {
				@Override
				protected void onResponse(GetStoreResponse response) {
					if (response != null && response.isOk() && response.getData() != null) {
						favoriteStore = response.getData();
					} else {
						favoriteStore = null;
					}
					
					updateFavoriteStoreUi(favoriteStore);
				}	
			});
		}	
	}

	/**
	 * A null store leaves the address view untouched.
	 */
	private void updateFavoriteStoreUi(Store store) {
		if (store != null)
			txtFavStoreAddress.setText(StoreVisitor.getStoreAddress(store));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == SHOW_LOCATOR_REQUEST_CODE) {
			// If the user went home from the locator, this page's activity closes as well.
			if (data != null && data.getBooleanExtra("extra_home_clicked", false)) {
	        	finishParentActivity();
			} else {
		        // Only a RESULT_OK result replaces favoriteStore, with the store read from the
		        // returned extra. Stores without mobile payment are still accepted, but the user
		        // gets a warning.
		        if (resultCode == Activity.RESULT_OK) {
		        	UserSettingsMarshaller marshaller = new UserSettingsMarshaller();
		        	favoriteStore = marshaller.unmarshall(data.getStringExtra("extra_store"), Store.class);
		        	
		        	if (favoriteStore.getFeatures() == null || !favoriteStore.getFeatures().contains(StoreFeature.MobilePayment))
		        		Dialogs.showMessage(getContext(), getString(R.string.profile_storeDoesntAllowMobileCheckIns));
		        }
		        
		        // This runs for any result code, so after a cancel the previous store is shown
		        // again.
		        updateFavoriteStoreUi(favoriteStore);
		        
		        refreshSaveButton();
			}
			
	        isSelectingFavoriteStore = false;
		}
	}	
	
	/**
	 * Reads favoriteStore; the only caller runs after a favorite store change was sent, when
	 * favoriteStore is not null.
	 */
	private void sendAnalyticsEventUpdateFavoriteStore() {
		AnalyticsUtils
				.createEvent(AnalyticsTypes.EventType.UPDATED_FAVORITE_STORE)
				.addProperty(AnalyticsTypes.EventPropertyValue.UPDATED_FAVORITE_STORE_USING_MAP)
				.addProperty(AnalyticsTypes.EventProperty.UPDATED_FAVORITE_STORE_COMPANY_CODE, favoriteStore.getCompanyCode())
				.send();
	}

	@Override
    public void onFocusChange(View view, boolean hasFocus) {
		refreshSaveButton();
	}
	
	/**
	 * Repeats the change checks from onSaveClicked and enables Save when at least one value
	 * differs from its initial value, or a Facebook id has been fetched.
	 */
	private void refreshSaveButton() {
		String first = getIfNotEquals(edtFirst.getText().toString(), initialFirstName);
		String last = getIfNotEquals(edtLast.getText().toString(), initialLastName);
		String email = getIfNotEquals(txtEmail.getText().toString(), initialEmail);
		String phone = getIfNotEquals(edtPhone.getText().toString(), initialPhone);
		
		final Boolean useFbImage = useFacebookProfileImage != initialUseFacebookProfileImage ? useFacebookProfileImage : null;
		 
		final Boolean receiveSMS = chkReceiveSMS.isChecked() != initialReceiveSMS ?
				chkReceiveSMS.isChecked()
			:
				null;
				
		final String fbId = this.facebookId;
		
		final Integer favoriteStoreId = this.favoriteStore == null
				|| this.favoriteStore.getId().toString().equals(StringUtils.emptyIfNull(UserSettings.getFavoriteStoreId()))
			?
				null
			:
				this.favoriteStore.getId();

		if (first == null 
				&& last == null 
				&& email == null 
				&& phone == null
				&& favoriteStoreId == null
				&& useFbImage == null
				&& receiveSMS == null
				&& fbId == null
		) 
			btnSave.setEnabled(false);
		else
			btnSave.setEnabled(true);
	}
	
	/**
	 * Inserts dashes after the third and sixth characters. "5551234567" becomes "555-123-4567" and
	 * "5551" becomes "555-1". Three characters or fewer come back unchanged.
	 */
	private String formatPhoneNumber(String number){
		String result = number;
		
		if(number.length() > 6){
			result = number.substring(0,3)+"-"+number.substring(3,6)+"-"+number.substring(6);
		}else if(number.length() > 3){
			result = number.substring(0,3)+"-"+number.substring(3);
		}
		
		return result;
	}
}
