/*
 * Shows an icon and a message in a view inflated from the toast layout, with setters for each.
 */
package com.welvotra.dairyqueen.mydq.presenter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;

public class ToastPresenter extends Presenter {

    @UiField
    private ImageView imgIcon;

    @UiField
    private TextView txtMessage;

    public ToastPresenter(Context context) {
        super(context, R.layout.presenter_toast);
    }

    public void setMessageText(String text) {
        txtMessage.setText(text);
    }

    /**
     * Takes a string resource id rather than literal text.
     */
    public void setMessageText(int messageId) {
        txtMessage.setText(messageId);
    }

    public void setIcon(int resId) {
        imgIcon.setImageResource(resId);
    }
}
