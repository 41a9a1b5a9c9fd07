/*
 * Fills the navigation drawer header with a name, a title line and a rounded profile picture
 * inside a frame, and passes taps on the whole header to a Delegate. Guest mode, set in the
 * constructor or later through setGuestMode, replaces the title and name with fixed strings and
 * shows an add-photo image instead of a picture. Outside guest mode, onProfilePictureUpdated loads
 * the stored profile URL asynchronously. It switches the frame to a default image when there is no
 * URL or the load yields no bitmap.
 */
package com.welvotra.dairyqueen.mydq.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.tools.ImageViewTools;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.visitor.BitmapVisitor;
import com.dradelio.libdroid.network.AsyncImageLoader;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;

//-------------------------------------------------------------------------------------------------
public class NavigationDrawerHeaderPresenter extends Presenter {

	//-------------------------------------------------------------------------------------------------
	// Ui.
	
	@UiField
	private LinearLayout lytAll;
	
	@UiField
	private TextView txtName;
	
	@UiField
	private TextView txtTitle;
	
	@UiField
	private ImageView imgProfile;
	
	@UiField
	private ImageView imgProfileEdit;
	
	@UiField
	private ImageView imgFrame;
	
	//-------------------------------------------------------------------------------------------------
	// Interfaces.
	
	public interface Delegate {
		void onNameClicked();
	}
	
	//---------------------------------------------------------------------------------------------
	// Members.
	
	private boolean guestMode = false;
	
	//---------------------------------------------------------------------------------------------
	// Constructors.

	public NavigationDrawerHeaderPresenter(
		Context context,
		boolean guestMode,
		final Delegate delegate
	) {
		super(context, R.layout.presenter_navigation_drawer_header);

		this.guestMode = guestMode;

		// Both views are sized to the small frame drawable so the picture and its frame line up.
		ImageViewTools.setImageSize(imgProfile, R.drawable.img_frame_photo_small);
		ImageViewTools.setImageSize(imgFrame, R.drawable.img_frame_photo_small);
		
		if (this.guestMode) {
			setGuestMode();
		}
		
		lytAll.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// A null delegate is allowed; taps then do nothing.
				if (delegate != null) {
					delegate.onNameClicked();
				}
			}
		});
		
		// Runs after guest mode is applied, so the first picture already matches the mode.
		onProfilePictureUpdated();
	}
	
	//---------------------------------------------------------------------------------------------
	// Public.
	
	public void setName(String name) {
		txtName.setText(name);
	}
	
	public String getName() {
		return txtName.getText().toString();
	}
	
	public void onProfilePictureUpdated() {
		String profileImageUrl = UserSettings.getProfileImageUrl();
		
		if (guestMode) {
			imgFrame.setImageResource(R.drawable.btn_addphoto_fb_small);
			imgProfile.setImageDrawable(null);
		} else {
			loadProfileImage(profileImageUrl);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	// Private.
	
	private void loadProfileImage(String url) {
		if (!guestMode) {
			// An empty URL clears the picture and shows the default frame without starting a load.
			if (!StringUtils.isEmpty(url)) {
				// The photo frame is shown before the load starts; postVisit swaps it back to the
				// default when no bitmap arrived.
				showPhotoFrame();
				com.welvotra.dairyqueen.mydq.tools.AsyncImageLoader.load(
						url,
						imgProfile,
						new AsyncImageLoader.Visitor() {
	
							// Belongs to this one request; visit sets it when a bitmap arrives,
							// and postVisit checks it.
							private boolean loaded = false;
							
							@Override
							public Bitmap visit(Bitmap image) {
								if (image != null) {
									loaded = true;
									// Turns the downloaded image into a rounded bitmap sized by
									// the small frame drawable.
									return BitmapVisitor.createRoundedBitmap(
											getContext(), image, R.drawable.img_frame_photo_small);
								} else {
									return null;
								}
							}
	
							@Override
							public void postVisit() {
								if (!loaded) {
									imgProfile.setImageDrawable(null);
									hidePhotoFrame();
								}
							}
						});
			} else {
				imgProfile.setImageDrawable(null);
				hidePhotoFrame();
			}
		}
	}
	
	private void hidePhotoFrame() {
		imgFrame.setImageResource(R.drawable.img_fb_default);
	}

	private void showPhotoFrame() {
		imgFrame.setImageResource(R.drawable.img_frame_photo_small);
	}

	/**
	 * Only the texts change here; the picture follows on the next onProfilePictureUpdated call.
	 */
	public void setGuestMode() {
		guestMode = true;
		
		txtTitle.setText(R.string.navigationDrawer_signUp);
		setName(getString(R.string.navigationDrawer_guest));
	}

}
//-------------------------------------------------------------------------------------------------
