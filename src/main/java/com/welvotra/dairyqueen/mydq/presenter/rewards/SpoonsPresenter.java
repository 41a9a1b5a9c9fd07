/*
 * Draws one half of the spoon meter: a row of five spoon icons, where a count below five lights
 * that many icons red and leaves the rest gray. At five or more, the row is hidden and a single
 * image spins endlessly instead. isLeft chooses left- or right-facing drawables, and only the
 * right-side instance shows the spacer. Every setSpoons call redraws from the given count; the
 * presenter starts at zero.
 */
package com.welvotra.dairyqueen.mydq.presenter.rewards;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;

public class SpoonsPresenter extends PagePresenter {
	private static final String TAG = SpoonsPresenter.class.getSimpleName();

	// //////////////////////////////////////////////////////////////////////
	// UI references
	// //////////////////////////////////////////////////////////////////////

	@UiField
	private ImageView img5Spoons;
	@UiField
	private ImageView imgSpoon1;
	@UiField
	private ImageView imgSpoon2;
	@UiField
	private ImageView imgSpoon3;
	@UiField
	private ImageView imgSpoon4;
	@UiField
	private ImageView imgSpoon5;
	@UiField
	private LinearLayout lytContainer;
	@UiField
	private View viwSpacer;

	// //////////////////////////////////////////////////////////////////////
	// UI variables
	// //////////////////////////////////////////////////////////////////////

	private final ImageView[] spoonsArray;
	private int spoonsTotal;
	private final boolean isLeft;

	public SpoonsPresenter(Context context, boolean isLeft) {
		super(context, R.layout.page_header_spoons_star);

		// create the spoons array
		spoonsArray = new ImageView[] { imgSpoon1, imgSpoon2, imgSpoon3, imgSpoon4, imgSpoon5 };

		// left or right-side spoons entity?
		this.isLeft = isLeft;

		// right side shows the spacer
		if (!isLeft) {
			// The left side never touches the spacer, so it keeps whatever visibility the layout
			// gives it.
			viwSpacer.setVisibility(View.VISIBLE);
		}

		// setup the default view state
		setupSpoons(0);
	}

	private void setupSpoons(int spoons) {
		// Worked example: 7 hides the row and spins the single image. 3 lights the first three
		// spoons and leaves two gray.
		if (spoons >= 5) {
			hideSpoons();
			img5Spoons.setVisibility(View.VISIBLE);
			// The rotation is started anew on each call with a count of five or more.
			startAnimation(img5Spoons);
		} else {
			img5Spoons.setVisibility(View.GONE);
			// The row is made visible again because an earlier call with five or more may have
			// hidden it.
			lytContainer.setVisibility(View.VISIBLE);

			// light up the spoons we need, leave dim ones not used
			fillSpoons(spoons);
		}
	}

	/**
	 * Returns the gray drawable facing this panel's side.
	 */
	public int getOffImageResource() {
		return isLeft ? R.drawable.ic_spoon_gray_left : R.drawable.ic_spoon_gray_right;
	}

	public int getOnImageResource() {
		return isLeft ? R.drawable.ic_spoon_red_left : R.drawable.ic_spoon_red_right;
	}

	// //////////////////////////////////////////////////////////////////////
	// Private methods
	// //////////////////////////////////////////////////////////////////////

	private void fillSpoons(int totalSpoons) {

		// Array order sets the fill order, so imgSpoon1 lights first. Counts of zero or below
		// light none.
		for (int i = 0; i < spoonsArray.length; i++) {
			if (i < totalSpoons) {
				spoonsArray[i].setImageResource(getOnImageResource());
			} else {
				spoonsArray[i].setImageResource(getOffImageResource());
			}
		}
	}

	private void hideSpoons() {

		lytContainer.setVisibility(View.GONE);
	}

	private void startAnimation(ImageView img) {

		Animation anim = getAnimation();

		img.startAnimation(anim);
	}

	private Animation getAnimation() {

		// The pivot at 0.5/0.5 relative to the view makes it rotate about its own centre. Each
		// full turn takes 1200 ms at constant speed and repeats without end.
		RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(1200);

		return anim;
	}

	/**
	 * Callers may pass any integer. Negative values show all spoons gray, and values of five or
	 * more switch to the spinning image.
	 */
	public void setSpoons(int spoonCount) {
		spoonsTotal = spoonCount;
		setupSpoons(spoonsTotal);
	}
}
