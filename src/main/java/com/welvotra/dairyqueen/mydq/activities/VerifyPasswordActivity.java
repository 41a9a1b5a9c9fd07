/*
 * Runs either a password check or a password reset as a single page in an action-bar navigation
 * activity, chosen by an intent flag. Static launch methods encode the mode, cancelability, titles
 * and continue flag as extras. onCreate reads these before adding the page, and onPageChanged uses
 * them for the action bar. Pages end the screen through finishWithResult, and callers tell the
 * modes apart by request code. A static flag records whether an instance is between onStart and
 * onStop.
 */
package com.welvotra.dairyqueen.mydq.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.controller.ActiveActivityController;
import com.welvotra.dairyqueen.mydq.controller.SessionStatusController;
import com.welvotra.dairyqueen.mydq.pagepresenter.ResetPasswordPagePresenter;
import com.welvotra.dairyqueen.mydq.pagepresenter.VerifyPasswordPagePresenter;
import com.welvotra.dairyqueen.mydq.presenter.ActionBarPresenter;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.tools.StringUtils;

public class VerifyPasswordActivity extends ActionBarNavigationActivity {

    // -------------------------------------------------------------------------
    // Extras
    // -------------------------------------------------------------------------
    private static final String EXTRA_RESET_PASSWORD = "extra_reset_password";
    private static final String EXTRA_CANCELABLE = "extra_is_cancelable";
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_SUBTITLE = "extra_subtitle";
    private static final String EXTRA_CONTINUE = "extra_is_continue";
    private static final String EXTRA_PASSWORD_TITLE = "extra_password_title";

    // Request codes
    public static final int VERIFY_PASSWORD_REQUEST_CODE = 34871;
    public static final int RESET_PASSWORD_REQUEST_CODE = 34872;

    // Result code
    public static final int RESULT_ACCOUNT_LOCKED = 5428;

    private boolean isCancelable;
    /**
     * The field is assigned from getBooleanExtra with a false default, so it is non-null after
     * onCreate and unboxes safely in finishWithResult.
     */
    private Boolean isContinue;
    private String title;
    private String subtitle;
    private String passwordTitle;

    /**
     * The flag is static, so it is shared by every instance. onStart sets it and onStop clears it,
     * and isActive exposes it to other code.
     */
    public static boolean active = false;

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        boolean isResetPassword = getIntent().getBooleanExtra(EXTRA_RESET_PASSWORD, false);
        // The default is true, so launches that omit the extra, such as resetPassword and
        // verifyPassword, allow back to cancel. Only show sets it to false.
        this.isCancelable = getIntent().getBooleanExtra(EXTRA_CANCELABLE, true);
        this.isContinue = getIntent().getBooleanExtra(EXTRA_CONTINUE, false);
        this.title = getIntent().getStringExtra(EXTRA_TITLE);
        this.subtitle = getIntent().getStringExtra(EXTRA_SUBTITLE);
        this.passwordTitle = getIntent().getStringExtra(EXTRA_PASSWORD_TITLE);
        // Attach the current activity controller
        attachController(new ActiveActivityController(this));
        attachController(new SessionStatusController(this));
        // Check if is reset password or verify
        if (isResetPassword)
            addPage(new ResetPasswordPagePresenter(this));
        else
            addPage(new VerifyPasswordPagePresenter(this, passwordTitle));
    }

    @Override
    public void onPageChanged(int index, PagePresenter presenter) {
        ActionBarPresenter actionBar = getActionBarPresenter();
        // Call base class
        super.onPageChanged(index, presenter);
        // The decision uses the current presenter rather than the presenter argument.
        if (getCurrentPresenter() instanceof VerifyPasswordPagePresenter) {
            // A caller-supplied title is used only when it is non-empty, and its subtitle is shown
            // with it. Otherwise the default confirm-password title appears and any subtitle is
            // cleared.
            if (!StringUtils.isEmpty(title)) {
                actionBar.setTitle(title);
                actionBar.setSubTitle(subtitle);
            } else {
                actionBar.setTitle(R.string.verifyPassword_confirmPassword);
                actionBar.setSubTitle("");
            }
        } else if (getCurrentPresenter() instanceof ResetPasswordPagePresenter) {
            actionBar.setTitle(R.string.verifyPassword_resetPasswordTitle);
            actionBar.setSubTitle("");
        }
        // Refresh action bar
        actionBar.applyView();
    }

    @Override
    protected boolean canGoBackAtIndex(int index) {
        // Back navigation is reported as allowed at every page index, including the first.
        return true;
    }

    // -------------------------------------------------------------------------
    // Show methods
    // -------------------------------------------------------------------------
    public static void show(Context context) {
        // This launch cannot be cancelled with back and returns no result to the caller.
        Intent intent = new Intent(context, VerifyPasswordActivity.class);
        intent.putExtra(EXTRA_CANCELABLE, false);
        context.startActivity(intent);
    }

    public static void verifyPassword(Activity activity, String title, String subtitle, boolean isContinue) {
        // This overload passes a null password title, leaving the page to use its own default.
        verifyPassword(activity, title, subtitle, null, isContinue);
    }

    public static void verifyPassword(Activity activity, String title, String subtitle, String passwordTitle, boolean isContinue) {
        Intent intent = new Intent(activity, VerifyPasswordActivity.class);
        // Verification started here is always cancelable and reports back under
        // VERIFY_PASSWORD_REQUEST_CODE.
        intent.putExtra(EXTRA_CANCELABLE, true);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_SUBTITLE, subtitle);
        intent.putExtra(EXTRA_CONTINUE, isContinue);
        intent.putExtra(EXTRA_PASSWORD_TITLE, passwordTitle);
        activity.startActivityForResult(intent, VERIFY_PASSWORD_REQUEST_CODE);
    }

    public static void resetPassword(Activity activity) {
        Intent intent = new Intent(activity, VerifyPasswordActivity.class);
        // Reset mode sets no title extras. onPageChanged uses the fixed reset title for this page.
        intent.putExtra(EXTRA_RESET_PASSWORD, true);
        activity.startActivityForResult(intent, RESET_PASSWORD_REQUEST_CODE);
    }

    public static void showCancelable(Context context) {
        Intent intent = new Intent(context, VerifyPasswordActivity.class);
        intent.putExtra(EXTRA_CANCELABLE, true);
        context.startActivity(intent);
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * setResult must run before finish so the caller receives the code.
     */
    public void finishWithResult (int resultCode) {
        setResult(resultCode);
        finish();
        // The forward slide plays only for a successful verification launched in continue mode.
        // Any other result keeps the default exit animation.
        if (resultCode == Activity.RESULT_OK && isContinue) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onBackPressed() {
        // On the verify page, back is ignored unless the launch allowed cancelling. Back works
        // normally on other pages, such as the reset page.
        if (getCurrentPresenter() instanceof VerifyPasswordPagePresenter) {
            if (isCancelable)
                super.onBackPressed();
        } else
           super.onBackPressed();
    }

}
