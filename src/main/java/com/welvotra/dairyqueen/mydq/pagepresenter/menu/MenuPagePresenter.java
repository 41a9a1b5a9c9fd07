/*
 * Shows the menu web page inside an embedded WebView with JavaScript enabled, loading the
 * full-menu page when the presenter is built. Links whose URL matches the site's Menu path pattern
 * keep loading in the WebView, while all other links go to whichever app handles an ACTION_VIEW
 * intent. Entering and leaving the page each send one analytics event, and the host can drive back
 * navigation through canWebGoBack and webGoBack.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.menu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsTypes;
import com.welvotra.dairyqueen.mydq.analytics.AnalyticsUtils;
import com.dradelio.libdroid.presenter.PagePresenter;
import com.dradelio.libdroid.presenter.UiField;

/**
 * Menu page presenter.
 */
public class MenuPagePresenter extends PagePresenter {
	private static final String DQ_MENU_URL = "http://www.dessertchain.example/us-en/Menu/";
	private static final String DQ_MENU_FULL_URL = DQ_MENU_URL + "Full-Menu/";
	/**
	 * String.matches needs the whole URL to fit, so any single path segment before /Menu/ passes,
	 * e.g. ".../us-en/Menu/Cakes" stays in the WebView, while an https link or one without /Menu/
	 * goes to an external app.
	 */
	private static final String DQ_URL_PATTERN = "http:\\/\\/www\\.dessertchain\\.example\\/[^/]+\\/Menu\\/.*";

	@UiField
	private WebView webMenu;

	/**
	 * Constructor.
	 * @param context Context.
	 */
	public MenuPagePresenter(Context context) {
		super(context, R.layout.page_menu);
		// webMenu must already be bound when this runs, because setupWebView dereferences it right
		// away.
		setupWebView();
	}

	@Override
	public void aboutToEnter() {
		AnalyticsUtils.createEvent(AnalyticsTypes.EventType.OPENED_MENU).send();
	}

	@Override
	public void aboutToLeave() {
		AnalyticsUtils.createEvent(AnalyticsTypes.EventType.CLOSED_MENU).send();
	}

	/**
	 * Sets up web-view.
	 */
	private void setupWebView() {
		webMenu.getSettings().setJavaScriptEnabled(true);
		webMenu.loadUrl(DQ_MENU_FULL_URL);
		webMenu.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true for both branches stops the WebView's default handling, so a
				// matching URL loads only through the explicit loadUrl below.
				if (url.matches(DQ_URL_PATTERN)) {
					view.loadUrl(url);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// No app handles this link; the page stays as it is.
					}
				}
				return true;
			}
		});
	}

	/**
	 * @return true if it is possible to go back in the web history.
	 */
	public boolean canWebGoBack() {
		return webMenu.canGoBack();
	}

	/**
	 * Goes back in web history.
	 */
	public void webGoBack() {
		webMenu.goBack();
	}
}
