/*
 * Presents one navigation drawer row with an icon, a label and the activity class it stands for,
 * all fixed at construction. The enabled state, the money amount and the notification badge are
 * mutable fields that initView reads, so a setter takes effect only when the row view is bound
 * again. The activity class is handed back to callers through getActivityClass, and this class
 * never starts it.
 */
package com.welvotra.dairyqueen.mydq.itempresenter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.presenter.ItemPresenter;

public class NavigationDrawerItemPresenter extends ItemPresenter {

	private final int menuTextResId;
	private final int imageResId;
	private final Class<? extends Activity> activityClazz;

	/**
	 * Only changes the label color; this class does not block clicks.
	 */
	private boolean enabled = true;
	private boolean showAmount = false;
	/**
	 * Stays null until set; the amount shows only when showAmount is true and this is non-null.
	 */
	private Integer balanceCents;

	private boolean showNotification = false;
	private Integer notificationNumber;

	public NavigationDrawerItemPresenter(Context context, int imageResId, int menuTextResId,
			Class<? extends Activity> activityClazz) {
		super(context, R.layout.list_navigation_drawer_item);
		this.menuTextResId = menuTextResId;
		this.imageResId = imageResId;
		this.activityClazz = activityClazz;
	}

	@Override
	protected void initView(View view) {
		ImageView imgIcon = (ImageView) view.findViewWithTag("imgIcon");
		TextView txtMenu = (TextView) view.findViewWithTag("txtMenu");
		TextView txtAmount = (TextView) view.findViewWithTag("txtAmount");

		FrameLayout frmNotification = (FrameLayout) view.findViewWithTag("frmNotification");
		TextView txtMessageNumber = (TextView) view.findViewWithTag("txtMessageNumber");

		imgIcon.setImageResource(imageResId);
		txtMenu.setText(menuTextResId);

		if (!enabled) {
			// Both colors are set explicitly so a reused view does not keep the other state's
			// color.
			txtMenu.setTextColor(getResources().getColor(R.color.extra_light_grey));
		} else {
			txtMenu.setTextColor(getResources().getColor(R.color.text_body));
		}

		if (showAmount && balanceCents != null) {
			txtAmount.setVisibility(View.VISIBLE);
			// Cents are turned into a float amount before formatting, e.g. 1234 becomes 12.34.
			txtAmount.setText(getString(R.string.navigationDrawer_amount, (float) balanceCents / 100));
		} else {
			txtAmount.setVisibility(View.GONE);
		}

		// The badge needs both the flag and a non-null count; otherwise the whole frame is removed
		// from layout.
		if (showNotification && notificationNumber != null) {
			frmNotification.setVisibility(View.VISIBLE);
			txtMessageNumber.setText(notificationNumber.toString());
		} else {
			frmNotification.setVisibility(View.GONE);
		}
	}

	public boolean isShowAmount() {
		return showAmount;
	}

	public void setShowAmount(boolean showAmount) {
		this.showAmount = showAmount;
	}

	public Class<? extends Activity> getActivityClass() {
		return activityClazz;
	}

	public Integer getBalanceCents() {
		return balanceCents;
	}

	public void setBalanceCents(Integer balanceCents) {
		this.balanceCents = balanceCents;
	}

	public boolean isShowNotification() {
		return showNotification;
	}

	public void setShowNotification(boolean showNotification) {
		this.showNotification = showNotification;
	}

	/**
	 * Unboxes the stored Integer, so it should be called only after a non-null number has been
	 * set.
	 */
	public int getNotificationNumber() {
		return notificationNumber;
	}

	public void setNotificationNumber(Integer notificationNumber) {
		this.notificationNumber = notificationNumber;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
