/*
 * Builds the rewards home header: the user's name, the spoon count spread over two SpoonsPresenter
 * panels, and a tappable profile photo that can be linked to or unlinked from a Facebook picture.
 * The isUseFacebookProfileImage flag decides what a tap does. When it is true, a confirmation
 * dialog offers to remove the photo. When it is false, a Facebook login runs and the returned
 * photo is loaded. Both paths send the new setting to the server through updatePreferences. On
 * success that method stores the returned image URL in UserSettings, evicts its cached image and
 * fires "event_profile_image_updated".
 */
package com.welvotra.dairyqueen.mydq.presenter.rewards;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.dialog.DqCustomDialog;
import com.welvotra.dairyqueen.mydq.model.facebook.FacebookUserInfo;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.PreferencesResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.FacebookFacade;
import com.welvotra.dairyqueen.mydq.tools.ImageViewTools;
import com.welvotra.dairyqueen.mydq.tools.PreferencesUpdater;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.visitor.BitmapVisitor;
import com.welvotra.dairyqueen.mydq.widget.DqTextView;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.network.AsyncImageLoader;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;

public class RewardsHomeHeaderPresenter extends PagePresenter implements View.OnClickListener {
	private static final String TAG = RewardsHomeHeaderPresenter.class.getSimpleName();

	// //////////////////////////////////////////////////////////////////////
	// UI references
	// //////////////////////////////////////////////////////////////////////

	@UiField
	private DqTextView txtSpoons;
	@UiField
	private TextView txtNote;
	@UiField
	private DqTextView txtName;
	@UiField
	private DqTextView txtSpoonsEarned;
	@UiField
	private FrameLayout frmLeftSpoon;
	@UiField
	private FrameLayout frmRightSpoon;
	@UiField
	private FrameLayout frmPhoto;
	@UiField
	private ImageView imgProfile;
	@UiField
	private ImageView imgFrame;

	/**
	 * Each panel shows up to five spoons. The left panel is given the full count and the right
	 * panel the count minus five.
	 */
	private SpoonsPresenter leftSpoonsPresenter;
	private SpoonsPresenter rightSpoonsPresenter;

	private int spoonCount;

    /**
     * Set when a stored profile URL exists at startup or a login returns user data. Cleared only
     * when removal is confirmed. It is not reset if the image later fails to load.
     */
    private boolean isUseFacebookProfileImage;

	/**
	 * setupUi must run before setSpoonCount, because setSpoonCount dereferences the spoon
	 * presenters that setupUi creates.
	 */
	public RewardsHomeHeaderPresenter(Context context, int spoonCount) {
		super(context, R.layout.presenter_rewards_home_header);

		// setup the view state
		setupUi();
		setSpoonCount(spoonCount);
	}

	// //////////////////////////////////////////////////////////////////////
	// Private methods
	// //////////////////////////////////////////////////////////////////////

	private void setupUi() {

		// create the spoon panels
		leftSpoonsPresenter = new SpoonsPresenter(getContext(), true);
		rightSpoonsPresenter = new SpoonsPresenter(getContext(), false);

		// setup the fixed information
		txtName.setText(UserSettings.getUser().getFullNameString());
		// The profile view is sized from the same drawable that later serves as the rounding
		// template for the loaded photo.
		ImageViewTools.setImageSize(imgProfile, R.drawable.img_frame_photo);
		frmPhoto.setOnClickListener(this);

		// set the spoon panels
		frmLeftSpoon.addView(leftSpoonsPresenter.getView());
		// The child presenters' views are inserted into the two placeholder frames.
		frmRightSpoon.addView(rightSpoonsPresenter.getView());

        // if user has a profile image, load it
        if (!StringUtils.isEmpty(UserSettings.getProfileImageUrl())) {
            // The flag is set before the image has loaded. A failed load only swaps the frame
            // drawable back and leaves the flag true.
            isUseFacebookProfileImage = true;
            loadProfileImage(UserSettings.getProfileImageUrl());
        }
        else {
            hidePhotoFrame();
        }
    }

    /**
     * Despite the name, no view is hidden here: the frame image is swapped to the add-photo button
     * graphic.
     */
    private void hidePhotoFrame() {
        // show add photo image
        imgFrame.setImageResource(R.drawable.btn_addphoto_fb);
    }

    private void showPhotoFrame() {
        // set the profile image frame disc image
        imgFrame.setImageResource(R.drawable.img_frame_photo);
    }

	/**
	 * The frame is switched to the photo frame optimistically before the load result is known. The
	 * callback switches it back when no bitmap arrives.
	 */
	private void loadProfileImage(String imageUrl) {

		if (!StringUtils.isEmpty(imageUrl)) {

			showPhotoFrame();

			// load the picture and round it to fit the frame
			com.welvotra.dairyqueen.mydq.tools.AsyncImageLoader.load(imageUrl, imgProfile, new AsyncImageLoader.Visitor() {

                // Records whether visit received a real bitmap, so postVisit can fall back to the
                // add-photo graphic.
                private boolean loaded = false;

				@Override
                public Bitmap visit(final Bitmap image) {

                    if (image != null) {

                        loaded = true;

                        // The downloaded bitmap is replaced by a rounded copy shaped using the
                        // frame drawable, so it fits inside the frame.
                        return BitmapVisitor.createRoundedBitmap(RewardsHomeHeaderPresenter.this.getContext(), image, R.drawable.img_frame_photo);
                    }

                    // A null image yields null and leaves loaded false.
                    return null;
				}

                @Override
                public void postVisit() {
                    // Reached when no usable bitmap came back; the view then shows the add-photo
                    // graphic instead of an empty frame.
                    if (!loaded) {
                        hidePhotoFrame();
                    }
                }
			});
		}
		else {
			// show add photo image
			hidePhotoFrame();
		}
	}

