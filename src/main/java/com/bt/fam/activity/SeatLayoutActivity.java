/*
 * Draws a cinema seat map from a delimited string passed in the launching intent, lets the user
 * pick seats per area category, and submits the picks to a web service before opening a
 * booking-info screen. onCreate parses the area records into AreaCategory objects keyed by area
 * id, then adds to the TableLayout a header per category followed by one TableRow per seat row,
 * each row tagged with its category. Seat taps reach onClick, which reads the row's tag to count
 * picks against that category's quota. Proceed builds strSetSelectedSeats from every category's
 * picked views and runs SetSelectedSeatsTrans, while Back, Cancel and Home all lead to
 * CancelTrans.
 */
package com.bt.fam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bt.fam.R;
import com.bt.fam.contentLoaders.CancelTrans;
import com.bt.fam.listeners.BottomTabListener;
import com.bt.fam.util.SeatlayoutParser;
import com.bt.fam.util.UIUtilities;
import com.bt.fam.util.WebUtilities;

import java.util.ArrayList;
import java.util.HashMap;

public class SeatLayoutActivity extends Activity implements View.OnClickListener {

	private String strResult, strTransactionId, strBookingId, strVenueCode,
			strSessionId, strEventCode;
	private int intTotalSeats;
	private String[] arrText = null, arrAreaDts = null, arrArea = null,
			arrRowDts = null, arrRow = null;
	/**
	 * Keyed by the area id field, which row parsing looks up by the first character of a seat
	 * token, so an area is only found when its id is that single character.
	 */
	private HashMap<String, AreaCategory> AreaCategories;

	private TableRow tblRow;
	private TextView txtLabel, txtHeader;
	private TableRow.LayoutParams parTblRow;
	private TableLayout.LayoutParams parTblLayout;
	/**
	 * Request payload for SETSELECTEDSEATS, rebuilt on each Proceed tap and reused unchanged by
	 * Retry.
	 */
	private String strSetSelectedSeats;

