/*
 * Shows an offer's banner picture together with a round badge icon picked from a reward level. The
 * constructor sizes the banner view, sets the badge, and then hands the offer to setOffer, which
 * starts an asynchronous high-priority load of the offer's big image. The imageLoaded flag lets
 * that load start at most once per presenter, so a later setOffer with a different offer leaves
 * the banner that was already requested in place.
 */
package com.welvotra.dairyqueen.mydq.presenter.rewards;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.model.gateway.Offer;
import com.welvotra.dairyqueen.mydq.tools.AsyncImageLoader;
import com.welvotra.dairyqueen.mydq.visitor.OfferVisitor;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;

public class OfferBannerPresenter extends Presenter {

	private final Integer rewardLevel;

	@UiField
	private ImageView imgCouponIcon;
	@UiField
	private ImageView imgCouponBanner;
	
	/**
	 * Set when the first image load is started and never cleared.
	 */
	private boolean imageLoaded = false;
	private Offer offer;

	public OfferBannerPresenter(Context context, Offer offer, Integer rewardLevel, int paddingInDp) {
		super(context, R.layout.offer_banner_presenter);
		
		this.rewardLevel = rewardLevel;

		// The banner is sized here, before setOffer can start any image load into it.
		OfferVisitor.setCouponImageSize(imgCouponBanner, paddingInDp);

		setCouponIcon();
		
		setOffer(offer);
	}
	
	public void setOffer(Offer offer) {
		this.offer = offer;
		refreshUi();
	}

	private void refreshUi() {

		// A null offer or an empty URL does nothing and leaves imageLoaded false, so a later
		// setOffer with a usable URL can still start the load.
		if (offer != null && !StringUtils.isEmpty(offer.getBigImageURL())) {
			if (!imageLoaded) {
				imageLoaded = true;
				AsyncImageLoader.loadHighPriority(offer.getBigImageURL(), imgCouponBanner);
			}
		}
	}
	
	private void setCouponIcon() {
		
		imgCouponIcon.setVisibility(View.VISIBLE);

		// A null level counts as 0. Only 5 and 10 get spoon badges: 5 gives the five-spoon icon,
		// 10 the ten-spoon icon, and any other value, such as 7 or 0, gets the generic coupon
		// icon.
		int level = rewardLevel != null ? rewardLevel : 0;
		switch (level) {
			case 5:
			case 10:
			    int resourceId = (level == 5) ? R.drawable.ic_circle_5spoons : R.drawable.ic_circle_10spoons;
			    imgCouponIcon.setImageResource(resourceId);
				break;
				
			default:
				imgCouponIcon.setImageResource(R.drawable.ic_circle_coupon);
		}
	}
}