	private void onAddPhotoClicked() {

		// The keyboard is dismissed before either a dialog or the login screen appears.
		hideKeyboard(getView());

		if (isUseFacebookProfileImage) {

			// create a confirmation dialog to allow the user to remove the facebook photo
	        DqCustomDialog.show(getContext(), getString(R.string.createAccountActivity_removeFbPhoto),
	        		getString(R.string.btn_cancel), getString(R.string.btn_ok), true, new DqCustomDialog.Callback() {

				// Cancel leaves the photo and the flag unchanged.
				@Override
				public void onButtonLeftClicked() {

				}

				@Override
				public void onButtonRightClicked() {

					// The cached image for the old URL is evicted, so a later load of the same URL
					// fetches it again.
					if (!StringUtils.isEmpty(UserSettings.getProfileImageUrl())) {
						com.welvotra.dairyqueen.mydq.tools.AsyncImageLoader.evict(UserSettings.getProfileImageUrl());
					}

					// The flag is cleared before the preferences request is sent, which is then
					// sent with a null Facebook id and false. The photo is removed from the view
					// at once, without waiting for the server reply.
					isUseFacebookProfileImage = false;

					// update the preference
			        updatePreferences(null, isUseFacebookProfileImage);

					// remove the photo from the user interface
					imgProfile.setImageDrawable(null);

					hidePhotoFrame();
				}
			});
		}
		else {
            // show the Facebook login screen
            onFacebookLoginClicked();
		}
	}

    private void onFacebookLoginClicked() {

        // getParentActivity supplies the activity that the Facebook facade needs to show its
        // login.
        FacebookFacade.getUserInfo(getParentActivity(), new FacebookFacade.CompletionCallback<FacebookUserInfo>() {

            @Override
            public void onComplete(FacebookUserInfo data) {

                // Null data, from a cancelled or failed login, leaves the flag, the photo and the
                // preferences untouched.
                if (data != null) {

                    // turn on the flag to use facebook profile image
                    isUseFacebookProfileImage = true;

                    // load the profile image
                    loadProfileImage(data.getPhoto());

                    // store the facebook id in the user's preferences
                    updatePreferences(data.getId(), true);
                }

            }

        });
    }

    // //////////////////////////////////////////////////////////////////////
	// View.OnClickListener interface
	// //////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View v) {
		// Only the photo frame is registered with this listener.
		if (v == frmPhoto) {
			// add a photo option
			onAddPhotoClicked();
		}
	}

	public int getSpoonCount() {
		return spoonCount;
	}

	public void setSpoonCount(int spoonCount) {

		this.spoonCount = spoonCount;

		leftSpoonsPresenter.setSpoons(spoonCount);
		// Worked example: a count of 7 sends 7 to the left panel, which shows its five-or-more
		// state, and 2 to the right panel. A count of 3 sends -2 to the right panel, which lights
		// no spoons.
		rightSpoonsPresenter.setSpoons(spoonCount - 5);
		// The trailing space in the format string separates the number from the following label.
		txtSpoons.setText(String.format("%d ", spoonCount));

		// The singular "earned" string is used only for exactly one spoon.
		if (spoonCount == 1) {
			txtSpoonsEarned.setText(R.string.rewards_spoonEarned);
		} else {
			txtSpoonsEarned.setText(R.string.rewards_spoonsEarned);
		}
	}
    
    /**
     * Update the user's preferences.
     * 
     * @param facebookId
     * @param useFacebookImage
     */

    private void updatePreferences(String facebookId, boolean useFacebookImage) {

        // update the user's preferences
        PreferencesUpdater.create(UserSettings.getToken()).setFacebookId(facebookId)
            .setUseFacebookProfileImage(useFacebookImage).update(new DqOperationCallback<PreferencesResponse>(getContext()) {

                    @Override
                    protected void onResponse(PreferencesResponse response) {

                        // The response is assumed non-null. Success needs both isOk and data. The
                        // returned URL is stored even when it is empty, but the cache is evicted
                        // and the update event fired only in this branch. Any other outcome shows
                        // a generic network error dialog.
                        if (response.isOk() && response.getData() != null) {

                            String newProfileImageUrl = response.getData().getProfileImageUrl();
                            UserSettings.setProfileImageUrl(newProfileImageUrl);

                            // clear the image cached for the profile image url
                            if (!StringUtils.isEmpty(newProfileImageUrl)) {
                                com.welvotra.dairyqueen.mydq.tools.AsyncImageLoader.evict(newProfileImageUrl);
                            }

                            // let listeners know the profile image has been updated
                            EventBus.fire("event_profile_image_updated");

                        } else {

                            // notify the user
                            Dialogs.showError(RewardsHomeHeaderPresenter.this.getContext(),
                                    RewardsHomeHeaderPresenter.this.getString(R.string.networkRequest_genericError));

                        }
                    }
                });
    }

}
