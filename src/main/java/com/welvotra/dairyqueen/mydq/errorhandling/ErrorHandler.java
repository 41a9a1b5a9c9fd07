/*
 * Turns a gateway response into a user-facing pop-up, using a per-instance table of error codes
 * filled by chained register calls. handle looks up the response's error code in that table and
 * falls back to the entry stored under DEFAULT_ERROR. It takes the message from the server, from
 * the entry or from the default text, then either shows a dialog or just runs the entry's action.
 * A MIN_API_LEVEL_FAILED code that was not registered is treated as a server-message error and
 * shown with an upgrade button that opens the store. The static handleWarnings methods show an
 * optional upgrade warning after a successful response and then continue with a callback.
 */
package com.welvotra.dairyqueen.mydq.errorhandling;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.dialog.Dialogs;
import com.welvotra.dairyqueen.mydq.dialog.DqAlertDialog;
import com.welvotra.dairyqueen.mydq.dialog.DqAlertDialogBuilder;
import com.welvotra.dairyqueen.mydq.dialog.DqCustomDialog;
import com.welvotra.dairyqueen.mydq.response.CheckApiLevelResponse;
import com.welvotra.dairyqueen.mydq.response.GatewayResponse;
import com.welvotra.dairyqueen.mydq.response.LoginResponse;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles a specific type of error.
 */
public class ErrorHandler {
    /**
     * Map key under which registerDefaultError stores the fallback entry, used when a response's
     * code is missing or unregistered.
     */
    public static final String DEFAULT_ERROR = "DEFAULT_ERROR_CODE$";

    /**
     * Entries keyed by error code; registering a code again replaces the earlier entry, and each
     * register method returns this so calls can be chained.
     */
    final Map<String, Error> knownErrors = new HashMap<>();
    /**
     * Last-resort text, used when neither the server nor the matched entry gives a non-empty
     * message; it starts as the generic network error string.
     */
    String defaultMessage;

    /*----------------------------------------------------------------------------------*/
    /* Constructors */
    /*----------------------------------------------------------------------------------*/

    public ErrorHandler(Context ctx) {
        defaultMessage = ctx.getString(R.string.networkRequest_genericError);
    }

    /*----------------------------------------------------------------------------------*/
    /* Public Methods */
    /*----------------------------------------------------------------------------------*/

    /**
     * Handles an error by showing a pop-up, if necessary .
     *
     * @param ctx         Application context.
     * @param response    The response either with or without an error.
     */
    public void handle(Context ctx, GatewayResponse response) {
        // Without a context nothing is shown and no action runs.
        if (ctx != null) {
            Error error = getError(response);
            String errorMessage = getErrorMessage(response, error);
            Runnable action = (error != null ? error.getAction() : null);
            // The raw response code, not the looked-up entry, decides whether the upgrade pop-up
            // is used, so an unregistered MIN_API_LEVEL_FAILED still gets it.
            showError(ctx, getErrorCode(response), errorMessage, action);
        }
    }

    private String getErrorCode(GatewayResponse response) {
        return (response != null ? response.getErrorCode() : null);
    }

    /**
     * Resolves the entry in three steps: the registered entry for the code, then a new
     * server-message entry for an unregistered MIN_API_LEVEL_FAILED, then the DEFAULT_ERROR entry,
     * which is null if none was registered. For example, code UNAUTHORIZED with only a default
     * registered returns the default entry.
     */
    private Error getError(GatewayResponse response) {
        Error result = null;
        if (response != null) {
            String errorCode = response.getErrorCode();
            if (!StringUtils.isEmpty(errorCode)) {
                result = knownErrors.get(errorCode);
                if (result == null && isApiLevelFailedError(errorCode)) {
                    result = new Error(null);
                    result.setUseServerSideErrorMessage(true);
                }
            }
        }

        // A null response or an empty code also lands here, so responses without any code get the
        // default entry too.
        if (result == null) {
            result = knownErrors.get(DEFAULT_ERROR);
        }

        return result;
    }

    /**
     * @return The message to display for the error. If the error has no message of its own the default message
     * will be returned.
     */
    public String getErrorMessage(GatewayResponse response) {
        Error error = getError(response);
        return getErrorMessage(response, error);
    }

    /**
     * Priority: the server's message when the entry asks for it, else the entry's own message,
     * else defaultMessage. For example, a server-side entry whose response has an empty message
     * falls through to the entry's message and then to defaultMessage.
     */
    private String getErrorMessage(GatewayResponse response, Error error) {
        String result = "";

        if (response != null && error != null && error.isUseServerSideErrorMessage()) {
            result = response.getMessage();
        }
        if (StringUtils.isEmpty(result)) {
            if (error == null || StringUtils.isEmpty(error.getMessage())) {
                // try to use default message
                result = defaultMessage;
            } else {
                result = error.getMessage();
            }
        }

        return result;
    }

    private void showError(Context context, String errorCode, String errorMessage, Runnable action) {
        // Since defaultMessage is the last fallback, this branch is reached only when it was set
        // empty; then no dialog appears and only the action runs.
        if (StringUtils.isEmpty(errorMessage)) {
            if (action != null) {
                action.run();
            }
        } else {
            // A registered action takes precedence over the upgrade check, so a
            // MIN_API_LEVEL_FAILED entry registered with an action gets a plain message dialog.
            if (action != null) {
                Dialogs.showMessage(context, errorMessage, action);
            } else {
                if (isApiLevelFailedError(errorCode)) {
                    showUpdateErrorPopUp(context, errorMessage);
                } else {
                    Dialogs.showError(context, errorMessage);
                }
            }
        }
    }

