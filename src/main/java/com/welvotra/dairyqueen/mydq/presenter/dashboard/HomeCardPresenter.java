/*
 * Fills a home-screen card with a message, an optional number and an optional note. The number and
 * note views collapse when given blank text, and clicks, enabled state and background apply to the
 * root view.
 */
package com.welvotra.dairyqueen.mydq.presenter.dashboard;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.presenter.Presenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;

public class HomeCardPresenter extends Presenter {

    @UiField
    private TextView txtMessage;

    @UiField
    private TextView txtNumber;

    @UiField
    private TextView txtNote;

    public HomeCardPresenter(Context context) {
        super(context, R.layout.presenter_home_card);
    }

    public void setMessageText(String text) {
        // Always stays visible, even for blank text.
        txtMessage.setText(text);
    }

    public void setNoteText(String text) {
        txtNote.setText(text);
        // Blank text hides the note with GONE so it takes no space. The text is still set, so a
        // later non-blank value shows it again.
        txtNote.setVisibility(StringUtils.isBlank(text) ? View.GONE : View.VISIBLE);
    }

    public void setNumberText(String text) {
        txtNumber.setText(text);
        txtNumber.setVisibility(StringUtils.isBlank(text) ? View.GONE : View.VISIBLE);
    }

    public void setEnabled(boolean enabled) {
        getView().setEnabled(enabled);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        getView().setOnClickListener(onClickListener);
    }

    public void setBackgroundResource(int resId) {
        getView().setBackgroundResource(resId);
    }
}
