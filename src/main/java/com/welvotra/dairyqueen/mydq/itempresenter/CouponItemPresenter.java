/*
 * Presents one Offer as a row built from list_offer_item. The constructor computes the expiration
 * text and the click listeners once, and initView fills the header, date, title, redeem button and
 * thumbnail each time a view is bound. The redeem button's label and enabled state come from
 * comparing the spoon balance given at construction with the reward's level. The thumbnail is
 * fetched asynchronously on first bind and kept in a field for later binds. Redeem taps and row
 * taps are passed to the Delegate; the selected flag is only stored for callers.
 */
package com.welvotra.dairyqueen.mydq.itempresenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.model.gateway.Offer;
import com.welvotra.dairyqueen.mydq.model.gateway.Reward;
import com.welvotra.dairyqueen.mydq.visitor.OfferVisitor;
import com.welvotra.dairyqueen.mydq.widget.DqTextView;
import com.welvotra.dairyqueen.mydq.widget.PlutoBoldTextView;
import com.dradelio.libdroid.network.AsyncImageLoader;
import com.dradelio.libdroid.presenter.ItemPresenter;
import com.dradelio.libdroid.tools.StringUtils;

public class CouponItemPresenter extends ItemPresenter {

	@SuppressWarnings("unused")
	private static final String TAG = CouponItemPresenter.class.getSimpleName();

	/**
	 * Callbacks for the two tap targets: the redeem button and the rest of the row.
	 */
	public static interface Delegate {

		public void onCouponRedeemClicked(CouponItemPresenter presenter);

		public void onSelected(CouponItemPresenter presenter);

	}

	private final Delegate delegate;
	private final Offer offer;
	private final String expDate;
	private final View.OnClickListener btnRedeemClickListener;
	private final View.OnClickListener contentClickListener;
	/**
	 * Fixed at construction, so showing a new balance needs a new presenter.
	 */
	private final int currentSpoonBalance;

	private boolean selected = false;

	private Bitmap bitmap;
	/**
	 * Created on the constructing thread, which must have a Looper; the image callback posts the
	 * bitmap assignment back to that thread.
	 */
	private final Handler handler = new Handler();

	public CouponItemPresenter(Context context, final Delegate delegate, Offer offer, int currentSpoonBalance) {
		super(context, R.layout.list_offer_item);
		this.delegate = delegate;
		this.offer = offer;

		// Formatted once here instead of on every bind.
		expDate = OfferVisitor.formatExpirationDate(OfferVisitor.getExpirationDate(offer));
		this.currentSpoonBalance = currentSpoonBalance;

		btnRedeemClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRedeemClicked();
			}
		};

		contentClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Row taps are ignored when no delegate was given.
				if (delegate != null) {
					delegate.onSelected(CouponItemPresenter.this);
				}
			}
		};
	}

	@Override
	protected void initView(View view) {
		TextView txtExpDate = (TextView) view.findViewWithTag("txtExpDate");
		ImageView imgCouponPic = (ImageView) view.findViewWithTag("imgCouponPic");
		PlutoBoldTextView btnRedeem = (PlutoBoldTextView) view.findViewWithTag("btnRedeem");
		TextView txtTitle = (TextView) view.findViewWithTag("txtTitle");
		DqTextView txtHeader = (DqTextView) view.findViewWithTag("txtHeader");

		/*
		 * Set the header
		 */
		txtHeader.setText(OfferVisitor.getHeader(offer));

		/*
		 * Set expiration date
		 */
		txtExpDate.setText(getString(R.string.coupon_expiration, expDate));

		/*
		 * Set title
		 */
		txtTitle.setText(OfferVisitor.getOfferTitle(offer));

		/*
		 * Show redeem button disabled if the reward level is not reached.
		 */
		if (offer.getReward() == null) {
			// For an offer without a reward only the label is set here.
			btnRedeem.setText(R.string.coupon_redeem);
		} else {
			Reward reward = offer.getReward();
			// Example with level 10: a balance of 9 leaves 1 and shows the one-spoon text; a
			// balance of 6 passes 4 into the multiple-spoons text; a balance of 10 or more, or a
			// null level, enables the claim button.
			if (reward.getLevel() != null && currentSpoonBalance < reward.getLevel()) {
				if ((reward.getLevel() - currentSpoonBalance) == 1) {
					btnRedeem.setEnabled(false);
					btnRedeem.setText(R.string.offer_oneSpoonToGo);
				} else {
					btnRedeem.setEnabled(false);
					btnRedeem.setText(getString(R.string.offer_multipleSpoonsToGo,
							reward.getLevel() - currentSpoonBalance));
				}
			} else {
				btnRedeem.setEnabled(true);
				btnRedeem.setText(R.string.offer_claimReward);
			}
		}

		/*
		 * Set offer image
		 */
		if (!StringUtils.isEmpty(offer.getThumbnailURL())) {
			// First bind shows a placeholder and starts the download; later binds reuse the stored
			// bitmap without downloading again.
			if (bitmap == null) {
				imgCouponPic.setImageResource(R.drawable.img_coupon_loading_small);
				com.welvotra.dairyqueen.mydq.tools.AsyncImageLoader.load(offer.getThumbnailURL(), imgCouponPic, new AsyncImageLoader.Visitor() {

					@Override
					public Bitmap visit(final Bitmap image) {
						// The assignment is posted so the bitmap field is written on the Handler's
						// thread, not on whatever thread calls visit.
						handler.post(new Runnable() {

							@Override
							public void run() {
								bitmap = image;
							}
						});

						// Returning the image unchanged lets the loader show it in imgCouponPic.
						return image;
					}

					@Override
					public void postVisit() {

					}
				});
			} else {
				com.welvotra.dairyqueen.mydq.tools.AsyncImageLoader.load("", imgCouponPic);
				imgCouponPic.setImageBitmap(bitmap);
			}

		} else {
			// Offers without a thumbnail URL keep the placeholder image.
			imgCouponPic.setImageResource(R.drawable.img_coupon_loading_small);
		}

		btnRedeem.setOnClickListener(btnRedeemClickListener);

		// The whole row becomes the selection target, alongside the button's own listener.
		view.setOnClickListener(contentClickListener);
	}

	private void onRedeemClicked() {
		delegate.onCouponRedeemClicked(this);
	}

	@Override
	public boolean isItemClickable() {
		// Taps go through the listeners set in initView instead.
		return false;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		// Only stored; initView does not read it.
		this.selected = selected;
	}

	public Offer getOffer() {
		return offer;
	}
}
