/*
 * Stand-in for the Android support library's AppCompatActivity (not served by any registry usable
 * from this build): a plain android.app.Activity whose support action bar is the framework action
 * bar, set from a Toolbar through Activity.setActionBar. Activities that call setSupportActionBar
 * need a theme without a window action bar (e.g. parent android:Theme.Material.Light.NoActionBar).
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

/** An activity whose action bar can be a Toolbar in its layout. */
public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The activity's action bar, or null when it has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}
