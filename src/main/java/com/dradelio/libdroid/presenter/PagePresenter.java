/*
 * Adds page behaviour to the base presenter: empty lifecycle hooks for a host, modal OK alerts,
 * soft keyboard control, activity launching and navigation requests. Most features depend on the
 * kind of Context the presenter was built with. Activity calls act only when it is an Activity,
 * controller lookup only when it is an AbstractActivity, and navigation only when it implements
 * HasNavigation. The presenter also implements HasNavigation itself, so code holding a page can
 * send it navigation commands that it passes on to its host.
 */
package com.dradelio.libdroid.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dradelio.libdroid.R;
import com.dradelio.libdroid.activity.AbstractActivity;
import com.dradelio.libdroid.activity.ActivityResultObserver;
import com.dradelio.libdroid.controller.Controller;
import com.dradelio.libdroid.trait.HasNavigation;

public class PagePresenter extends Presenter implements ActivityResultObserver, HasNavigation {

    public PagePresenter(final View view) {
	super(view);
    }

    public PagePresenter(final Context context, final int layoutId) {
	super(context, layoutId);
    }

    /**
     * No-op hooks that subclasses override to react when a host moves to or away from this page.
     */
    public void aboutToEnter() {
    }

    public void aboutToLeave() {
    }

    public void onShow() {
    }

    public void showError(final int resid) {
	showError(getContext(), resid);
    }

    public void showError(final String message) {
	showError(getContext(), message);
    }

    /**
     * Builds a non-cancelable alert with a single neutral OK button. The null listener means OK
     * only dismisses the dialog. Any exception thrown by show() is discarded, so a failed display
     * has no further effect.
     */
    public static void showError(final Context context, final int resid) {
	AlertDialog.Builder bld = new AlertDialog.Builder(context);
	bld.setCancelable(false);
	bld.setMessage(resid);
	bld.setNeutralButton(R.string.btnOk, null);
	try {
	    bld.show();
	} catch (Exception ex) {
	}
    }

    public static void showError(final Context context, final String message) {
	AlertDialog.Builder bld = new AlertDialog.Builder(context);
	bld.setCancelable(false);
	bld.setMessage(message);
	bld.setNeutralButton(R.string.btnOk, null);
	try {
	    bld.show();
	} catch (Exception ex) {
	}
    }

    /**
     * The instance showMessage overloads route to the static showError, which builds the same
     * dialog as the static showMessage below.
     */
    public void showMessage(final int resid) {
	showError(getContext(), resid);
    }

    public void showMessage(final String message) {
	showError(getContext(), message);
    }

    public static void showMessage(final Context context, final int resid) {

	AlertDialog.Builder bld = new AlertDialog.Builder(context);
	bld.setCancelable(false);
	bld.setMessage(resid);
	bld.setNeutralButton(R.string.btnOk, null);
	try {
	    bld.show();
	} catch (Exception ex) {
	}
    }

    public static void showMessage(final Context context, final String message) {

	AlertDialog.Builder bld = new AlertDialog.Builder(context);
	bld.setCancelable(false);
	bld.setMessage(message);
	bld.setNeutralButton(R.string.btnOk, null);
	try {
	    bld.show();
	} catch (Exception ex) {
	}
    }

    /**
     * Returns null when the context is not an Activity, so callers must check the result.
     */
    public ContentResolver getContentResolver() {
	final Activity activity = getParentActivity();
	return activity != null ? activity.getContentResolver() : null;
    }

    protected void finishParentActivity() {
	final Context context = getContext();
	if (context instanceof Activity) {
	    Activity parent = (Activity) context;
	    parent.finish();
	}
    }

    /**
     * Every navigation method here follows one pattern. The request is forwarded only when the
     * context implements HasNavigation and reports this presenter as its current page. Otherwise
     * it is dropped silently, so a page that is not showing cannot change the stack.
     */
    @Override
    public void popToRoot() {
	final Context context = getContext();
	if (context instanceof HasNavigation) {
	    final HasNavigation parent = (HasNavigation) context;
	    if (parent.isCurrentPage(this)) {
		parent.popToRoot();
	    }
	}
    }

    @Override
    public void popToRootAnimated() {
	final Context context = getContext();
	if (context instanceof HasNavigation) {
	    final HasNavigation parent = (HasNavigation) context;
	    if (parent.isCurrentPage(this)) {
		parent.popToRootAnimated();
	    }
	}
    }

    @Override
    public void pushPage(final PagePresenter presenter) {
	final Context context = getContext();
	if (context instanceof HasNavigation) {
	    final HasNavigation parent = (HasNavigation) context;
	    if (parent.isCurrentPage(this)) {
		parent.pushPage(presenter);
	    }
	}
    }

