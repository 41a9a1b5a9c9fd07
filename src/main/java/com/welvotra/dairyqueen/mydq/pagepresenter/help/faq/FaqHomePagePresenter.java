/*
 * Shows help FAQ pages in a WebView, starting at a given link or at the FAQ root. Links inside the
 * FAQ site open in the same view, and any other link is handed to an external app. The caller asks
 * goBackShouldClose on back presses so that FAQ history is walked back before the page closes.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.help.faq;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvotra.dairyqueen.mydq.R;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaqHomePagePresenter extends PagePresenter {
	private static final String TAG = FaqHomePagePresenter.class.getSimpleName();
	private static final String DQ_FAQ_URL_PATTERN = "HTTP://HELP.EXAMPLE(/\\S{2}\\-\\S{2})?/APP/FAQ/(\\S+)?";

	public static final String DQ_FAQ_ROOT_URL = "http://help.example/App/FAQ/";

	@UiField
	private WebView webFaq;

	public FaqHomePagePresenter(Context context, String link) {
		super(context, R.layout.page_faq_home);
		setupUi(link);
	}

	public FaqHomePagePresenter(Context context) {
		super(context, R.layout.page_faq_home);
		setupUi(DQ_FAQ_ROOT_URL);
	}

	/**
	 * webFaq is dereferenced here, so it must already be bound when the constructors call this.
	 */
	private void setupUi(String link) {
		setupWebView(link);
	}

	private void setupWebView(String link) {
		webFaq.getSettings().setJavaScriptEnabled(true);
		webFaq.loadUrl(link);
		webFaq.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the URL itself, so FAQ URLs are
				// loaded explicitly here.
				if (isAFaqUrl(url)) {
					view.loadUrl(url);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// No app can open the link, so the click is only logged.
						Log.w(TAG, "No activity to handle " + url, e);
					}
				}

				return true;
			}
		});
	}

	/*
	 * Return true if you want to close this presenter.
	 */
	public boolean goBackShouldClose() {
		// With history, the view steps back and the page stays open; without history, true tells
		// the caller to close it.
		boolean canGoBack = webFaq.canGoBack();

		if (canGoBack) {
			webFaq.goBack();
		}

		return !canGoBack;
	}

	private static boolean isAFaqUrl(String url) {
		Pattern p = Pattern.compile(DQ_FAQ_URL_PATTERN);
		Matcher m = p.matcher(url.toUpperCase());
		
		Log.d(TAG, "isAFaqUrl (" + url + ")=" + m.matches());
		return m.matches();
	}

}
