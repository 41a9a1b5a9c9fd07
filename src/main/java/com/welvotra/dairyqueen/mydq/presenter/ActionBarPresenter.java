/*
 * Builds a custom action bar view from a layout and hands it to the owning activity through
 * applyView. Callers then set the title, subtitle, left and right image buttons, message badge and
 * menu button. Showing or hiding either image button recomputes the title's right padding, so the
 * title keeps a fixed offset when neither button takes up room. The drawerEnabled flag records the
 * last value given to setDrawerEnabled, which also swaps the menu button's icon; other code reads
 * the flag through isDrawerEnabled.
 */
package com.welvotra.dairyqueen.mydq.presenter;

import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.activities.ActionBarNavigationActivity;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.DpVisitor;
import com.dradelio.libdroid.tools.StringUtils;

//-------------------------------------------------------------------------------------------------
public class ActionBarPresenter extends Presenter {

	//---------------------------------------------------------------------------------------------
	// Constants.
	
	private static final float DEFAULT_BUTTON_WIDTH_DP = 32f;
	
	//---------------------------------------------------------------------------------------------
	// Ui.

	@UiField LinearLayout lytTitle;
	@UiField TextView txtTitle;
	@UiField TextView txtSubTitle;
	@UiField ImageButton btnMenu;
	@UiField ImageButton btnImageAction;
	@UiField ImageButton btnImageActionLeft;
	@UiField FrameLayout frmNotification;
	@UiField TextView txtMessageNumber;
	
	//---------------------------------------------------------------------------------------------
	// Members.

	private final ActionBarNavigationActivity activity;
	/**
	 * Starts true; only setDrawerEnabled changes it.
	 */
	private boolean drawerEnabled = true;

	//---------------------------------------------------------------------------------------------
	// Constructor.
	
	public ActionBarPresenter(ActionBarNavigationActivity activity) {
		super(activity, R.layout.presenter_actionbar);
		this.activity = activity;
		
		// Sets the title padding to match the button visibilities the layout starts with, before
		// any setter has run.
		updateTitlePadding();
	}
	
	//---------------------------------------------------------------------------------------------
	// Public.
	
	public void setImageButtonAction(
			int drawableResId,
			View.OnClickListener onClickListener
	) {
		// An id of zero or below hides the button and also drops its listener, so a hidden button
		// cannot fire a click that is no longer wanted.
		if (drawableResId > 0) {
			btnImageAction.setImageResource(drawableResId);
			btnImageAction.setOnClickListener(onClickListener);
			btnImageAction.setVisibility(View.VISIBLE);
		} else {
			btnImageAction.setOnClickListener(null);
			btnImageAction.setVisibility(View.GONE);
		}
		
		// The button's visibility may have just changed, so the title's right padding has to be
		// worked out again.
		updateTitlePadding();
	}
	
	/**
	 * Changes only the right padding. It is 32 dp only when both image buttons are GONE and 0
	 * otherwise, so a button that is INVISIBLE still counts as taking up room.
	 */
	private void updateTitlePadding() {
		if (btnImageAction.getVisibility() == View.GONE &&
			    btnImageActionLeft.getVisibility() == View.GONE) {
			// DpVisitor converts the 32 dp to pixels; the other three sides keep their current
			// values.
			lytTitle.setPadding(lytTitle.getPaddingLeft(), lytTitle.getPaddingTop(), 
				DpVisitor.toPixels(DEFAULT_BUTTON_WIDTH_DP), lytTitle.getPaddingBottom());
		} else {
			lytTitle.setPadding(lytTitle.getPaddingLeft(), lytTitle.getPaddingTop(), 
					0, lytTitle.getPaddingBottom());
		}		
	}
	
	public void setButtonActionLeft(int drawableResId, View.OnClickListener onClickListener) {
		if (drawableResId > 0) {
			btnImageActionLeft.setImageResource(drawableResId);
			btnImageActionLeft.setOnClickListener(onClickListener);
			btnImageActionLeft.setVisibility(View.VISIBLE);
		} else {
			btnImageActionLeft.setOnClickListener(null);
			btnImageActionLeft.setVisibility(View.GONE);
		}
		
		// Same padding step as for the right button, since either button can change whether the
		// title needs its offset.
		updateTitlePadding();
	}	

