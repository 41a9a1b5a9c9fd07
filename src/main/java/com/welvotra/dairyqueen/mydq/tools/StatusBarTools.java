/*
 * Sets the status bar to a color resource, bg_status_bar by default, on Lollipop and newer; older
 * versions are left unchanged.
 */
package com.welvotra.dairyqueen.mydq.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.welvotra.dairyqueen.mydq.R;

public class StatusBarTools
{

    public static void setStatusBarColor(Activity activity)
    {
        setStatusBarColorId(activity, R.color.bg_status_bar);
    }

	public static void setStatusBarColorId(Activity activity, int colorId)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			setStatusBarColorLollipop(activity, colorId);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void setStatusBarColorLollipop(Activity activity, int colorId)
	{
		Window window = activity.getWindow();

		// The window must draw system bar backgrounds and must not be translucent, otherwise the
		// color set below is not shown.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(activity.getResources().getColor(colorId));
	}
}
