/*
 * Hosts the login page in a window that is not fullscreen, with the soft keyboard hidden at first
 * and the layout resized around it. On the login page, back needs two presses within four seconds
 * to exit the app; on any other page it navigates back normally.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.welvotra.dairyqueen.mydq.DqCustomerApplication;
import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.controller.ActiveActivityController;
import com.welvotra.dairyqueen.mydq.pagepresenter.login.LoginPagePresenter;
import com.welvotra.dairyqueen.mydq.tools.StatusBarTools;
import com.dradelio.libdroid.activity.NavigationActivity;

public class LoginActivity extends NavigationActivity {
	
	@SuppressWarnings("unused")
	private static final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Static, so the pending toast and the last press time outlive a single instance of this
	 * activity.
	 */
	private static Toast toast = null;
	private static long lastBackPressTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		attachController(new ActiveActivityController(this));
		
		setContentView(R.layout.page_container);
		StatusBarTools.setStatusBarColorId(this, R.color.actionbar_bg);
		addPage(new LoginPagePresenter(this, false));
	}
	
    @Override
    public void onBackPressed() {
        // back on the login page asks for confirmation before exiting the application
    	if (getCurrentPresenter() instanceof LoginPagePresenter) {
    		confirmExit(this);
    	} else {
    		super.onBackPressed();
    	}
    }
    
	public static void show(Context c) {
		c.startActivity(new Intent(c, LoginActivity.class));
	}
	
	private void confirmExit(Activity activity) {
		// A press more than 4000 ms after the last recorded one shows the warning and restarts the
		// window; for example, with a first press at 10000 ms a second press at 12500 ms is inside
		// the window and exits, while one at 15000 ms only shows the toast again.
		if (lastBackPressTime < System.currentTimeMillis() - 4000) {
			toast = Toast.makeText(activity, activity.getString(R.string.text_backConfirmationExit), Toast.LENGTH_LONG);
			toast.show();
			lastBackPressTime = System.currentTimeMillis();
		} else {
			if (toast != null) {
				toast.cancel();
				toast = null;
			}
			DqCustomerApplication.exit();
		}
	}
}
