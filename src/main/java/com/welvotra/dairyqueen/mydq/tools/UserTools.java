package com.welvotra.dairyqueen.mydq.tools;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.activities.VerifyPasswordActivity;
import com.welvotra.dairyqueen.mydq.activities.LoginActivity;
import com.welvotra.dairyqueen.mydq.model.gateway.User;
import com.welvotra.dairyqueen.mydq.serverfacade.MessagingPlatformFacadeV2;
import com.welvotra.dairyqueen.mydq.serverfacade.UserFacade;
import com.welvotra.dairyqueen.mydq.trait.HasOnLogoutHandler;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.dradelio.libdroid.event.Event;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.tools.StringUtils;

public class UserTools
{
	private static final String TAG = UserTools.class.getSimpleName();

// ========================== Public methods =====================================
	
	public static void onPasswordReset(Activity activity)
	{
		// When started for a result, the activity returns 5428 to its caller instead of logging
		// out.
		if (activity != null && activity.getCallingActivity() != null)
		{
			// result code for "user reset password"
			activity.setResult(5428);
			activity.finish();
		}
		else
		{
			logout(activity);
		}
	}
	
	public static void onAccountLocked(Activity activity)
	{
		if (activity != null && activity.getCallingActivity() != null)
		{
			activity.setResult(VerifyPasswordActivity.RESULT_ACCOUNT_LOCKED);
			activity.finish();
		}
		else
		{
			logout(activity);
		}
	}

	public static void logout(final Activity activity, Integer resultCode)
	{
		logout(activity, null, resultCode);
	}

	public static void logout(Activity activity)
	{
		logout(activity, null, null);
	}

	public static void logout(Activity activity, DrawerLayout layout)
	{
		logout(activity, layout, null);
	}

	/**
	 * Login, token and the first-time flags are read before UserSettings.clear() runs and written
	 * back afterwards, so they survive logout.
	 */
	public static void logout(final Activity activity, final DrawerLayout layout, final Integer resultCode)
	{
		// save login
		final String login = UserSettings.getLogin();

		// save token to put it back to cache
		final String token = UserSettings.getToken();

		final boolean isFirstTimeLogin = UserSettings.getFirstTimeLogin();
		final boolean firstTimeShowDashboard = UserSettings.getFirstTimeShowDashboard();

		final User user = UserSettings.getUser();
		final String loggedOutUserId = (user == null) ? null : user.getId();

		// the 'logout' request goes to the server first, then the logout goes on locally
		final Runnable logout = new Runnable()
		{

			@Override
			public void run()
			{
				// fire logout request to server
				UserFacade.logout(UserSettings.getToken(), null);

				// Read before clear(), which would otherwise remove the messaging token that needs
				// unregistering.
				String messagingToken = UserSettings.getMessagingToken();
				if (!StringUtils.isEmpty(messagingToken))
				{
					MessagingPlatformFacadeV2.removeToken(UserSettings.getMessagingToken(), AppSettings.getDeviceNotificationToken());
				}

				// clear cache userInfo and token
				UserSettings.clear();

				UserSettings.setLogin(login);

				// put the token back to cache
				UserSettings.setToken(token);

				// put back isFirstTimeLogin
				UserSettings.setFirstTimeLogin(isFirstTimeLogin);

				UserSettings.setFirstTimeShowDashboard(firstTimeShowDashboard);

				// fire logout event
				EventBus.fire(new Event("event_logout", loggedOutUserId));

				// The login screen is started before this activity finishes, and the result code
				// is set before finish() so it reaches the caller.
				LoginActivity.show(activity);

				if (resultCode != null) {
					activity.setResult(resultCode);
				}

				activity.finish();

				if (layout != null)
				{
					layout.closeDrawers();
				}
			}
		};

		// An activity implementing HasOnLogoutHandler receives the logout step (the server's, then
		// the local one) and decides when to run it. Any other activity runs it immediately.
		if (activity instanceof HasOnLogoutHandler)
		{
			((HasOnLogoutHandler) activity).onLogout(logout);
		}
		else
		{
			logout.run();
		}
	}

}
