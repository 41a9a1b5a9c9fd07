/*
 * Hosts the rewards home page in the drawer-navigation shell and sets the action bar title for
 * each page. An activity result closes the activity when it has request code 12292 with
 * extra_home_clicked set. Every result is then forwarded to the active Facebook SDK session.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.controller.ActiveActivityController;
import com.welvotra.dairyqueen.mydq.controller.SessionStatusController;
import com.welvotra.dairyqueen.mydq.pagepresenter.rewards.RewardsHomePagePresenter;
import com.welvotra.dairyqueen.mydq.presenter.ActionBarPresenter;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.dradelio.libdroid.presenter.PagePresenter;

public class RewardsActivity extends DrawerNavigationActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachController(new ActiveActivityController(this));
        attachController(new SessionStatusController(this));
		addPage(new RewardsHomePagePresenter(this));
	}

	public static void show(Context context) {
		Intent intent = new Intent(context, RewardsActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onPageChanged(int newIndex, PagePresenter page) {
		ActionBarPresenter abPresenter = getActionBarPresenter();
		super.onPageChanged(newIndex, page);
		
		// Pages without their own title fall back to the rewards title, so the bar is never left
		// with a stale title.
		if (page instanceof HasPageTitle) {
			abPresenter.setTitle(((HasPageTitle) page).getPageTitle());
		} else {
			abPresenter.setTitle(R.string.rewards_rewards);
		}
			
		abPresenter.applyView();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // finish() does not end this method, so the session below still receives the result even
        // when the activity is closing.
        if (requestCode == 12292){
            if (data != null && data.getBooleanExtra("extra_home_clicked", false)){
                finish();
            }
        }
        if (Session.getActiveSession() != null) {
        	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }
}
