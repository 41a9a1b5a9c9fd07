/*
 * Stand-in for the Android support library's v7 Toolbar (not served by any registry usable from
 * this build): the framework's android.widget.Toolbar under the support library's name, so that
 * layouts can inflate it and AppCompatActivity can make it the action bar.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/** A toolbar view that can serve as an activity's action bar. */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
