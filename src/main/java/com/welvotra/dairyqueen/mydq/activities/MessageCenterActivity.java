/*
 * Shows the message list page in the drawer navigation shell, optionally opening it on the
 * favorite store coupons tab. It ties the page and an event bus registration to the activity's
 * resume and pause.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.controller.ActiveActivityController;
import com.welvotra.dairyqueen.mydq.controller.SessionStatusController;
import com.welvotra.dairyqueen.mydq.pagepresenter.messagecenter.MessageCenterListPresenter;
import com.welvotra.dairyqueen.mydq.presenter.ActionBarPresenter;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.presenter.PagePresenter;

public class MessageCenterActivity extends DrawerNavigationActivity {

	private static final String EXTRA_SHOW_FAVORITE_STORE_MESSAGES = "extra_show_favorite_store_messages";
	
	/**
	 * Held from onCreate so the resume and pause callbacks can be forwarded to the list page.
	 */
	private MessageCenterListPresenter page;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// controllers
		attachController(new ActiveActivityController(this));
		attachController(new SessionStatusController(this));

		// first page
		page = addPage(new MessageCenterListPresenter(this));
		
		// Set only by showFavoriteStoreMessages; the tab switch happens after addPage so the page
		// exists first.
		if (getIntent().getBooleanExtra(EXTRA_SHOW_FAVORITE_STORE_MESSAGES, false)) {
			page.onFavStoreCouponsTabClicked();
		}
	}

	public static void show(Context c) {
		c.startActivity(new Intent(c, MessageCenterActivity.class));
	}

	public static void showFavoriteStoreMessages(Context c) {
		Intent i = new Intent(c, MessageCenterActivity.class);
		i.putExtra(EXTRA_SHOW_FAVORITE_STORE_MESSAGES, true);
		c.startActivity(i);
	}
	
	@Override
	public void onPageChanged(int index, PagePresenter presenter) {
		ActionBarPresenter actionBarPresenter = getActionBarPresenter();
		super.onPageChanged(index, presenter);
		
		actionBarPresenter.setTitle(R.string.messageCenter_title);

		actionBarPresenter.applyView();
	}
	
	@Override
	protected void onResume() {
		if (page != null) {
			page.onActivityResumed();
		}
		
		// Registered on every resume and removed in onPause, so list-change events are handled
		// only while the screen is in front.
		EventBus.registerEventHandler("event_message_list_changed", this);
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// The page is told of the pause before the activity unregisters from the bus and before
		// super runs.
		if (page != null) {
			page.onActivityPaused();
		}
		
		EventBus.unregisterEventHandler(this);
		
		super.onPause();
	}
}
