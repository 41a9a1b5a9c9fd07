/*
 * Re-authenticates silently with the stored login and password, then reports RESULT_OK or
 * RESULT_CANCELED to whoever started it. It sets no layout. A successful login stores the token,
 * messaging token, user and last user id, fires "event_login", and passes the response through
 * ErrorHandler, whose continuation fetches the subscriber preferences. Those are applied, the
 * offer list is refreshed, and only then does the activity finish with RESULT_OK. Missing
 * credentials, a failed or null response, or null preferences data each finish with
 * RESULT_CANCELED.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.app.Activity;
import android.os.Bundle;

import com.welvotra.dairyqueen.mydq.AppSettings;
import com.welvotra.dairyqueen.mydq.errorhandling.ErrorHandler;
import com.welvotra.dairyqueen.mydq.model.gateway.PreferencesData;
import com.welvotra.dairyqueen.mydq.monitor.RewardMonitor;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.response.LoginResponse;
import com.welvotra.dairyqueen.mydq.response.PreferencesResponse;
import com.welvotra.dairyqueen.mydq.serverfacade.PreferencesFacade;
import com.welvotra.dairyqueen.mydq.serverfacade.SubscriberFacade;
import com.welvotra.dairyqueen.mydq.user.UserSettings;
import com.welvotra.dairyqueen.mydq.visitor.PreferencesVisitor;
import com.dradelio.libdroid.event.EventBus;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.TimeZone;

public class AutoLoginActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        autoLogin();
    }
    
    private void autoLogin() {
        String login = UserSettings.getLogin();
        String password = UserSettings.getPassword();
        
        // The device zone ID is sent with the login; it stays an empty string if getDefault
        // returns null.
        TimeZone timezone = TimeZone.getDefault();
        String timezoneId = "";
        if (timezone != null) {
            timezoneId = timezone.getID();
        }
        
        // Both credentials must be non-empty; otherwise no request is made and the activity
        // cancels at once.
        if (!StringUtils.isEmpty(login) && !StringUtils.isEmpty(password)) {
            SubscriberFacade.login(login, password, timezoneId, new DqOperationCallback<LoginResponse>() {
                @Override
                protected void onResponse(LoginResponse response) {
                    if (response != null && response.isOk()) {
                        UserSettings.setToken(response.getData().getToken());
                        UserSettings.setMessagingToken(response.getData().getMessagingToken());
                        UserSettings.setUser(response.getData().getUser());
                        AppSettings.setLastUserId(response.getData().getUser().getId());
                        // Fired only after the new token and user are stored, so listeners see the
                        // new session.
                        EventBus.fire("event_login");
                        
                        // The preferences refresh is the continuation handed to ErrorHandler, so
                        // it runs only if handleWarnings invokes the Runnable.
                        ErrorHandler.handleWarnings(AutoLoginActivity.this, response, new Runnable() {
                            @Override
                            public void run() {
                                refreshPreferences();
                            }
                        });
                    } else {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                }
            });
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }
    
    private void refreshPreferences() {
        // obtain subscriber preferences
        PreferencesFacade.get(UserSettings.getToken(), new DqOperationCallback<PreferencesResponse>() {
            @Override
            protected void onResponse(PreferencesResponse response) {
                if (response != null && response.isOk()) {
                    PreferencesData preferencesData = response.getData();
                    
                    if (preferencesData != null) {
                        // update the preferences
                        PreferencesVisitor.updatePreferences(preferencesData);
                        // update the offers
                        RewardMonitor.updateOfferList(null, new Runnable() {
                            @Override
                            public void run() {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                    } else {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                } else {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        });
    }
}
