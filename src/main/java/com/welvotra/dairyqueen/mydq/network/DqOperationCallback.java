/*
 * Keeps one shared progress dialog on screen while callbacks built with a context are still
 * pending, tracking them in a static counter. Building such a callback increments the counter and
 * shows the dialog, replacing one that belongs to another context. execute decrements the counter,
 * runs onResponse, then dismisses and forgets the dialog once no callbacks remain.
 */
package com.welvotra.dairyqueen.mydq.network;

import android.app.Dialog;
import android.content.Context;

import com.welvotra.dairyqueen.mydq.dialog.DqProgressDialog;
import com.dradelio.libdroid.network.Response;

public abstract class DqOperationCallback<T extends Response> {

    /**
     * Number of pending callbacks that were built with a non-null context; callbacks without a
     * context never touch it.
     */
    private static int operations = 0;
    private static Dialog dlgProgress = null;
    private static Context dlgContext = null;
    private final boolean hasContext;

    public DqOperationCallback() {
        hasContext = false;
    }

    public DqOperationCallback(Context context) {
        hasContext = context != null;
        if (hasContext) {
            operations++;
        }
        if (hasContext && (dlgProgress == null || dlgContext != context)) {
            // The first pending callback, or one from another screen, creates the dialog; later ones reuse it.
            if (dlgProgress != null) {
                try {
                    dlgProgress.dismiss();
                } catch (IllegalArgumentException ex) {
                    // ignore
                }
            }
            dlgProgress = DqProgressDialog.show(context);
            dlgContext = context;
        }
    }

    /**
     * Must run exactly once per callback, since each call with a context lowers the shared
     * counter.
     */
    public final void execute(T result) {
        if (hasContext) {
            operations--;
        }
        onResponse(result);
        // Checked after onResponse, so a handler that starts another operation with a context
        // raises the counter again and the dialog stays up.
        if (operations == 0 && dlgProgress != null) {
            try {
                dlgProgress.dismiss();
            } catch (IllegalArgumentException ex) {
                // ignore
            }
            dlgProgress = null;
            dlgContext = null;
        }
    }

    protected abstract void onResponse(T result);
}
