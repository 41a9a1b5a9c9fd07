/*
 * Supplies notification resources. Three getters return drawable ids directly, and two resolve
 * colors through the application context from AppContextHolder, so those two depend on it already
 * holding a context.
 */
package com.welvotra.dairyqueen.mydq.tools;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.core.AppContextHolder;

public class NotificationTools
{
	public static int getDqIcon()
	{
		return R.drawable.ic_icon;
	}

	public static int getSmallStatusIcon()
	{
		return R.drawable.ic_dq_logo_status;
	}

	public static int getBigStatusIcon()
	{
		return R.drawable.ic_dq_logo_status_big;
	}

	public static int getRedAccentColor()
	{
		return AppContextHolder.getAppContext().getResources().getColor(R.color.actionbar_bg);
	}

	public static int getAccentColor()
	{
		return AppContextHolder.getAppContext().getResources().getColor(R.color.btn_dashboard_normal);
	}


}
