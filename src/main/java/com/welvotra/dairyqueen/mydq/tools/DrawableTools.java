/*
 * Loads a Drawable from a resource id or a file path. It returns null for an id of 0 or less, and
 * for any exception thrown while reading from a path.
 */
package com.welvotra.dairyqueen.mydq.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class DrawableTools {

    /**
     * On API 21 and later, the theme-aware overload is used so the drawable's themed attributes
     * resolve.
     */
    public static Drawable getDrawable(Context context, int resId) {
        return (resId > 0)
                ? (Build.VERSION.SDK_INT >= 21) ? context.getResources().getDrawable(resId, context.getTheme())
                : context.getResources().getDrawable(resId)
                : null;
    }

    public static Drawable getDrawableFromPath(String path) {
        Drawable d = null;
        try {
            d = Drawable.createFromPath(path);
        } catch (Exception e) {
            d = null;
        }
        return d;
    }

}
