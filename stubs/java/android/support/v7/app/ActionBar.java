/*
 * Stand-in for the Android support library's v7 ActionBar (not served by any registry usable from
 * this build): wraps the framework's android.app.ActionBar of the activity.
 */
package android.support.v7.app;

import android.view.View;

/** The activity's action bar; each call hands on to the framework action bar. */
public class ActionBar {

    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setCustomView(View view) {
        actionBar.setCustomView(view);
    }

    public void setDisplayShowCustomEnabled(boolean enabled) {
        actionBar.setDisplayShowCustomEnabled(enabled);
    }

    public void setDisplayShowTitleEnabled(boolean enabled) {
        actionBar.setDisplayShowTitleEnabled(enabled);
    }

    public void setDisplayShowHomeEnabled(boolean enabled) {
        actionBar.setDisplayShowHomeEnabled(enabled);
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }
}
