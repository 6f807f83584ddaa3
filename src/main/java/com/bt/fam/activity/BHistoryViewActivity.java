/*
 * Displays a booking's confirmation page full-screen in the app. The list screen's title bar and
 * bottom tabs frame a WebView that loads the intent's URL.
 */
package com.bt.fam.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bt.fam.R;
import com.bt.fam.util.UIUtilities;

/**
 * Shows one stored booking's confirmation page, the "strConfirmationUrl" extra, in a WebView.
 */
public class BHistoryViewActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_view);
		UIUtilities.setupListScreen(this, "Booking");
		WebView wv = (WebView) findViewById(R.id.webView1);
		// Scripts on the confirmation page run only because JavaScript is switched on here.
		wv.getSettings().setJavaScriptEnabled(true);
		// Without a WebViewClient the WebView would hand the URL and its redirects to an outside
		// browser; this keeps navigation inside the view.
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl(getIntent().getStringExtra("strConfirmationUrl"));
	}
}