    @Override
    public void removePage(final PagePresenter presenter) {
	final Context context = getContext();
	if (context instanceof HasNavigation) {
	    final HasNavigation parent = (HasNavigation) context;
	    if (parent.isCurrentPage(this)) {
		parent.removePage(presenter);
	    }
	}
    }

    @Override
    public void resetStackWithPage(final PagePresenter presenter) {
	final Context context = getContext();
	if (context instanceof HasNavigation) {
	    final HasNavigation parent = (HasNavigation) context;
	    if (parent.isCurrentPage(this)) {
		parent.resetStackWithPage(presenter);
	    }
	}
    }

    @Override
    public void resetStackWithPageAnimated(final PagePresenter presenter) {
	final Context context = getContext();
	if (context instanceof HasNavigation) {
	    final HasNavigation parent = (HasNavigation) context;
	    if (parent.isCurrentPage(this)) {
		parent.resetStackWithPageAnimated(presenter);
	    }
	}
    }

    /**
     * Returns false both when the host declines and when the request is not forwarded.
     */
    @Override
    public boolean showPreviousPage() {
	final Context context = getContext();
	if (context instanceof HasNavigation) {
	    final HasNavigation parent = (HasNavigation) context;
	    if (parent.isCurrentPage(this)) {
		return parent.showPreviousPage();
	    }
	}
	return false;
    }

    @Override
    public void showNextPage() {
	final Context context = getContext();
	if (context instanceof HasNavigation) {
	    final HasNavigation parent = (HasNavigation) context;
	    if (parent.isCurrentPage(this)) {
		parent.showNextPage();
	    }
	}
    }

    @Override
    public void showPage(int page) {
	final Context context = getContext();
	if (context instanceof HasNavigation) {
	    final HasNavigation parent = (HasNavigation) context;
	    if (parent.isCurrentPage(this)) {
		parent.showPage(page);
	    }
	}
    }

    @Override
    public void showPageAnimated(int page) {
	final Context context = getContext();
	if (context instanceof HasNavigation) {
	    final HasNavigation parent = (HasNavigation) context;
	    if (parent.isCurrentPage(this)) {
		parent.showPageAnimated(page);
	    }
	}
    }

    /**
     * With no HasNavigation host, every presenter counts as current, so a standalone presenter
     * always gets true here.
     */
    @Override
    public boolean isCurrentPage(final PagePresenter presenter) {
	final Context context = getContext();
	if (context instanceof HasNavigation) {
	    final HasNavigation parent = (HasNavigation) context;
	    return parent.isCurrentPage(presenter);
	}
	return true;
    }

    public boolean isCurrentPage() {
	return isCurrentPage(this);
    }

    /**
     * Returns null unless the context is an AbstractActivity. The cast to T is unchecked.
     */
    public <T extends Controller> T getController(final Class<T> clazz) {
	final Context context = getContext();
	return context instanceof AbstractActivity ? (T) ((AbstractActivity) context).getController(clazz) : null;
    }

    protected void startActivity(final Intent intent) {
	final Context context = getContext();
	if (context instanceof Activity) {
	    final Activity parent = (Activity) context;
	    parent.startActivity(intent);
	}
    }

    protected Activity getParentActivity() {

	final Context context = getContext();

	// A null context or a non-Activity context both give null.
	return (Activity) (context instanceof Activity ? context : null);
    }

    protected Activity getRootActivity() {

	return AbstractActivity.getRootActivity(getContext());
    }

    public void addMenuOptions(final Menu menu) {
    }

    /**
     * The context must be an Activity, because getParentActivity() is dereferenced directly. Focus
     * is requested first because the input method opens for the focused view.
     */
    public void showKeyboard(View view) {
	final InputMethodManager imm = (InputMethodManager) getParentActivity()
		.getSystemService(Context.INPUT_METHOD_SERVICE);
	view.requestFocus();
	imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard(View view) {
	final InputMethodManager imm = (InputMethodManager) getParentActivity()
		.getSystemService(Context.INPUT_METHOD_SERVICE);
	// Uses the view's window token, so the view must be attached to a window. Flags 0 means no
	// special hide behaviour.
	imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Does nothing when the context is not an Activity. The request code is returned to the
     * Activity with the result.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
	Activity activity = getParentActivity();
	if (activity != null) {
	    activity.startActivityForResult(intent, requestCode);
	}
    }

    /**
     * Empty default that subclasses override to handle results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
