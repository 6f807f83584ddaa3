/*
 * Shows the user's past bookings, read from preference keys strBookingHistory1, strBookingHistory2
 * and so on up to the first missing key, with each pipe-delimited record parsed into a
 * BookingHistory. If any records exist, a BookingHistoryAdapter fills the list, and tapping a row
 * opens BHistoryViewActivity with a confirmation URL built from that row's ids; otherwise a status
 * message replaces the list and the Clear control is hidden. Clear deletes stored records and
 * rebuilds the screen by running onCreate again. An exception during setup becomes a device and
 * app report in a dialog that offers to email it and then closes the activity.
 */
package com.bt.fam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.fam.R;
import com.bt.fam.listeners.BottomTabListener;
import com.bt.fam.provider.BookingHistoryAdapter;
import com.bt.fam.util.Preferences;
import com.bt.fam.util.WebUtilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

public class BookingHistoryActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private View vwClear;
	Preferences pref;
	private ArrayList<BookingHistory> bkhList = null;
	private BookingHistoryAdapter adapter = null;
	private int counter = 0;
	private final String APP_CODE = "ANDFAM";
	private ListView bkgHistoryList;
	/**
	 * Text prefixed for the error report; a failure before either is assigned leaves it null, and
	 * string concatenation then prints "null".
	 */
	String strVersionCode, strDatetime;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.shows_view_layout);
			strVersionCode = "\n\tVersion : "
					+ getPackageManager()
							.getPackageInfo(getPackageName(), 0).versionName;
			Date d = new Date();
			strDatetime = "\n\tDate : " + d.toString();
			vwClear = findViewById(R.id.lytRegion);
			bkgHistoryList = (ListView) findViewById(R.id.list);
			// Must run after vwClear is assigned, because setupViews looks up the Clear label
			// inside it.
			setupViews();
			// A fresh list on every run, so rerunning onCreate after Clear does not append to old
			// rows.
			bkhList = new ArrayList<BookingHistory>();

			pref = new Preferences(this);

			counter = 0;
			// Keys are read in order from 1, and the first absent number ends the loop, so stored
			// keys 1, 2 and 4 would show only two rows.
			while (true) {
				counter++;
				String bkhData = pref
						.getPreference("strBookingHistory" + counter);

				if (bkhData == null) {
					break;
				}
				// The pipe is escaped because split takes a regex. A record needs five fields.
				// Empty fields are kept, so "B1|M|C|D||" gives an empty transaction id.
				String[] arrBkh = bkhData.split("\\|", -1);
				BookingHistory bkhItem = new BookingHistory();
				bkhItem.strBookingId = arrBkh[0];
				bkhItem.strMovieName = arrBkh[1];
				bkhItem.strCinemaName = arrBkh[2];
				bkhItem.strDate = arrBkh[3];
				bkhItem.strTransactionId = arrBkh[4];

				bkhList.add(bkhItem);
			}
			// With an empty list the adapter and item listener are never set.
			if (bkhList.size() > 0) {
				adapter = new BookingHistoryAdapter(this,
						R.layout.bkghistory_item, bkhList);
				bkgHistoryList.setAdapter(adapter);
				bkgHistoryList.setOnItemClickListener(this);
				adapter.notifyDataSetChanged();
			} else {
				TextView tv = (TextView) findViewById(R.id.txtBkgStatus);
				vwClear.setVisibility(View.GONE);
				tv.setGravity(Gravity.CENTER);
				tv.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			// The stack trace is captured as text and joined with the OS release, brand, model,
			// network type, date and version into one report string.
			StringWriter writerStr = new StringWriter();
			PrintWriter myPrinter = new PrintWriter(writerStr);
			e.printStackTrace(myPrinter);
			String stackTraceStr = "\n Phone Details : " + "\n\t Version :"
					+ android.os.Build.VERSION.RELEASE + "\n\t Device Name : "
					+ android.os.Build.BRAND + ":" + android.os.Build.MODEL
					+ "\n" + WebUtilities.getNetworkType(getApplicationContext())
					+ "\nApplication Details : " + "\n\t APP_CODE = MOBAND "
					+ "\n\t Filter : - " + strDatetime + " " + strVersionCode
					+ "\n Error Details :\n\t" + writerStr.toString();
			showErrorDialog(stackTraceStr);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setupViews() {
		// The click handler below reads this field when clicked, so it uses whichever Preferences
		// instance onCreate assigned last.
		pref = new Preferences(BookingHistoryActivity.this);
		// Set the top bar status
		final ImageView titleImage = (ImageView) findViewById(R.id.title_image);
		final TextView titleText = (TextView) findViewById(R.id.title_label);
		final TextView txtClear = (TextView) vwClear
				.findViewById(R.id.txtRegion);
		final Button btnBack = (Button) findViewById(R.id.btn_Back);

		titleImage.setVisibility(View.VISIBLE);
		vwClear.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.GONE);
		txtClear.setVisibility(View.VISIBLE);

		txtClear.setBackgroundResource(R.drawable.blue_button);
		txtClear.setText("Clear");

		txtClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes numbered keys from 1 while the counter is below
				// getCountOfBookingHistory, then commits once after the loop.
				for (int counter = 1; counter < pref
						.getCountOfBookingHistory(); counter++) {
					pref.remove("strBookingHistory" + counter);
				}
				pref.commit();
				// Rerunning onCreate inflates the layout again, rewires every listener and reloads
				// whatever keys remain, so the list reflects the removal.
				onCreate(null);
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final View vwHome = findViewById(R.id.vwHome);
		final View vwHelp = findViewById(R.id.vwHelp);
		final View vwAbout = findViewById(R.id.vwAbout);

		vwHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// About and Help get separate BottomTabListener instances.
		vwAbout.setOnClickListener(new BottomTabListener());
		vwHelp.setOnClickListener(new BottomTabListener());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The record comes from the row view's tag, not from position, so the adapter must tag
		// each row with its BookingHistory.
		BookingHistory bkh = (BookingHistory) view.getTag();
		String strBookingId = bkh.strBookingId;
		String strTransactionId = bkh.strTransactionId;
		Intent elIntent = new Intent(this, BHistoryViewActivity.class);

		// Booking and transaction ids are appended to the query string as stored, without URL
		// encoding.
		elIntent.putExtra("strConfirmationUrl",
				"https://booking.example/m5/confirmation.aspx?APPC="
						+ APP_CODE + "&BOOKINGID=" + strBookingId
						+ "&lngTransId=" + strTransactionId);
		this.startActivity(elIntent);
	}

	/**
	 * Holds one stored record; fields map in order to the five pipe-separated values.
	 */
	public static class BookingHistory {

		public String strBookingId;
		public String strMovieName;
		public String strCinemaName;
		public String strDate;
		public String strTransactionId;
	}

	/**
	 * The dialog cannot be cancelled, so its single button is the only way out; it opens a chooser
	 * for a plain-text email carrying the report, then finishes the activity.
	 */
	void showErrorDialog(final String errorMessage) {
		new AlertDialog.Builder(this)
				.setTitle(this.getString(R.string.strTitle))
				.setCancelable(false)
				.setMessage(errorMessage)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("Send this Report",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent emailIntent = new Intent(
										Intent.ACTION_SEND);
								emailIntent.setType("text/plain");
								emailIntent.putExtra(
										android.content.Intent.EXTRA_EMAIL,
										new String[] { "error-report@mail.example" });
								emailIntent
										.putExtra(
												android.content.Intent.EXTRA_SUBJECT,
												"Movie Tickets-Error Log");
								emailIntent.putExtra(
										android.content.Intent.EXTRA_TEXT, errorMessage);
								startActivity(Intent.createChooser(emailIntent,
										"Send Error..."));
								finish();
							}
						}).show();
	}
}
