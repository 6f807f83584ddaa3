/*
 * Last step before payment. The transaction's answer is parsed for its KEY=value details, which
 * are shown as text. The ids from the intent and the parsed movie, venue and date are kept in
 * fields. The Proceed handler copies them into PaymentActivity's intent; the Cancel handler gives
 * the venue code and transaction id to CancelTrans.
 */
package com.bt.fam.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bt.fam.R;
import com.bt.fam.contentLoaders.CancelTrans;
import com.bt.fam.util.SeatlayoutParser;
import com.bt.fam.util.UIUtilities;

/**
 * The booking summary: shows the GETBOOKINGINFO answer ("Result") of the transaction. Proceed
 * opens the payment pages; Cancel cancels the transaction.
 */
public class ShowInfoActivity extends Activity {

	/**
	 * Set in onCreate and read later by the click handlers; any that the parse failed to reach
	 * stay null.
	 */
	private String strTransactionId, strBookingId, strVenueCode, strVenueName, strMovieName, strDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_info);
		strTransactionId = getIntent().getStringExtra("TransactionId");
		strBookingId = getIntent().getStringExtra("BookingId");
		strVenueCode = getIntent().getStringExtra("VenueCode");
		try {
			SeatlayoutParser parser = new SeatlayoutParser(getIntent().getStringExtra("Result"));
			// The details sit inside the "strData" string, not as JSON fields, so it is split into
			// pairs first.
			parser.parseStrData(parser.getResults("strData"));
			strMovieName = parser.getStrDataResult("MOVIE");
			strVenueName = parser.getStrDataResult("VENUE");
			// A missing key reads as null, and string concatenation then puts the text "null" into
			// the date.
			strDate = parser.getStrDataResult("SHOWDATE") + " " + parser.getStrDataResult("SHOWTIME");
			((TextView) findViewById(R.id.txtBookingInfo)).setText("Movie : " + strMovieName + "\nVenue : "
					+ strVenueName + "\nDate : " + strDate + "\nSeats : " + parser.getStrDataResult("SEATS")
					+ "\nTickets : " + parser.getStrDataResult("TICKETS") + "\nAmount : "
					+ parser.getStrDataResult("AMOUNT"));
		} catch (Exception e) {
			// Any failure, such as an unreadable answer, only shows a toast; the screen still
			// opens.
			UIUtilities.showToast(this, R.string.strNetworkError);
		}
		// Runs even after a failed parse, so Cancel stays available.
		setupViews();
	}

	private void setupViews() {
		findViewById(R.id.title_image).setVisibility(View.GONE);
		findViewById(R.id.title_label).setVisibility(View.GONE);
		// The title bar's region view is reused as the Proceed button.
		TextView txtProceed = (TextView) findViewById(R.id.txtRegion);
		txtProceed.setBackgroundResource(R.drawable.blue_button);
		txtProceed.setText("Proceed");
		txtProceed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShowInfoActivity.this, PaymentActivity.class);
				intent.putExtra("TransactionId", strTransactionId);
				intent.putExtra("BookingId", strBookingId);
				intent.putExtra("VenueCode", strVenueCode);
				intent.putExtra("VenueName", strVenueName);
				intent.putExtra("Date", strDate);
				intent.putExtra("MovieName", strMovieName);
				// SessionId is not kept in a field; it is passed straight through from this
				// screen's own intent.
				intent.putExtra("SessionId", getIntent().getStringExtra("SessionId"));
				startActivity(intent);
			}
		});
		Button btnCancel = (Button) findViewById(R.id.btn_Back);
		btnCancel.setBackgroundResource(R.drawable.blue_button);
		btnCancel.setText("Cancel");
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling needs the same venue code and transaction id that Proceed passes on.
				new CancelTrans(ShowInfoActivity.this, strVenueCode, strTransactionId).execute();
			}
		});
	}
}
