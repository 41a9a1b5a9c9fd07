/*
 * Wraps an inflated dashboard tile holding an icon, a label, a numeric badge and two optional
 * overlay images. The setters change those child views directly, while enabled state, click
 * listener and background act on the root view, so isEnabled reports the root view's state.
 */
package com.welvotra.dairyqueen.mydq.presenter.dashboard;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;

public class DashboardButton extends Presenter {

    @UiField
    private ImageView imgIcon;

    @UiField
    private ImageView imgOverlay;

    @UiField
    private ImageView imgComing;

    @UiField
    private FrameLayout frmBadge;

    @UiField
    private TextView txtLabel;

    @UiField
    private TextView txtBadge;

    public DashboardButton(Context context) {
        super(context, R.layout.presenter_dashboard_button);

        // Puts the root view in a known enabled state.
        setEnabled(true);
    }

    public void setLabel(String text) {
        txtLabel.setText(text);
    }

    public void setLabel(int textId) {
        txtLabel.setText(textId);
    }

    public void setIcon(int resId) {
        imgIcon.setImageResource(resId);
    }

    public void setEnabled(boolean enabled) {
        getView().setEnabled(enabled);
    }

    public boolean isEnabled() {
        return getView().isEnabled();
    }

    public void setOnClickListner(View.OnClickListener onClickListener) {
        getView().setOnClickListener(onClickListener);
    }

    public void setTextColor(ColorStateList colorList) {
        txtLabel.setTextColor(colorList);
    }

    public void setBackgroundResource(int resId) {
        getView().setBackgroundResource(resId);
    }

    public void setBadgeNumber(int badgeNumber) {
        // Zero or negative counts hide the badge. INVISIBLE keeps its layout space, and the
        // previous number stays in txtBadge until a positive count replaces it.
        if (badgeNumber > 0) {
            txtBadge.setText(Integer.toString(badgeNumber));
            frmBadge.setVisibility(View.VISIBLE);
        } else {
            frmBadge.setVisibility(View.INVISIBLE);
        }
    }

    public void setOverlayVisibility(boolean visible) {
        // GONE removes the image from the layout, unlike the badge.
        imgOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setComingVisibility(boolean visible) {
        imgComing.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