	public void setTitle(int resourceId) {
		// A zero or negative id goes through the String overload with an empty string, which hides
		// the title.
		if (resourceId > 0) {
			txtTitle.setVisibility(View.VISIBLE);
			txtTitle.setText(resourceId);
		} else {
			setTitle("");
		}
	}
	
	public void setTitle(String title) {
		// Empty text clears the title and sets it to GONE, so it takes no room in the layout.
		if (!StringUtils.isEmpty(title)) {
			txtTitle.setVisibility(View.VISIBLE);
			txtTitle.setText(title);
		} else {
			txtTitle.setText("");
			txtTitle.setVisibility(View.GONE);
		}
	}
	
	public void setTitle(CharSequence title) {
		// Null is checked before toString is called. Non-empty text is passed on as a
		// CharSequence, so any styling spans are kept.
		if (title != null && !StringUtils.isEmpty(title.toString())) {
			txtTitle.setVisibility(View.VISIBLE);
			txtTitle.setText(title);
		} else {
			setTitle("");
		}
	}
	
	/**
	 * Unlike setTitle(int), this clears and hides the subtitle directly rather than going through
	 * the String overload.
	 */
	public void setSubTitle(int resourceId) {
		if (resourceId > 0) {
			txtSubTitle.setVisibility(View.VISIBLE);
			txtSubTitle.setText(resourceId);
		} else {
			txtSubTitle.setText("");
			txtSubTitle.setVisibility(View.GONE);
		}
	}
	
	public void setSubTitle(String subTitle) {
		if (!StringUtils.isEmpty(subTitle)) {
			txtSubTitle.setVisibility(View.VISIBLE);
			txtSubTitle.setText(subTitle);
		} else {
			txtSubTitle.setText("");
			txtSubTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Installs this presenter's view as the support action bar's custom view. Passing true also
	 * asks the activity to rebuild its options menu.
	 */
	public void applyView(boolean invalidateOptionsMenu) {
		ActionBar actionBar = activity.getSupportActionBar();
		
		actionBar.setCustomView(getView());
		
		if (invalidateOptionsMenu) {
			activity.supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Short form that always rebuilds the options menu.
	 */
	public void applyView() {
		applyView(true);
	}

	public void setHomeButtonEnabled(boolean enable) {
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
	}
	
	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
	}
	
	/**
	 * The badge frame shows only for counts above zero, but the text is set in every case. For
	 * example, 0 is written into the label while the frame is hidden.
	 */
	public void setMessageNumber(int messageNumber) {
		if (messageNumber > 0) {
			frmNotification.setVisibility(View.VISIBLE);
		} else {
			frmNotification.setVisibility(View.GONE);
		}		
		
		txtMessageNumber.setText(Integer.toString(messageNumber));
	}
	
	public void setBackButtonVisible(boolean visible) {
		// Hiding uses INVISIBLE, so the button keeps its place and the title does not shift.
		// Showing always puts the back icon in place, whatever the drawer state.
		if (visible) {
			btnMenu.setImageResource(R.drawable.btn_action_bar_back);
			btnMenu.setVisibility(View.VISIBLE);
		} else {
			btnMenu.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setDrawerEnabled(boolean enable) {
		drawerEnabled = enable;
		
		// Only the icon changes here; the click action is whatever setTitleOnClickListener last
		// set.
		if (enable) {
			btnMenu.setImageResource(R.drawable.btn_action_bar_menu);
		} else {
			btnMenu.setImageResource(R.drawable.btn_action_bar_back);
		}
	}
	
	public boolean isDrawerEnabled() {
		return drawerEnabled;
	}
	
	/**
	 * One listener serves both the title area and the menu button, so a tap on either one runs the
	 * same action.
	 */
	public void setTitleOnClickListener(View.OnClickListener onClickListener) {
		lytTitle.setOnClickListener(onClickListener);
		btnMenu.setOnClickListener(onClickListener);
	}

}
//-------------------------------------------------------------------------------------------------
