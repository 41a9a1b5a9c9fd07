/*
 * Shows the signed-in user's profile page, and closes at once when UserSettings has no user. The
 * action bar title is set for the profile page, and every activity result is passed on to the
 * active Facebook SDK Session, if there is one.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.controller.ActiveActivityController;
import com.welvotra.dairyqueen.mydq.controller.SessionStatusController;
import com.welvotra.dairyqueen.mydq.pagepresenter.profile.MyProfilePagePresenter;
import com.welvotra.dairyqueen.mydq.presenter.ActionBarPresenter;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.presenter.PagePresenter;

public class ProfileActivity extends DrawerNavigationActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachController(new ActiveActivityController(this));
        attachController(new SessionStatusController(this));
        // Without a user there is no page to show, so finish() ends the activity right after
        // creation.
        if (UserSettings.getUser() != null) {
        	addPage(new MyProfilePagePresenter(this));
        } else {
        	finish();
        }
	}

	public static void show(Context context) {
		Intent intent = new Intent(context, ProfileActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onPageChanged(int newIndex, PagePresenter page) {
		ActionBarPresenter abPresenter = getActionBarPresenter();
		super.onPageChanged(newIndex, page);
		// Other pages leave the previous title in place; applyView runs either way.
		if (page instanceof MyProfilePagePresenter) {
			abPresenter.setTitle(R.string.profile_myProfile);
		}
		abPresenter.applyView();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The null check is needed because no session may be open; when one is, it receives
        // results for every request code.
        if (Session.getActiveSession() != null) {
        	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }
}