	private static final String APP_CODE = "ANDFAM";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.seat_layout);

			strResult = getIntent().getStringExtra("Result");
			strTransactionId = getIntent().getStringExtra("TransactionId");
			strBookingId = getIntent().getStringExtra("BookingId");
			strVenueCode = getIntent().getStringExtra("VenueCode");
			intTotalSeats = getIntent().getIntExtra("TotalSeats", 0);
			strSessionId = getIntent().getStringExtra("SessionId");
			strEventCode = getIntent().getStringExtra("EventCode");

			setupViews();
			// Expects "areas||rows", each half split on single "|"; a string with no "||" leaves
			// arrText with one element and the arrText[1] lookup throws into the catch below.
			arrText = strResult.split("\\|\\|");
			arrAreaDts = arrText[0].split("\\|");
			arrRowDts = arrText[1].split("\\|");

			AreaCategories = new HashMap<String, SeatLayoutActivity.AreaCategory>();

			for (String strAreas : arrAreaDts) {
				// Area record fields in order: description, id, code, number, selected flag,
				// quantity; for example "Gold:A:GLD:01:Y:2" gives key "A" and a quota of 2, and a
				// non-numeric quantity makes parseInt throw into the catch below.
				arrArea = strAreas.split(":");
				AreaCategory areaCat = new AreaCategory();
				areaCat.strAreaDescr = arrArea[0];
				areaCat.strAreaId = arrArea[1];
				areaCat.strAreaCode = arrArea[2];
				areaCat.strAreaNo = arrArea[3];
				areaCat.strIsSelected = arrArea[4];
				areaCat.intQuantitySel = Integer.parseInt(arrArea[5]);
				areaCat.intSelectedSeat = 0;
				AreaCategories.put(arrArea[1], areaCat);
			}

			TableLayout layout = (TableLayout) this.findViewById(R.id.layout);
			parTblRow = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
			parTblLayout = new TableLayout.LayoutParams(
					TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT);

			String strPrevCatKey = null;
			AreaCategory currCategory = null;
			for (int i = 0; i < arrRowDts.length; i++) {
				// Row record is "rowTag:label:seat:seat...", with each seat token holding the
				// category key at character 0, the status at character 1 and a two-digit seat id
				// at characters 2-3, so "A110" is category A, status 1, id 10.
				arrRow = arrRowDts[i].split(":");

				String strCurrCatKey = arrRow[2].substring(0, 1);
				// Rows arrive grouped by category, and only the first seat token of a row decides
				// the category for the whole row.
				if (strCurrCatKey.equals(strPrevCatKey)) {

					tblRow = new TableRow(this);
					tblRow.setPadding(0, 0, 10, 0);
					
					txtLabel = new TextView(this);
					txtLabel.setPadding(0, 0, 5, 0);
					txtLabel.setText(arrRow[1]);
					tblRow.addView(txtLabel,parTblRow);
						
					for (int k = 2; k < arrRow.length; k++) {
						ImageView imgView = new ImageView(this);

						String strStatus = arrRow[k].substring(1, 2);
						// Status 0 adds an ImageView with no background, which leaves a gap in the
						// row; status 2 and 3 images get no id and no listener, so they cannot be
						// tapped or reached by onClick's id walk.
						if (strStatus.equals("0")) {

						} else if (strStatus.equals("1")) {
							imgView.setBackgroundResource(R.drawable.w_chair);
							// Integer.parseInt("07") gives 7; onClick finds the next seat by
							// adding 1 to this id, so ids must run consecutively along a row for
							// multi-seat picks.
							int id = Integer.parseInt(arrRow[k].substring(2,4));
							imgView.setId(id);
							
							// The row tag becomes the RowNo field in the Proceed payload.
							imgView.setTag(arrRow[0]);
							imgView.setOnClickListener(this);
							
						} else if (strStatus.equals("2")) {
							imgView.setBackgroundResource(R.drawable.r_chair);

						} else if (strStatus.equals("3")) {
							imgView.setBackgroundResource(R.drawable.gy_chair);
						}
						tblRow.addView(imgView, parTblRow);
					}
					// onClick reads this tag through the seat's parent to find the category whose
					// quota applies.
					tblRow.setTag(currCategory);
					layout.addView(tblRow, parTblLayout);
				} else {
					// New category: add its header, then process the same row again
					currCategory = AreaCategories.get(strCurrCatKey);
					txtHeader = new TextView(this);
					txtHeader.setGravity(Gravity.CENTER);
					txtHeader.setTextColor(Color.BLACK);
					txtHeader.setBackgroundColor(Color.GRAY);
					txtHeader.setText(currCategory.strAreaDescr);
					layout.addView(txtHeader, parTblLayout);
					strPrevCatKey = strCurrCatKey;
					// Stepping i back makes the next pass reprocess this same row, which now
					// matches strPrevCatKey and is drawn under the new header.
					i--;
				}
			}

			// Added after all rows, so the screen graphic sits at the bottom of the table.
			ImageView imgSpacer = new ImageView(this);
			layout.addView(imgSpacer);
			
			ImageView imgSpacer2 = new ImageView(this);
			layout.addView(imgSpacer2);
			
			ImageView imgScreen = new ImageView(this);
			imgScreen.setPadding(0, 20, 0, 20);
			imgScreen.setBackgroundResource(R.drawable.screen);
			layout.addView(imgScreen);
		} catch (Exception ex) {
			// Any parse or layout failure ends here; the dialog cannot be dismissed without OK,
			// which closes the activity.
			if (!isFinishing())
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.strTitle))
						.setCancelable(false)
						.setMessage(
								"Something's not right here! Please try again after a while. \nYour patience is appreciated.")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										finish();
									}
								}).show();

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Show an error dialog with given string message.
	 */
	void showErrorDialog(final String errorMessage) {
		// The positive button hands the message to an ACTION_SEND chooser as plain-text body and
		// finishes the activity right after starting the chooser.
		if (!isFinishing())
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.strTitle))
					.setCancelable(false)
					.setMessage(errorMessage)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton("Send this Report",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent emailIntent = new Intent(
											android.content.Intent.ACTION_SEND);
									emailIntent.setType("text/plain");

									emailIntent
											.putExtra(
													android.content.Intent.EXTRA_EMAIL,
													new String[] { "errors@reports.example" });
									emailIntent
											.putExtra(
													android.content.Intent.EXTRA_SUBJECT,
													"Cinema App-Error Log");
									emailIntent.putExtra(
											android.content.Intent.EXTRA_TEXT,
											errorMessage);
									startActivity(Intent.createChooser(
											emailIntent, "Send Error..."));
									finish();
								}
							}).show();

	}

	/**
	 * Returning true for Back stops the default finish; the activity only leaves if the user
	 * confirms and CancelTrans runs, while "No" just closes the dialog.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (!isFinishing())
				new AlertDialog.Builder(SeatLayoutActivity.this)
						.setMessage(
								"Do you want to cancel the transaction.")
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										new CancelTrans(SeatLayoutActivity.this,
												strVenueCode, strTransactionId)
												.execute();
									}
								})
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {

									}
								}).create().show();

			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}

	private void setupViews() {
		ImageView titleImage = (ImageView) findViewById(R.id.title_image);
		TextView titleText = (TextView) findViewById(R.id.title_label);
		TextView txtProceed = (TextView) this.findViewById(R.id.txtRegion);
		Button btnCancel = (Button) findViewById(R.id.btn_Back);

		titleImage.setVisibility(View.GONE);
		titleText.setVisibility(View.GONE);
		btnCancel.setVisibility(View.GONE);

		txtProceed.setVisibility(View.VISIBLE);
		txtProceed.setBackgroundResource(R.drawable.blue_button);
		txtProceed.setText("Proceed");

		txtProceed.setOnClickListener(new View.OnClickListener() {

			@Override	
			public void onClick(View v) {
				
				// Payload begins with the total seat count and appends "|code|no|row|id" per
				// picked seat, ending with "|"; total 2 with seats 10 and 11 in row R of code X,
				// number 01 gives "|2|X|01|R|10|X|01|R|11|".
				strSetSelectedSeats = "|"+intTotalSeats;
				// HashMap order decides the order of categories in the payload; categories with
				// quota 0 are skipped.
				for (AreaCategory cat : SeatLayoutActivity.this.AreaCategories
						.values()) {
					if (cat.intQuantitySel > 0) {
						if (cat.intSelectedSeat == cat.intQuantitySel) {
							for(View view:cat.selectedSeatNos){
								String RowNo = (String)view.getTag();
								strSetSelectedSeats = strSetSelectedSeats+"|"+ cat.strAreaCode +"|"+cat.strAreaNo+"|"+
												RowNo +"|"+view.getId();
							}
						} else {
							// One category whose pick count differs from its quota aborts the
							// whole submit, so no request is sent.
							UIUtilities.showToast(SeatLayoutActivity.this, "Please select exactly "+cat.intQuantitySel+" seats of "+cat.strAreaDescr+" category", false);
							return;
						}
					}
					
				}
				strSetSelectedSeats = strSetSelectedSeats+"|";
				// A fresh task per tap, since an AsyncTask can execute only once.
				new SetSelectedSeatsTrans().execute();
			
			}
		});

		// The Cancel button ends up visible, and it cancels the transaction at once with no
		// confirmation.
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setBackgroundResource(R.drawable.blue_button);
		btnCancel.setText("Cancel");

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new CancelTrans(SeatLayoutActivity.this, strVenueCode,
						strTransactionId).execute();
			}
		});

		View vwHome = findViewById(R.id.vwHome), vwBkgHistory = findViewById(R.id.vwBKGHistory), vwHelp = findViewById(R.id.vwHelp), vwAbout = findViewById(R.id.vwAbout);

		// Home asks the same confirmation as the Back key before cancelling the transaction.
		vwHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isFinishing())
					new AlertDialog.Builder(SeatLayoutActivity.this)
							.setMessage(
									"Do you want to cancel the transaction.")
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											new CancelTrans(
													SeatLayoutActivity.this,
													strVenueCode,
													strTransactionId)
													.execute();
										}
									})
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

										}
									}).create().show();
			}

		});

		vwBkgHistory.setOnClickListener(new BottomTabListener());
		vwHelp.setOnClickListener(new BottomTabListener());
		vwAbout.setOnClickListener(new BottomTabListener());

	}

	@Override
	public void onClick(View v) {

		// The seat's parent is the TableRow built in onCreate, whose tag carries the AreaCategory.
		View parentView =(View)v.getParent();
		AreaCategory cat = (AreaCategory)parentView.getTag();
		int intSeatId = v.getId();
		// Seats this category can still take; quota 3 with 1 picked gives 2.
		int limit = cat.intQuantitySel - cat.intSelectedSeat;
		
		int ctrCheck = 0;
		// All seats of the category already chosen: reset the selection
		if(limit==0)
		{
			for(View view : cat.selectedSeatNos)
			{
				view.setBackgroundResource(R.drawable.w_chair);
			}
			cat.intSelectedSeat = 0;
			limit = cat.intQuantitySel - cat.intSelectedSeat;
			cat.selectedSeatNos = new ArrayList<View>();
			
			
		}
				
		// Select consecutive seats in this row starting at the clicked one, up to a chosen seat
		while (ctrCheck<limit){
			try{
				View view = parentView.findViewById(intSeatId);
				if(view!=null && !cat.selectedSeatNos.contains(view))
				{
					view.setBackgroundResource(R.drawable.g_chair);
						intSeatId+=1;
						ctrCheck+=1;
						cat.intSelectedSeat += 1;
						cat.selectedSeatNos.add(view);
				}
				else
					break;
			}
			catch(Exception ex){
				
			}
			
		}
	}

	/**
	 * One per area record; intSelectedSeat counts the views in selectedSeatNos, kept in tap order,
	 * and is checked against intQuantitySel on Proceed.
	 */
	private static class AreaCategory {

		String strAreaDescr; // Area Category
		String strAreaId;
		String strAreaCode;
		String strAreaNo;
		String strIsSelected;
		int intQuantitySel;
		int intSelectedSeat;
		ArrayList<View> selectedSeatNos = new ArrayList<View>();

		public String toString() {
			return "AreaCategory [strAreaDescr=" + strAreaDescr
					+ ", strAreaId=" + strAreaId + ", strAreaCode="
					+ strAreaCode + ", strAreaNo=" + strAreaNo
					+ ", strIsSelected=" + strIsSelected + ", intQuantitySel="
					+ intQuantitySel + ", intSelectedSeat=" + intSelectedSeat
					+ "]";
		}

	}

	/**
	 * Sends the picked seats and, only if the server reports success, fetches booking info, then
	 * opens ShowInfoActivity with that reply or shows a Retry/Cancel dialog.
	 */
	private class SetSelectedSeatsTrans extends AsyncTask<Void, Void, String>
			implements DialogInterface.OnCancelListener {
		/**
		 * This task's own reply, separate from the activity's strResult field.
		 */
		private String strResult;
		/**
		 * Full-panel dialog used as a progress overlay, built when the task is constructed on the
		 * UI thread.
		 */
		private Dialog m_ProgressDialog = new Dialog(
				SeatLayoutActivity.this,
				android.R.style.Theme_Panel);
		private String strError = null;

		@Override
		protected String doInBackground(Void... arg0) {

			try {
				

				// The session id and payload go in the fourth and fifth argument slots; the
				// remaining slots are sent empty.
				strResult = WebUtilities.doTrans(APP_CODE, strVenueCode,
						strTransactionId, "SETSELECTEDSEATS", strSessionId,
						strSetSelectedSeats, "", "", "", "", "", "", "", "");

				// An empty reply returns null with strError unset, so the failure dialog shows the
				// network error text.
				if (strResult == null || strResult.equals(""))
					return null;
				SeatlayoutParser parser = new SeatlayoutParser(
						strResult);
				// The second call runs only after the seat call reports success, and it uses the
				// booking id in place of the session id.
				if (parser.getResults("blnSuccess").equals("true")) {

					strResult = WebUtilities.doTrans(APP_CODE, strVenueCode,
							strTransactionId, "GETBOOKINGINFO", strBookingId,
							"", "", "", "", "", "", "", "", "");

					if (strResult == null || strResult.equals(""))
						return null;

					
					parser = new SeatlayoutParser(strResult);
					// A server-side failure keeps its strException text so the dialog can show it
					// instead of the generic message.
					if (parser.getResults("blnSuccess").equals("false")) {
						strResult = null;
						strError = parser.getResults("strException");
					}
				} else {
					strResult = null;
					strError = parser.getResults("strException");
				}
				
			} catch (Exception ex) {
				// Exceptions leave strError as set so far, which stays null when the first call
				// throws.
				strResult = null;
			}
			
			return strResult;
		}

		@Override
		protected void onPreExecute() {
			m_ProgressDialog.setContentView(R.layout.progress);
			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.setOnCancelListener(this);
			m_ProgressDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {

			// The booking-info reply is passed on as "Result"; this activity is not finished, so
			// it stays on the back stack.
			if (result != null && !result.equals("")) {
				Intent elIntent = new Intent(SeatLayoutActivity.this,
						ShowInfoActivity.class);
				elIntent.putExtra("Result", result);
				elIntent.putExtra("TransactionId", strTransactionId);
				elIntent.putExtra("VenueCode", strVenueCode);
				elIntent.putExtra("BookingId", strBookingId);
				elIntent.putExtra("EventCode", strEventCode);
				startActivity(elIntent);

				if (m_ProgressDialog.isShowing())
					m_ProgressDialog.dismiss();

				strResult = null;
				cancel(true);

			} else {

				if (m_ProgressDialog.isShowing())
					m_ProgressDialog.dismiss();

				// Retry resends the same payload in a new task; Cancel returns to
				// MovieListActivity with CLEAR_TOP and finishes this screen.
				if (!isFinishing())
					new AlertDialog.Builder(SeatLayoutActivity.this)
							.setTitle(R.string.strTitle)
							.setMessage(
									strError != null ? strError
											: getText(R.string.strNetworkError))
							.setCancelable(true)
							.setPositiveButton("Retry",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											new SetSelectedSeatsTrans().execute();
										}
									})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											Intent intent = new Intent(
													SeatLayoutActivity.this,
													MovieListActivity.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
										
											startActivity(intent);
										
											finish();

										}
									}).create().show();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {

			strResult = null;
			dialog.dismiss();
			cancel(true);

		}

	}

}
