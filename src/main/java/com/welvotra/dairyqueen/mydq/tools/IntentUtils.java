/*
 * Writes an Intent's extras to the debug log as an indented tree, recursing into nested Bundles.
 */
package com.welvotra.dairyqueen.mydq.tools;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class IntentUtils {

    public static void logIntent(final String tag, final Intent intent) {
        // A null intent logs nothing; an intent without extras logs only the opening and closing
        // lines.
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            Log.d(tag, "intent {");
            logBundle(tag, 1, "extras", extras);
            Log.d(tag, "} intent");
        }
    }

    private static void logBundle(final String tag, final int level, final String label, final Bundle bundle) {
        if (bundle != null) {
            // Builds level*3 spaces, so level 2 gives six. Nested bundles go one level deeper, and
            // each value is printed with its class name, or "null" when the value is null.
            String offset = new String(new char[level * 3]).replace('\0', ' ');
            Log.d(tag, "|" + offset + label + ": {");
            for (String key : bundle.keySet()) {
                final Object value = bundle.get(key);
                if (value instanceof Bundle) {
                    logBundle(tag, level + 1, key, (Bundle) value);
                } else {
                    Log.d(tag, String.format("|%s   %s: %s (%s)", offset, key, String.valueOf(value),
                            value != null ? value.getClass().getName() : "null"));
                }
            }
            Log.d(tag, "|" + offset + "} (" + label + ")");

        }
    }

}
