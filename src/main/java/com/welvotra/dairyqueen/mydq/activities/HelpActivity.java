/*
 * Hosts the help section: onCreate picks either the help home page or, when a non-empty FAQ link
 * extra is present, an FAQ page for that link, and onPageChanged sets the action bar title and the
 * drawer for whichever page is shown. Callers enter through show, which passes no extras and so
 * lands on the help home page, or through showRewardsFaq, which starts the screen for a result on
 * the rewards FAQ. Back presses on an FAQ page are first offered to that page, and a flagged
 * result from the terms screen closes this screen too.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.controller.ActiveActivityController;
import com.welvotra.dairyqueen.mydq.controller.SessionStatusController;
import com.welvotra.dairyqueen.mydq.pagepresenter.help.HelpHomePagePresenter;
import com.welvotra.dairyqueen.mydq.pagepresenter.help.faq.FaqHomePagePresenter;
import com.welvotra.dairyqueen.mydq.presenter.ActionBarPresenter;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.tools.StringUtils;

public class HelpActivity extends DrawerNavigationActivity {
	
	/**
	 * Request code used by showRewardsFaq, so the caller's onActivityResult can tell this screen's
	 * result apart from others.
	 */
	public static final int REQUEST_HELP_ACTIVITY 		= 0x00003004;
	
	private static final String EXTRA_FAQ_LINK 			= "extra_link";
	private static final String EXTRA_CAN_GO_HOME 		= "extra_can_go_home";
	
	private boolean canGoHome = false;
	/**
	 * Read by onPageChanged; onCreate clears it only when an FAQ link was passed, so a help home
	 * start keeps the drawer.
	 */
	private boolean drawerEnabled = true; 
	
	private static final String REWARDS_FAQ_ANCHOR = "#Rewards";
	
	/** the FAQ URL plus the rewards anchor */
	private static final String REWARDS_FAQ_LINK = "http://help.example/app/FAQ/" + REWARDS_FAQ_ANCHOR; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		attachController(new ActiveActivityController(this));
		attachController(new SessionStatusController(this));
		
		canGoHome = getIntent().getBooleanExtra(EXTRA_CAN_GO_HOME, true);

		if (!StringUtils.isEmpty(getIntent().getStringExtra(EXTRA_FAQ_LINK))) {
			drawerEnabled = false; // we'll disable the drawer only if we show a FAQ
			addPage(new FaqHomePagePresenter(this, getIntent().getStringExtra(EXTRA_FAQ_LINK)));
		} else {
			addPage(new HelpHomePagePresenter(this));
		}
	}
	
	public static void show(Context c) {
		c.startActivity(new Intent(c, HelpActivity.class));
	}
	
	public static void showRewardsFaq(Activity activity, boolean canGoHome) {
		Intent i = new Intent(activity, HelpActivity.class);
		i.putExtra(EXTRA_CAN_GO_HOME, canGoHome);
		i.putExtra(EXTRA_FAQ_LINK, REWARDS_FAQ_LINK);
		activity.startActivityForResult(i, REQUEST_HELP_ACTIVITY);
	}
	
	@Override
	public void onPageChanged(int index, PagePresenter presenter) {
		ActionBarPresenter actionBarPresenter = getActionBarPresenter();
		// Stays empty for any page that is neither the help home nor an FAQ page, so such a page
		// gets a blank title.
		String titleText = "";
		super.onPageChanged(index, presenter);
		
		setDrawerEnabled(drawerEnabled); // we first set the drawer to what it is in our current state
		
		if(presenter instanceof HelpHomePagePresenter) {
			titleText = AppContextHolder.getAppContext().getResources().getString(R.string.help_title);
		} else if (presenter instanceof FaqHomePagePresenter) {
			titleText = AppContextHolder.getAppContext().getResources().getString(R.string.help_faqs);
			// An FAQ page always turns the drawer off, even when drawerEnabled is still true from
			// a help home start.
			setDrawerEnabled(false);
		}
		actionBarPresenter.setTitle(titleText);
		actionBarPresenter.applyView();
	}

    @Override
    public void onBackPressed() {
        boolean close = true;
        if (getCurrentPresenter() != null && getCurrentPresenter() instanceof FaqHomePagePresenter) {
            // The FAQ page reports whether back should leave the screen; when it returns false the
            // press is consumed and the activity stays open.
            close = ((FaqHomePagePresenter)getCurrentPresenter()).goBackShouldClose();
        }
        if(close){
        	super.onBackPressed();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Only a result from the terms screen that carries extra_home_clicked=true also closes this
    	// screen; a null data intent is ignored.
    	if (requestCode == TermsActivity.REQUEST_TERMS_ACTIVITY && data != null && data.getBooleanExtra("extra_home_clicked", false)) {
            finish();
    	}
    }
}
