/*
 * Runs the sign-up flow as pages in an action-bar navigation activity, starting at
 * ParticipatingStoresPagePresenter. This class controls back navigation. canGoBackAtIndex returns
 * false for every index, and StayInformedPage ignores back entirely. Leaving from the first pages
 * either just closes the flow or, when started through registerOnly, opens the unsigned dashboard
 * first. Activity results can close the flow, and they are also forwarded to the Facebook SDK
 * session.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.controller.ActiveActivityController;
import com.welvotra.dairyqueen.mydq.controller.SessionStatusController;
import com.welvotra.dairyqueen.mydq.pagepresenter.registration.ParticipatingStoresPagePresenter;
import com.welvotra.dairyqueen.mydq.pagepresenter.registration.RegistrationFirstPartPagePresenter;
import com.welvotra.dairyqueen.mydq.pagepresenter.registration.StayInformedPage;
import com.welvotra.dairyqueen.mydq.presenter.ActionBarPresenter;
import com.welvotra.dairyqueen.mydq.trait.HasPageTitle;
import com.dradelio.libdroid.presenter.PagePresenter;

public class RegistrationActivity extends ActionBarNavigationActivity {
	@SuppressWarnings("unused")
	private static final String TAG = RegistrationActivity.class.getSimpleName();
	public static final String EXTRA_REGISTER_ONLY = "extra_register_only";
	/**
	 * Set from EXTRA_REGISTER_ONLY in onCreate; it decides where back from the first pages leads.
	 */
	private boolean registerOnly = false;

    /**
     * Reports that no page index allows going back.
     */
    @Override
	protected boolean canGoBackAtIndex(int index) {
		return false;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachController(new ActiveActivityController(this));
        attachController(new SessionStatusController(this));
		registerOnly = getIntent().getBooleanExtra(EXTRA_REGISTER_ONLY, false);
		addPage(new ParticipatingStoresPagePresenter(this));
	}
	
	@Override
	protected void onResume() {
		// The presenter is captured before super.onResume; only the stores page is told about the
		// resume.
		final PagePresenter currentPresenter = getCurrentPresenter();
		super.onResume();
		if( currentPresenter != null && currentPresenter instanceof ParticipatingStoresPagePresenter) {
			((ParticipatingStoresPagePresenter) currentPresenter).onResume();
		}
	}

	@Override
	public void onPageChanged(int newIndex, PagePresenter page) {
		ActionBarPresenter abPresenter = getActionBarPresenter();
		super.onPageChanged(newIndex, page);
        String title = "";

		if (page instanceof HasPageTitle) {
            title = ((HasPageTitle) page).getPageTitle();
		}
		// The back button is hidden only on StayInformedPage, which matches onBackPressed ignoring
		// back there.
		abPresenter.setBackButtonVisible(!(page instanceof StayInformedPage));
        abPresenter.setTitle(title);
		abPresenter.applyView();
	}


	@Override
	public void onBackPressed() {
		PagePresenter page = getCurrentPresenter();
		if (page instanceof StayInformedPage) {
			return;
		} else if (page instanceof RegistrationFirstPartPagePresenter || page instanceof ParticipatingStoresPagePresenter) {
			// Both branches finish with a slide-right transition; in registerOnly mode,
			// DashboardUnsignedActivity is opened first.
			if (registerOnly) {
				DashboardUnsignedActivity.show(this);
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			} else {
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		} else {
			super.onBackPressed();
		}
	}

	public static void registerOnly(Context context) {
		Intent intent = new Intent(context, RegistrationActivity.class);
		intent.putExtra(EXTRA_REGISTER_ONLY, true);
		context.startActivity(intent);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 12292 with extra_home_clicked set to true closes the flow; the Facebook
        // session still receives the result afterwards.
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
