/*
 * Launch screen that decides where the user goes first. onCreate sends a user with no saved login
 * who has not yet seen the welcome tour to that tour. Otherwise it shows a spinning splash and
 * either starts auto-login for a saved login or schedules the standard login after SPLASH_TIME.
 * onActivityResult then routes tour, auto-login and registration results to the dashboard,
 * registration or login. The Handler carries the posted and delayed runnables, and onDestroy
 * clears it.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.ServicesHolder;
import com.welvotra.dairyqueen.mydq.monitor.StoreMonitor;
import com.welvotra.dairyqueen.mydq.tools.StatusBarTools;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.tools.StringUtils;

public class MainActivity extends Activity {
	private static final int AUTO_LOGIN_REQUEST_CODE = 45484741;
	private static final int REGISTRATION_REQUEST_CODE = AUTO_LOGIN_REQUEST_CODE + 1;

	private static final int SPLASH_TIME = 2000;
	/**
	 * 2000 * 3 / 5 = 1200 ms per full turn of the splash spinner.
	 */
	private static final int ROTATION_DURATION = SPLASH_TIME * 3 / 5;

	private static final int OLD_PASSWORD_LENGTH = 4;

	private final Handler handler = new Handler();

	private final Runnable standardLogin = new Runnable() {
		@Override
		public void run() {
			startStandardLogin();
		}
	};

	private final Runnable showWelcomeTour = new Runnable() {
		@Override
		public void run() {
			Intent i = new Intent(MainActivity.this, WelcomeTourActivity.class);
			startActivityForResult(i, WelcomeTourActivity.REQUEST_TOUR);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StatusBarTools.setStatusBarColorId(this, R.color.actionbar_bg);

		// When this is not the task's root the activity just finishes, skipping both the routing
		// and the store monitor.
		if (!isTaskRoot()) {
			finish();
		} else {
			if (needToShowWelcomeTour()) {
				handler.post(showWelcomeTour);
			} else {
				setContentView(R.layout.page_splash);
				startAnimation();
				// A saved password whose length equals OLD_PASSWORD_LENGTH (4) skips auto-login
				// and waits for the delayed standard login; a null password counts as length 0.
				if (hasSavedLogin() && StringUtils.emptyIfNull(UserSettings.getPassword()).length() != OLD_PASSWORD_LENGTH) {
					startActivityForResult(new Intent(this, AutoLoginActivity.class), AUTO_LOGIN_REQUEST_CODE);
				} else {
					handler.postDelayed(standardLogin, SPLASH_TIME);
				}
			}
			
			StoreMonitor storeMonitor = ServicesHolder.getStoreMonitor(); 
			if (storeMonitor != null) {
				storeMonitor.run();
			}
		}
	}

	private void startAnimation() {
		Animation animation = getAnimation();

		View content = findViewById(android.R.id.content);
		// The spinner is found by its tag inside the splash layout that was set just before this
		// call.
		ImageView imgProgress = (ImageView) content.findViewWithTag("imgProgress");

		imgProgress.startAnimation(animation);
	}

	private Animation getAnimation() {
		RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(ROTATION_DURATION);

		return rotateAnimation;
	}

	private boolean hasSavedLogin() {
		return AppSettings.getSavePin()
				&& !StringUtils.isEmpty(UserSettings.getLogin()) /* must have non blank login */
				&& !StringUtils.isEmpty(UserSettings.getPassword()); /* must have non blank password */
	}

	private boolean needToShowWelcomeTour() {
		return StringUtils.isEmpty(UserSettings.getLogin()) /* no saved login */
				&& !AppSettings.getWelcomeTourDisplayed(); /* not yet shown */
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == AUTO_LOGIN_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				DashboardActivity.show(this);
				finish();
			} else if (resultCode == RESULT_CANCELED) {
				handler.post(standardLogin);
			}
		} else if (requestCode == REGISTRATION_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				DashboardActivity.show(this);
				finish();
			} else {
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				startStandardLogin();
			}
		} else if (requestCode == WelcomeTourActivity.REQUEST_TOUR) {
			switch (resultCode) {
			case WelcomeTourActivity.RESULT_REGISTER_REQUESTED:
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				startRegistration();
				break;
			// Every tour result other than a registration request goes to the standard login.
			default:
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				startStandardLogin();
				break;
			}
		}
	}

	private void startStandardLogin() {
		Intent i = new Intent(MainActivity.this, LoginActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	
	/**
	 * Unlike startStandardLogin this does not finish, because the registration result must come
	 * back to onActivityResult here.
	 */
	private void startRegistration() {
		Intent i = new Intent(MainActivity.this, RegistrationActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, REGISTRATION_REQUEST_CODE);
	}

	@Override
	protected void onDestroy() {
		// Drops the delayed standardLogin so it cannot start the login screen after this activity
		// is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
