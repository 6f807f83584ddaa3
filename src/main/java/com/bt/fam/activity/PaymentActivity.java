/*
 * Runs a payment flow inside a WebView and returns the user to MovieListActivity when the flow
 * ends, fails or is abandoned. onCreate reads booking details from the Intent, builds the payment
 * URL and loads it. MyWebViewClient watches each page start: home or site-root pages end the
 * activity, and a confirmation page saves a booking-history entry to Preferences. Going Home
 * before confirmation offers to cancel, which runs CancelTrans in the background. Failures in
 * onCreate, onKeyDown and onPageStarted become a device-and-booking report that the user can send
 * through a share chooser.
 */
package com.bt.fam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bt.fam.R;
import com.bt.fam.listeners.BottomTabListener;
import com.bt.fam.util.Preferences;
import com.bt.fam.util.SeatlayoutParser;
import com.bt.fam.util.Urls;
import com.bt.fam.util.WebUtilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class PaymentActivity extends Activity {

	/**
	 * Shared progress overlay; onPageStarted replaces it with a new non-cancelable Dialog for
	 * every page load, and onPageFinished and onReceivedError dismiss it.
	 */
	Dialog m_ProgressDialog;

	private Preferences pref;
	private final String APP_CODE = "ANDFAM";
	private WebView wv;
	private String strUrl;
	private String strBookingId;
	private String strMovieName, strVenueName, strDate;
	private String strSessionId;
	private String strVersionCode;
	private String strDatetime;
	private String strIMEI;
	private String strOSVersion;
	private String strDeviceType;
	private String strTransactionId;
	private String strVenueCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.payment_view);

			findViewById(R.id.topView).setVisibility(View.GONE);
			// Both values are stored with newline and label prefixes so they can be appended as-is
			// to the error reports.
			strVersionCode = "\n\tVersion : "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			Date d = new Date();
			strDatetime = "\n\tDate : " + d.toString();

			pref = new Preferences(PaymentActivity.this);
			TelephonyManager teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Device ID, OS release and brand:model are collected here only to be sent as query
			// parameters of the payment URL.
			strIMEI = teleManager.getDeviceId();
			strOSVersion = android.os.Build.VERSION.RELEASE;
			strDeviceType = android.os.Build.BRAND + ":" + Build.MODEL;

			// All Intent extras may be null; they are concatenated into the URL and reports as the
			// text "null" rather than failing.
			strTransactionId = getIntent().getStringExtra("TransactionId");
			strBookingId = getIntent().getStringExtra("BookingId");
			strVenueCode = getIntent().getStringExtra("VenueCode");

			strVenueName = getIntent().getStringExtra("VenueName");
			strDate = getIntent().getStringExtra("Date");
			strMovieName = getIntent().getStringExtra("MovieName");
			strSessionId = getIntent().getStringExtra("SessionId");

			// Cancelable only until the first page starts, when onPageStarted swaps in a
			// non-cancelable dialog.
			m_ProgressDialog = new Dialog(PaymentActivity.this, android.R.style.Theme_Panel);
			m_ProgressDialog.setContentView(R.layout.progress);
			m_ProgressDialog.setCancelable(true);

			setupViews();
			wv = (WebView) findViewById(R.id.webView1);
			wv.getSettings().setSupportZoom(false);
			wv.getSettings().setJavaScriptEnabled(true);
			// With no-cache loading and the cache and history cleared, each payment page is
			// fetched fresh rather than served from an earlier session.
			wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			wv.clearHistory();
			wv.clearCache(true);
			wv.setWebViewClient(new MyWebViewClient());
			wv.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
					if (!isFinishing()) {
						new AlertDialog.Builder(PaymentActivity.this).setTitle(R.string.strTitle)
								.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.confirm();
									}
								}).setCancelable(false).create().show();
					}
					return true;
				};
			});
			// strUDID and strPhoneName are sent empty; the other parameters carry the app code,
			// booking, transaction and device values read above.
			strUrl = "https://in.tickets.example/m5/go/?ac=" + APP_CODE + "&bid=" + strBookingId + "&tid="
					+ strTransactionId + "&strUDID=&strIMEI=" + strIMEI
					+ "&strOSVersion=" + strOSVersion + "&strDeviceType="
					+ strDeviceType + "&strPhoneName=&strOSName=ANDROID&type=3";
			wv.loadUrl(strUrl);
		} catch (Exception e) {
			// Any setup failure is turned into a text report of device, network, app and booking
			// details plus the stack trace.
			StringWriter writerStr = new StringWriter();
			PrintWriter myPrinter = new PrintWriter(writerStr);
			e.printStackTrace(myPrinter);
			String stackTraceStr = "\n Phone Details : \n\t" + " Version :"
					+ android.os.Build.VERSION.RELEASE + "\n\t" + " Device Name : "
					+ android.os.Build.BRAND + ":" + Build.MODEL + "\n"
					+ WebUtilities.getNetworkType(getApplicationContext())
					+ "\nApplication Details : \n\t" + " APP_CODE = " + APP_CODE
					+ " \n\t" + " Filter : - " + strDatetime + "\n"
					+ " Session Id -" + strSessionId + strVersionCode
					+ "\nBooking Id- " + strBookingId + "\nTransaction Id"
					+ strTransactionId + "\n" + " Error Details :" + "\n\t"
					+ writerStr.toString();
			showErrorDialog(stackTraceStr);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The dialog cannot be dismissed by Back or tapping outside; its only button opens a share
	 * chooser with the report as plain text and then finishes this activity. Nothing is shown if
	 * the activity is already finishing.
	 */
	void showErrorDialog(final String errorMessage) {
		if (!isFinishing()) {
			new AlertDialog.Builder(PaymentActivity.this)
					.setTitle(getString(R.string.strTitle))
					.setCancelable(false)
					.setMessage(errorMessage)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton("Send this Report",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Intent emailIntent = new Intent(
											android.content.Intent.ACTION_SEND);
									emailIntent.setType("text/plain");
									emailIntent.putExtra(Intent.EXTRA_EMAIL,
											new String[] { "moberror@tickets.example" });
									emailIntent.putExtra(Intent.EXTRA_SUBJECT,
											"Example Theatres-Error Log");
									emailIntent.putExtra(Intent.EXTRA_TEXT, errorMessage);
									PaymentActivity.this.startActivity(Intent.createChooser(
											emailIntent, "Send Error..."));
									finish();
								}
							}).create().show();
		}
	}

	/* To override the back key so that it doesn't go back to previous pages */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the confirmation page Back returns true, so the key is consumed; on any other page it
		// returns false without calling super. The super call below is reached only for other keys
		// or when reading the URL throws.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				String strUrl = Urls.getUrl(wv.getUrl());
				return strUrl.toLowerCase().contains("confirmation.aspx");
			} catch (Exception e) {
				StringWriter writerStr = new StringWriter();
				PrintWriter myPrinter = new PrintWriter(writerStr);
				e.printStackTrace(myPrinter);
				String stackTraceStr = "\n Phone Details : \n\t" + " Version :"
						+ android.os.Build.VERSION.RELEASE + "\n\t"
						+ " Device Name : " + android.os.Build.BRAND + ":"
						+ Build.MODEL + "\n"
						+ WebUtilities.getNetworkType(getApplicationContext())
						+ "\nApplication Details : \n\t" + " APP_CODE = "
						+ APP_CODE + " \n\t" + " Filter : - " + strDatetime + "\n"
						+ " Session Id -" + strSessionId + strVersionCode
						+ "\nBooking Id- " + strBookingId + "\nTransaction Id"
						+ strTransactionId + "\n" + " Error Details :" + "\n\t"
						+ writerStr.toString();
				showErrorDialog(stackTraceStr);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/* To setup the bottom tab views */
	private void setupViews() {

		View vwHome = findViewById(R.id.vwHome);
		View vwBkgHistory = findViewById(R.id.vwBKGHistory);
		View vwHelp = findViewById(R.id.vwHelp);
		View vwAbout = findViewById(R.id.vwAbout);

		vwHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaving from the confirmation page needs no prompt; on any other page the user
				// must confirm before CancelTrans asks the server to cancel.
				String strUrl = Urls.getUrl(wv.getUrl());
				if (strUrl.toLowerCase().contains("confirmation.aspx")) {

					Intent intent = new Intent(PaymentActivity.this, MovieListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					startActivity(intent);
					finish();
				} else {
					if (!isFinishing()) {
						new AlertDialog.Builder(PaymentActivity.this)
								.setTitle(R.string.strTitle)
								.setMessage(
										"Do you want to cancel the transaction.")
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												new CancelTrans().execute();
											}
										})
								.setNegativeButton("No", new DialogInterface.OnClickListener() {
											// "No" does nothing, leaving the user on the current
											// payment page.
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										}).create().show();
					}
				}
			}
		});

		vwBkgHistory.setOnClickListener(new BottomTabListener());
		vwHelp.setOnClickListener(new BottomTabListener());
		vwAbout.setOnClickListener(new BottomTabListener());
	}

	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling aborts any load whose certificate fails validation.
			handler.cancel();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			try {
				Log.w("ACCPTURL", url);
				// Both branches end with a fresh non-cancelable dialog; the only difference is
				// dismissing the old one first so it is not left on screen.
				if (m_ProgressDialog.isShowing()) {
					m_ProgressDialog.dismiss();
					m_ProgressDialog = new Dialog(PaymentActivity.this, android.R.style.Theme_Panel);
					m_ProgressDialog.setContentView(R.layout.progress);
					m_ProgressDialog.setCancelable(false);
				} else {
					m_ProgressDialog = new Dialog(PaymentActivity.this, android.R.style.Theme_Panel);
					m_ProgressDialog.setContentView(R.layout.progress);
					m_ProgressDialog.setCancelable(false);
				}
				String strPagePath = Urls.getUrl(url);
				// Reaching the site's home page or root means the payment flow is over, so loading
				// stops and the user goes back to the movie list, clearing activities above it.
				if (strPagePath.toLowerCase().contains("home.aspx")) {
					wv.stopLoading();

					Intent intent = new Intent(PaymentActivity.this, MovieListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					startActivity(intent);
					finish();
				} else if (url.equalsIgnoreCase("http://in.tickets.example") || url.equalsIgnoreCase("http://in.tickets.example/m5/") || url.equalsIgnoreCase("https://in.tickets.example/") || url.equalsIgnoreCase("http://www.tickets.example/")) {
					wv.stopLoading();

					Intent intent = new Intent(PaymentActivity.this, MovieListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					startActivity(intent);
					finish();
				} else {

					if (strPagePath.toLowerCase().contains("confirmation.aspx")) {
						// Entry fields are joined with "|" and a trailing "|", e.g. booking 101,
						// movie M, venue V, date D, transaction 55 gives "101|M|V|D|55|". It is
						// stored under "strBookingHistory" plus the current count from
						// Preferences.
						String strBkgHistory = strBookingId + "|" + strMovieName + "|" + strVenueName + "|" + strDate + "|" + strTransactionId + "|";
						int counter = pref.getCountOfBookingHistory();
						pref.setPreference("strBookingHistory" + counter, strBkgHistory).commit();
					}

					if (!isFinishing()) {
						// The overlay is shown only for pages that stay in this activity; the
						// redirect branches above finish without showing it.
						m_ProgressDialog.show();
					}
					super.onPageStarted(view, url, favicon);
				}

			} catch (Exception ex) {
				StringWriter writerStr = new StringWriter();
				PrintWriter myPrinter = new PrintWriter(writerStr);
				ex.printStackTrace(myPrinter);
				// Unlike the other reports, this one omits the session, booking and transaction
				// IDs.
				String stackTraceStr = "\n Phone Details : \n\t" + " Version :"
						+ android.os.Build.VERSION.RELEASE + "\n\t"
						+ " Device Name : " + android.os.Build.BRAND + ":"
						+ Build.MODEL + "\n"
						+ WebUtilities.getNetworkType(PaymentActivity.this
								.getApplicationContext())
						+ "\nApplication Details : \n\t" + " APP_CODE = "
						+ APP_CODE + " \n\t" + " Filter : - " + strDatetime
						+ " " + strVersionCode + "\n"
						+ " Error Details :" + "\n\t"
						+ writerStr.toString();
				showErrorDialog(stackTraceStr);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing the cache after each page keeps payment pages from being stored between
			// loads.
			wv.clearCache(true);
			if (m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
			if (m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}

			// The page is blanked so the WebView's own error page is not shown behind the dialog.
			wv.loadData("", "text/html", "UTF-8");
			if (!isFinishing()) {
				new AlertDialog.Builder(PaymentActivity.this)
						.setTitle(R.string.strTitle)
						.setMessage(R.string.strConnectionError)
						.setCancelable(false)
						.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// Retry reloads the exact URL that failed, which is
										// captured as a final parameter.
										wv.loadUrl(failingUrl);
									}
								})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(PaymentActivity.this, MovieListActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										finish();
									}
								}).create().show();
			}
		}

	}

	/* Calls the doTrans services to cancel the transaction */
	private class CancelTrans extends AsyncTask<Void, Void, String> implements DialogInterface.OnCancelListener {
		/**
		 * Shadows the activity's m_ProgressDialog, so this task's overlay never interferes with
		 * the page-load overlay.
		 */
		private Dialog m_ProgressDialog;
		private String strResult;
		private String strError;

		public CancelTrans() {
			m_ProgressDialog = new Dialog(PaymentActivity.this, android.R.style.Theme_Panel);
		}

		@Override
		protected String doInBackground(Void... params) {

			try {
				// Sends a CANCELTRANS request for this venue and transaction; the trailing empty
				// arguments are passed blank.
				strResult = WebUtilities.doTrans(APP_CODE, strVenueCode, strTransactionId, "CANCELTRANS", "webuser", "", "", "", "", "", "", "", "", "");

				// A null or empty reply is treated as a network failure, which onPostExecute
				// reports with the generic network error text.
				if (strResult == null || strResult.equals("")) {
					return null;
				} else {
					SeatlayoutParser parser = new SeatlayoutParser(strResult);
					// An explicit failure keeps the server's strException message in strError for
					// onPostExecute to show; setting strResult to null sends the task down the
					// error branch.
					if (parser.getResults("blnSuccess").equals("false")) {
						m_ProgressDialog.dismiss();
						strResult = null;
						strError = parser.getResults("strException");
					}
				}
			} catch (Exception e) {
				// Any exception is also treated as a failure, but strError stays null, so the
				// generic network error text is shown.
				strResult = null;
			}

			return strResult;
		}

		@Override
		protected void onPreExecute() {
			// progress dialog
			m_ProgressDialog.setContentView(R.layout.progress);
			// The overlay blocks the screen until onPostExecute dismisses it.
			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.setOnCancelListener(this);
			m_ProgressDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			// Any non-empty reply that was not flagged as a failure counts as a completed
			// cancellation, and the user goes back to the movie list.
			if (result != null && !result.equals("")) {
				strResult = null;
				cancel(true);
				if (m_ProgressDialog.isShowing()) {
					m_ProgressDialog.dismiss();
				}

				Intent intent = new Intent(PaymentActivity.this, MovieListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(intent);
				finish();
				cancel(true);
			} else {
				if (m_ProgressDialog.isShowing()) {
					m_ProgressDialog.dismiss();
				}

				if (!isFinishing()) {
					new AlertDialog.Builder(PaymentActivity.this)
							.setTitle(R.string.strTitle)
							.setMessage(strError != null ? strError
									: PaymentActivity.this.getText(R.string.strNetworkError))
							.setCancelable(true)
							.setPositiveButton("Retry",	new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// An AsyncTask can run only once, so Retry starts a
											// new CancelTrans instance.
											new CancelTrans().execute();
										}
									})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(PaymentActivity.this, MovieListActivity.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

											startActivity(intent);
											finish();
										}
									}).create().show();
				}
			}
		}

		/**
		 * Stops the task, discards any result and closes the overlay when its dialog is cancelled.
		 */
		public void onCancel(DialogInterface dialog) {
			cancel(true);
			strResult = null;
			dialog.dismiss();
		}
	}
}