    /**
     * Single-button dialog whose upgrade button opens the store listing; cancelling does nothing
     * further.
     */
    private static void showUpdateErrorPopUp(final Context context, String errorMessage) {
        DqAlertDialogBuilder.getInstance(context)
                .setMessage(errorMessage)
                .setTextButton(R.string.btn_upgrade)
                .setCancelable(true)
                .setCallback(new DqAlertDialog.Callback() {
                    @Override
                    public void onOkClicked() {
                        showGoogleStore(context);
                    }

                    @Override
                    public void onCancel() {
                    }
                })
                .show();
    }

    /**
     * Two-button warning: the later button only closes the dialog, and the upgrade button opens
     * the store.
     */
    private static void showUpdatePopUp(final Context context, String errorMessage, final Runnable onComplete) {
        final DqCustomDialog dlg = new DqCustomDialog(context);
        dlg.setCancelable(true);
        dlg.setMessage(errorMessage);
        dlg.setTextButtonLeft(context.getString(R.string.btn_later));
        dlg.setTextButtonRight(context.getString(R.string.btn_upgrade));
        dlg.setCallback(new DqCustomDialog.Callback() {

            @Override
            public void onButtonLeftClicked() {
            }

            @Override
            public void onButtonRightClicked() {
                showGoogleStore(context);
            }
        });
        // onComplete is tied to dismissal rather than to a button, so the caller continues once
        // the dialog closes, however it was closed.
        dlg.show(false)
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            });
    }

    /**
     * Opens this app's own listing through a market URI; if no installed activity handles it, an
     * error dialog is shown instead of letting the exception escape.
     */
    private static void showGoogleStore(Context context) {
        String appPackageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            Dialogs.showError(context, R.string.loginActivity_startGooglePlayStoreError);
        }
    }

    /**
     * Compares against the enum constant's name, so the server code must match that text exactly.
     */
    private boolean isApiLevelFailedError(String errorCode) {
        return StringUtils.equals(errorCode, KnownErrors.LoginErrors.MIN_API_LEVEL_FAILED.name());
    }

    /**
     * Registers a new error, which will show the server-side message as pop-up.
     *
     * @param errorCode The error code of the error to register.
     * @return This instance.
     */
    public ErrorHandler registerServerSideError(String errorCode) {
        registerServerSideError(errorCode, null);
        return this;
    }

    /**
     * Entry with no message of its own that shows the response's message and carries the optional
     * action; the one-argument overload passes null for the action.
     */
    public ErrorHandler registerServerSideError(String errorCode, Runnable action) {
        Error error = new Error(null, action);
        error.setUseServerSideErrorMessage(true);

        // register error and return instance to allow chaining
        knownErrors.put(errorCode, error);
        return this;
    }


    public ErrorHandler registerError(String errorCode, String errorMessage) {
        // register error and return instance to allow chaining
        knownErrors.put(errorCode, new Error(errorMessage));
        return this;
    }

    public ErrorHandler registerError(String errorCode, Runnable action) {
        // register error and return instance to allow chaining
        knownErrors.put(errorCode, new Error(null, action));
        return this;
    }

    /**
     * All registerDefaultError variants overwrite the single DEFAULT_ERROR entry, so only the last
     * call counts.
     */
    public ErrorHandler registerDefaultError(Runnable action) {
        knownErrors.put(DEFAULT_ERROR, new Error(null, action));
        return this;
    }

    public ErrorHandler registerDefaultError(String errorMessage) {
        knownErrors.put(DEFAULT_ERROR, new Error(errorMessage));
        return this;
    }

    public ErrorHandler registerDefaultError(String errorMessage, Runnable action) {
        knownErrors.put(DEFAULT_ERROR, new Error(errorMessage, action));
        return this;
    }

    public ErrorHandler registerError(String errorCode, String errorMessage, Runnable action) {
        // register error and return instance to allow chaining
        knownErrors.put(errorCode, new Error(errorMessage, action));
        return this;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }

    public void setDefaultMessage(String defaultMessage) {
        this.defaultMessage = defaultMessage;
    }

    /**
     * With a successful login that has data and a non-blank warning, the upgrade pop-up is shown
     * and onComplete runs on its dismissal; on every other path onComplete runs right away.
     */
    public static void handleWarnings(Context context, LoginResponse loginResponse, Runnable onComplete) {
        if (loginResponse != null
                && loginResponse.isOk() && loginResponse.getData() != null) {
            if (!StringUtils.isBlank(loginResponse.getData().getWarningMessage())) {
                showUpdatePopUp(context, loginResponse.getData().getWarningMessage(), onComplete);
            } else {
                onComplete.run();
            }
        } else {
            onComplete.run();
        }
    }

    /**
     * Same flow as the login overload, applied to an API-level check response.
     */
    public static void handleWarnings(Context context, CheckApiLevelResponse loginResponse, Runnable onComplete) {
        if (loginResponse != null
                && loginResponse.isOk() && loginResponse.getData() != null) {
            if (!StringUtils.isBlank(loginResponse.getData().getWarningMessage())) {
                showUpdatePopUp(context, loginResponse.getData().getWarningMessage(), onComplete);
            } else {
                onComplete.run();
            }
        } else {
            onComplete.run();
        }
    }
}
