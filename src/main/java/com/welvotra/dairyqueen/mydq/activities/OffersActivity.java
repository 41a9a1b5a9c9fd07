/*
 * Shows either a list of offers or the details of one offer inside the drawer-navigation shell,
 * depending on the launching intent. The static launchers build that intent. show and
 * showFavOffers set a flag that picks the full list or the favourite list. showOfferDetails
 * marshals an Offer to a string under OFFER, and onCreate unmarshals it with the same marshaller
 * class. onPageChanged keeps the action bar title matched to the visible page.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welvotra.dairyqueen.mydq.controller.ActiveActivityController;
import com.welvotra.dairyqueen.mydq.controller.SessionStatusController;
import com.welvotra.dairyqueen.mydq.model.gateway.Offer;
import com.welvotra.dairyqueen.mydq.pagepresenter.offer.OffersPagePresenter;
import com.welvotra.dairyqueen.mydq.pagepresenter.rewards.RewardDetailsPagePresenter;
import com.welvotra.dairyqueen.mydq.presenter.ActionBarPresenter;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.welvotra.dairyqueen.mydq.user.UserSettingsMarshaller;
import com.dradelio.libdroid.presenter.PagePresenter;

public class OffersActivity extends DrawerNavigationActivity {
	/**
	 * Intent extra key for the marshalled Offer string; when it is present, onCreate opens the
	 * detail page instead of a list.
	 */
	public static final String OFFER = "OFFER";
	private static final String SHOW_FAV_OFFERS = "show_fav_offers";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachController(new ActiveActivityController(this));
        attachController(new SessionStatusController(this));
		Intent intent = getIntent();
		// The OFFER check comes first, so showOfferDetails lands on the detail page even though it
		// also puts SHOW_FAV_OFFERS as false.
		if (intent.hasExtra(OFFER)) {
			String offerData = intent.getStringExtra(OFFER);
			UserSettingsMarshaller marshaller = new UserSettingsMarshaller();
			Offer offer = marshaller.unmarshall(offerData, Offer.class);
			addPage(new RewardDetailsPagePresenter(this, offer));
		} else {
			// When the flag is missing, it defaults to false, which gives the full list.
			addPage(new OffersPagePresenter(this, intent.getBooleanExtra(SHOW_FAV_OFFERS, false)));
		}
	}

	public static void show(Context context) {
		Intent intent = new Intent(context, OffersActivity.class);
		intent.putExtra(SHOW_FAV_OFFERS, false);
		context.startActivity(intent);
	}

	public static void showFavOffers(Context context) {
		Intent intent = new Intent(context, OffersActivity.class);
		intent.putExtra(SHOW_FAV_OFFERS, true);
		context.startActivity(intent);
	}
	
	public static void showOfferDetails(Context context, Offer offer) {
		UserSettingsMarshaller marshaller = new UserSettingsMarshaller();
		String offerData = marshaller.marshall(offer);
		Intent intent = new Intent(context, OffersActivity.class);
		intent.putExtra(SHOW_FAV_OFFERS, false);
		intent.putExtra(OFFER, offerData);
		context.startActivity(intent);
	}

	@Override
	public void onPageChanged(int newIndex, PagePresenter page) {
		ActionBarPresenter abPresenter = getActionBarPresenter();
		super.onPageChanged(newIndex, page);
        // Pages without HasPageTitle get an empty title, which clears the previous page's title
        // instead of keeping it.
        String title = "";
        
		if (page instanceof HasPageTitle) {
            title = ((HasPageTitle) page).getPageTitle();
		}
        abPresenter.setTitle(title);
		abPresenter.applyView();
	}
	
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 12292 that carries extra_home_clicked set to true closes this
        // activity too; any other result goes only to the superclass.
        if (requestCode == 12292){
            if (data != null && data.getBooleanExtra("extra_home_clicked", false)){
                finish();
            }	
        }
    }
}
