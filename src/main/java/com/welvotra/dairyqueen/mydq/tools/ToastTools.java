/*
 * Shows long, centered toasts whose view comes from a ToastPresenter. The text is given directly,
 * as a string resource or as a formatted top-up amount, and a favorite-store variant adds an icon.
 */
package com.welvotra.dairyqueen.mydq.tools;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.presenter.ToastPresenter;

public class ToastTools
{

// ========================== Public methods =====================================

	public static void showFavoriteStoreSetToast(Context context)
	{
		// Each call builds a new presenter and toast, so no toasts share state.
		ToastPresenter toastPresenter = new ToastPresenter(context);
		Toast toast = new Toast(context);
		toastPresenter.setIcon(R.drawable.ic_favstore);
		toastPresenter.setMessageText(R.string.dashboardActivity_toastHangTight);
		toast.setView(toastPresenter.getView());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void showToast(Context context, String text)
	{
		ToastPresenter toastPresenter = new ToastPresenter(context);
		Toast toast = new Toast(context);
		toastPresenter.setMessageText(text);
		toast.setView(toastPresenter.getView());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void showToast(Context context, int resId)
	{
		showToast(context, context.getString(resId));
	}

	public static void showTopUpToast(Context context, int amount)
	{
		// The amount is divided by 100 with integer division, so 2599 shows as "25" and anything
		// under 100 shows as "0".
		String amountStr = Integer.valueOf(amount / 100).toString();
		showToast(context, context.getString(R.string.wallet_topUpToast, amountStr));
	}

}
