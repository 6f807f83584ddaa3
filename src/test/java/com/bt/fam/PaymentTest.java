/*
 * Books one seat through to the payment screen and then steps through the payment pages. A WebView
 * loads nothing under Robolectric, so visit sets the address and calls the client's page callbacks
 * by hand in the order of a real load. The tests check that the confirmation page stores a history
 * record, that Home asks before it cancels, that the site's home page returns to the movie list,
 * and that a page error offers retry or cancel.
 */
package com.bt.fam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bt.fam.activity.MovieListActivity;
import com.bt.fam.activity.PaymentActivity;
import com.bt.fam.activity.SeatLayoutActivity;
import com.bt.fam.activity.ShowInfoActivity;
import com.bt.fam.stub.AppLauncher;
import com.bt.fam.util.Preferences;

import org.junit.Test;

/**
 * Job 10: the payment pages. The WebView fetches nothing under Robolectric, so these tests load
 * the pages' addresses and call its client's callbacks as a page load would.
 */
public class PaymentTest extends AppTestCase {

	/**
	 * Set by openPayment, which every test calls first.
	 */
	private PaymentActivity payment;
	private WebView webView;
	private WebViewClient client;

	private void openPayment() throws Exception {
		SeatLayoutActivity layout = BookingTest.seats(1);
		// A7 is a seat free in this show.
		BookingTest.seat(layout, "A", 7).performClick();
		click(layout, R.id.txtRegion);
		ShowInfoActivity summary = next(layout, ShowInfoActivity.class);
		click(summary, R.id.txtRegion);
		payment = next(summary, PaymentActivity.class);
		webView = (WebView) payment.findViewById(R.id.webView1);
		// The client that the payment screen installed, taken from the WebView's shadow.
		client = shadowOf(webView).getWebViewClient();
	}

	private void visit(String strUrl) {
		webView.loadUrl(strUrl);
		// Started, then finished, as a real page load would report.
		client.onPageStarted(webView, strUrl, null);
		client.onPageFinished(webView, strUrl);
		AppLauncher.idle();
	}

	@Test
	public void confirmationPageRecordsTheBookingAndHomeLeaves() throws Exception {
		openPayment();
		String strTransId = payment.getIntent().getStringExtra("TransactionId");
		// The first payment address carries the booking id and the transaction id.
		assertTrue(webView.getUrl().contains("bid=BK" + strTransId + "&tid=" + strTransId));
		// Visiting the confirmation page stores the booking as history record 1.
		visit("https://in.tickets.example/m5/confirmation.aspx?bid=BK" + strTransId);
		Preferences preferences = new Preferences(payment);
		String strRecord = preferences.getPreference("strBookingHistory1");
		assertTrue(strRecord, strRecord.startsWith("BK" + strTransId + "|The Long Monsoon|Starlight Central|"));
		assertTrue(strRecord.endsWith(" 10:00 AM|" + strTransId + "|"));
		// The count now names record 2, the next free one.
		assertEquals(2, preferences.getCountOfBookingHistory());
		click(payment, R.id.vwHome);
		next(payment, MovieListActivity.class);
	}

	@Test
	public void homeBeforeConfirmationAsksAndCancels() throws Exception {
		openPayment();
		click(payment, R.id.vwHome);
		assertEquals("Do you want to cancel the transaction.", alertMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		next(payment, MovieListActivity.class);
		// A cancelled payment stores no record.
		assertNull(new Preferences(payment).getPreference("strBookingHistory1"));
	}

	@Test
	public void siteHomePageReturnsToTheMovieList() throws Exception {
		openPayment();
		visit("https://in.tickets.example/m5/home.aspx");
		Intent intent = shadowOf(payment).getNextStartedActivity();
		assertEquals(MovieListActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void pageErrorOffersRetryAndCancel() throws Exception {
		openPayment();
		String strFailing = "https://in.tickets.example/m5/pay.aspx";
		// The error callback shows the connection-error dialog. Its positive button reloads the
		// page that failed.
		client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "failed", strFailing);
		AppLauncher.idle();
		assertEquals(payment.getString(R.string.strConnectionError), alertMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(strFailing, webView.getUrl());
		client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "failed", strFailing);
		AppLauncher.idle();
		// The second time the error is declined, which cancels and returns to the movie list.
		press(AlertDialog.BUTTON_NEGATIVE);
		next(payment, MovieListActivity.class);
	}
}
