/*
 * Reuses the settings change-password screen inside the login flow; on success it hands the new
 * password back to the calling activity and closes it.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welvotra.dairyqueen.mydq.pagepresenter.settings.SettingsChangePasswordPagePresenter;
import com.dradelio.libdroid.tools.StringUtils;

public class SetPasswordPagePresenter extends SettingsChangePasswordPagePresenter {

    public SetPasswordPagePresenter(Context context) {
        super(context);
    }


    @Override
    public void onSuccess(String password) {
        Intent returnIntent = new Intent();
        // emptyIfNull keeps the returned extra a non-null string.
        returnIntent.putExtra("extra_password", StringUtils.emptyIfNull(password));
        getParentActivity().setResult(Activity.RESULT_OK, returnIntent);
        finishParentActivity();
    }
}
