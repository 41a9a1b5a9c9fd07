/*
 * Shows one reward row: a thumbnail, a header, a title and either a redeem button or a "spoons to
 * go" count. The constructor takes the Reward from the offer and fills every view.
 * setCurrentSpoonBalance later redraws only the redeem/spoons-to-go area. Taps on the redeem
 * button and on the whole row are routed through onClick to the Delegate, which receives the
 * offer.
 */
package com.welvotra.dairyqueen.mydq.presenter.rewards;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.model.gateway.Offer;
import com.welvotra.dairyqueen.mydq.model.gateway.Reward;
import com.welvotra.dairyqueen.mydq.tools.AsyncImageLoader;
import com.welvotra.dairyqueen.mydq.visitor.OfferVisitor;
import com.welvotra.dairyqueen.mydq.widget.DqTextView;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;

public class RewardPresenter extends Presenter implements View.OnClickListener {

	public interface Delegate {

		public void onRedeemClicked(Offer offer);
		
		public void onSelected(Offer offer);
	}

	private final Delegate delegate;
	private final Offer offer;
	private final Reward reward;

	private int currentSpoonBalance;

	@UiField
	private LinearLayout lytParent;
	@UiField
	private TextView txtTitle;
	@UiField
	private DqTextView txtNumber;
	@UiField
	private ImageView imgCoupon;
	@UiField
	private LinearLayout lytSpoonsToGo;
	@UiField
	private TextView btnRedeem;
	@UiField
	private DqTextView txtSpoonsToGo;
	@UiField
	private TextView txtHeader;

	public RewardPresenter(Context context, Offer offer, int currentSpoonBalance, Delegate delegate) {
		super(context, R.layout.presenter_reward);

		this.offer = offer;
		// The offer must not be null. The reward must also be non-null, because setupButtonUI
		// dereferences it to read the level.
		this.reward = offer.getReward();
		this.delegate = delegate;

		this.currentSpoonBalance = currentSpoonBalance;

		setRewardPicture();

		// Both the button and the row container report to this presenter, and onClick tells them
		// apart by identity.
		btnRedeem.setOnClickListener(this);
		lytParent.setOnClickListener(this);

		setupUi();
	}

	private void setupUi() {

		setRewardPicture();

		setupButtonUI();

		txtHeader.setText(OfferVisitor.getHeader(offer));

		txtTitle.setText(StringUtils.emptyIfNull(OfferVisitor.getOfferTitle(offer)));

	}

	private void setupButtonUI() {

		// A null level counts as 0, so any balance of 0 or more makes the reward redeemable.
		int rewardLevel = (reward.getLevel() == null) ? 0 : reward.getLevel();
		// Worked example: a level of 10 and a balance of 7 give 3, so the row shows "3" with the
		// plural string. A level of 5 and a balance of 8 give -3, so the row shows the redeem
		// button.
		int spoonsToGo = rewardLevel - currentSpoonBalance;

		// The button is enabled as well as shown, and disabled as well as hidden, so the two
		// states never mix.
		if (spoonsToGo <= 0) {

			btnRedeem.setEnabled(true);
			btnRedeem.setVisibility(View.VISIBLE);
			lytSpoonsToGo.setVisibility(View.GONE);

		} else {

			lytSpoonsToGo.setVisibility(View.VISIBLE);
			btnRedeem.setVisibility(View.GONE);
			btnRedeem.setEnabled(false);

			txtNumber.setText(Integer.toString(spoonsToGo));
			// The singular string is used only when exactly one spoon is missing.
			if (spoonsToGo == 1) {
				txtSpoonsToGo.setText(R.string.rewards_spoonToGo2);
			} else {
				txtSpoonsToGo.setText(R.string.rewards_spoonsToGo2);
			}
		}
	}

	@Override
	public void onClick(View v) {

		// Views other than the two registered ones are ignored.
		if (v == btnRedeem) {

			onRedeemClicked();
			
		} else if (v == lytParent) {

			onSelected();
		}

	}

	public Reward getReward() {
		return reward;
	}

	// /////////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	// /////////////////////////////////////////////////////////////////////////

	private void setRewardPicture() {

		// The loading placeholder is shown first and stays in place if the thumbnail URL is empty.
		imgCoupon.setImageResource(R.drawable.img_coupon_loading_small);

		if (!StringUtils.isEmpty(offer.getThumbnailURL())) {
			AsyncImageLoader.load(offer.getThumbnailURL(), imgCoupon);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// EVENTS
	// /////////////////////////////////////////////////////////////////////////

	private void onRedeemClicked() {
		// With no delegate the tap is ignored. The same applies to onSelected.
		if (delegate != null) {
			delegate.onRedeemClicked(offer);
		}
	}
	
	private void onSelected() {
		if (delegate != null) {
			delegate.onSelected(offer);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// ACCESSORS
	// /////////////////////////////////////////////////////////////////////////

	public void setCurrentSpoonBalance(int currentSpoonBalance) {
		// Only the button area is recomputed; the picture, header and title keep their current
		// content.
		this.currentSpoonBalance = currentSpoonBalance;
		setupButtonUI();
	}
}
