package com.welvotra.dairyqueen.mydq.pagepresenter.terms;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Terms portal page presenter. Just contains a WebView and a Back button.
 * <p/>
 * Keeps its own backward navigation history for the local documents; other links are opened
 * externally.
 */
public class TermsPagePresenter extends PagePresenter implements View.OnClickListener {

    private static final String TAG = TermsPagePresenter.class.getSimpleName();

    @UiField
    private WebView webView;
    @UiField
    private Button btnOk;

    /**
     * Maps each bundled asset URL to its title. Only URLs in this map open inside the WebView.
     */
    private final Map<String, Integer> titles = new HashMap<String, Integer>();
    /**
     * URLs shown earlier, most recent last, each at most once.
     */
    private final List<String> history = new ArrayList<String>();

    private String link;

    /**
     * Makes a ne Terms Page presenter.
     *
     * @param context Parent activity.
     * @param link    URL to show.
     */
    public TermsPagePresenter(Context context, String link) {
        super(context, R.layout.page_terms);

        // Must run before load(), so the titles and the WebViewClient are in place for the first
        // page.
        setup();

        // A null or empty link falls back to the terms of use.
        if (StringUtils.isEmpty(link)) {
            link = "file:///android_asset/terms_of_use.html";
        }

        load(link);
    }

    /**
     * Init title values.
     */
    private void initTitles() {
        titles.put("file:///android_asset/terms_of_use.html", R.string.terms_title);
        titles.put("file:///android_asset/sms_terms.html", R.string.smsTerms_title);
        titles.put("file:///android_asset/privacy_policy.html", R.string.privacy_title);
    }

    /**
     * Basic setup.
     */
    private void setup() {
        initTitles();

        btnOk.setOnClickListener(this);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Known asset pages go through load() to keep the history. Any other URL opens in
                // an external viewer. Returning true stops the WebView from loading it itself.
                Integer title = titles.get(url);
                if (title != null) {
                    load(url);
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "No activity to handle " + url, e);
                    }
                }

                return true;
            }
        });
    }

    /**
     * Sets the window title.
     *
     * @param titleId String resource ID.
     */
    private void setTitle(int titleId) {
        Activity activity = getParentActivity();
        if (activity != null) {
            activity.setTitle(getString(titleId));
        }
    }

    /**
     * Adds a fresh link to the history. This missing from the member history because it is loaded.
     *
     * @param link URL to add to history.
     */
    private void addHistory(String link) {
        // Moving an existing entry to the end keeps each URL once. Null or empty, as before the
        // first load, is not stored.
        if (!StringUtils.isEmpty(link)) {
            history.remove(link);
            history.add(link);
        }
    }

    /**
     * Load a URL to the WebView.
     *
     * @param link URL to load.
     */
    private void load(String link) {
        // Skips empty links and the link already shown (case-insensitive), so repeated taps add no
        // history.
        if (!StringUtils.isEmpty(link) && !(this.link != null && this.link.equalsIgnoreCase(link))) {
            Integer title = titles.get(link);
            if (title != null) {
                setTitle(title);
            }

            // The target leaves the stack and the page being left is pushed. Example: showing A
            // with [B], opening B gives [A].
            history.remove(link);
            addHistory(this.link);

            Log.d(TAG, "title: " + (title != null ? getString(title) : null) + " url: " + link);

            this.link = link;
            webView.loadUrl(link);
        }
    }

    /**
     * Returns false when there is nothing to go back to, leaving back handling to the caller.
     */
    public boolean onBackPressed() {
        if (history.isEmpty()) {
            return false;
        }

        String link = history.get(history.size() - 1);
        history.remove(history.size() - 1);

        // Clearing the current link stops load() from pushing the page being left, so going back
        // never adds a forward entry. It also defeats the same-link check.
        this.link = null;
        load(link);

        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == btnOk) {
            getParentActivity().onBackPressed();
        }
    }
}
