/*
 * A dialog that fills its area with a WebView and loads the URL given at construction, with
 * JavaScript turned on. The layout is built in code in onCreate, not inflated, and on Honeycomb or
 * later the zoom controls are hidden. Setting a plain WebViewClient keeps followed links inside
 * the WebView.
 */
package com.welvotra.dairyqueen.mydq.dialog;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.welvotra.dairyqueen.mydq.R;

public class KMPushDialog extends Dialog {

	// Content URL.
	private final String url;

	public KMPushDialog(final Context context, final String url) {
		super(context, R.style.KMNotificationDialog);
		this.url = url;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		final RelativeLayout layout = new RelativeLayout(getContext());
		final WebView webView = new WebView(getContext());
		final RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		super.onCreate(savedInstanceState);
		layout.setLayoutParams(layoutParam);
		webView.setLayoutParams(layoutParam);
		layout.addView(webView);

		webView.getSettings().setJavaScriptEnabled(true);

		// The SDK level is parsed from the string form; setDisplayZoomControls exists only from
		// Honeycomb on, so older devices skip it.
		int sdk = Integer.valueOf(android.os.Build.VERSION.SDK);
		if (sdk >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			webView.getSettings().setDisplayZoomControls(false);
		}

		// Without a client, the WebView would hand link navigation to an outside browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);

		setContentView(layout);
	}
}
