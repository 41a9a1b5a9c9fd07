/*
 * Fills the title, optional header and optional expiration line of an offer card. Both setOffer
 * and setHideExpirationDate store their value and then rerun refreshUi, so they can be called in
 * any order and the views always reflect the latest pair. A null offer makes refreshUi return
 * without touching the views, so they keep whatever they showed before.
 */
package com.welvotra.dairyqueen.mydq.presenter.rewards;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.model.gateway.Offer;
import com.welvotra.dairyqueen.mydq.visitor.OfferVisitor;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.Date;

public class OfferInfoPresenter extends Presenter {
	
	private Offer offer;
	/**
	 * Defaults to false, so the expiration line appears whenever the offer has an expiration date.
	 */
	private boolean hideExpirationDate = false;

	@UiField
	private TextView txtCouponTitle;
	@UiField
	private TextView txtCouponHeader;
	@UiField
	private TextView txtCouponExpiration;

	public OfferInfoPresenter(Context context, Offer offer) {
		super(context, R.layout.offer_info_presenter);
		
		setOffer(offer);
	}
	
	private void refreshUi() {
		if (offer != null) {
			Date expirationDate = OfferVisitor.getExpirationDate(offer);
			String header = OfferVisitor.getHeader(offer);

			// The explicit null check runs before StringUtils.isEmpty, and either case collapses
			// the header with GONE so it takes no space.
			if (header == null || StringUtils.isEmpty(header)) {
				txtCouponHeader.setVisibility(View.GONE);
			}
			else {
				txtCouponHeader.setText(header);
				txtCouponHeader.setVisibility(View.VISIBLE);
			}
			
			// The line is hidden when the caller asked for it or when no date is known. Otherwise
			// the formatted date is inserted into the rewards_expires string resource.
			if (hideExpirationDate || expirationDate == null) {
				txtCouponExpiration.setVisibility(View.GONE);
			}
			else {
				txtCouponExpiration.setText(getString(R.string.rewards_expires, OfferVisitor.formatExpirationDate(expirationDate)));
				txtCouponExpiration.setVisibility(View.VISIBLE);
			}
			
			// The title is written on every refresh, whatever the header and expiration outcome.
			txtCouponTitle.setText(OfferVisitor.getOfferTitle(offer));
		}
	}

	public void setOffer(Offer offer) {
		this.offer = offer;
		refreshUi();
	}

	public void setHideExpirationDate(boolean hideExpirationDate) {
		this.hideExpirationDate = hideExpirationDate;
		
		refreshUi();
	}
}
