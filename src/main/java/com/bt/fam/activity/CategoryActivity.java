/*
 * Shows the ticket categories of one event session, lets the user pick a seat count per category
 * within category and venue limits, and starts the booking on the server. onCreate parses the
 * server result passed in the Intent through DataUtilities and builds one row per Category. Each
 * row is tagged with its Category so the shared plus/minus handler can update it. Proceed runs
 * LoadSeatLayoutData, which opens a transaction, adds the chosen seats and then fetches either a
 * seat layout or booking info. It then opens SeatLayoutActivity or ShowInfoActivity. An exception
 * during setup ends in an error report dialog whose text can be shared.
 */
package com.bt.fam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bt.fam.R;
import com.bt.fam.listeners.BottomTabListener;
import com.bt.fam.model.Event;
import com.bt.fam.util.DataUtilities;
import com.bt.fam.util.Preferences;
import com.bt.fam.util.SeatlayoutParser;
import com.bt.fam.util.UIUtilities;
import com.bt.fam.util.WebUtilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class CategoryActivity extends Activity implements OnClickListener{

	/**
	 * Venue details read from the event result; setText copies intVenueMaxLimit into the cap on
	 * the total tickets across all categories.
	 */
	public static class VenueInfo {
		public String strVenueCode;
		public String strVenueName;
		public String strVenueAddress;
		public int intVenueMaxLimit;
		@Override
		public String toString() {
			return "VenueInfo [strVenueCode=" + strVenueCode
					+ ", strVenueName=" + strVenueName + ", strVenueAddress="
					+ strVenueAddress + ", intVenueMaxLimit="
					+ intVenueMaxLimit + "]";
		}
	}

	/**
	 * One price category of the session. intCategoryMaxTicketLimit caps the count for its row, and
	 * intSelectedSeats is written by onClick and read by the Proceed handler and the booking task.
	 */
	public static class Category {
		public String strSessionCode;
		public String strPriceCode;
		public String strPriceDescription;
		public String strSeatLayout;
		public String strSeatLayoutType;
		public String strPrice;
		public String strSeatsAvail;
		public String strAreaCatCode;
		public int intPriceSeq;
		public int intCategoryMaxTicketLimit;
		public int intVenueMaxTicketLimit;
		public int intSelectedSeats = 0;

		@Override
		public String toString() {
			return "Category [strSessionCode=" + strSessionCode
					+ ", strPriceCode=" + strPriceCode
					+ ", strPriceDescription=" + strPriceDescription
					+ ", strSeatLayout=" + strSeatLayout
					+ ", strSeatLayoutType=" + strSeatLayoutType + ", strPrice="
					+ strPrice + ", strSeatsAvail=" + strSeatsAvail
					+ ", strAreaCatCode=" + strAreaCatCode + ", intPriceSeq="
					+ intPriceSeq + ", intCategoryMaxTicketLimit="
					+ intCategoryMaxTicketLimit + ", intVenueMaxTicketLimit="
					+ intVenueMaxTicketLimit + ", intSelectedSeats="
					+ intSelectedSeats + "]";
		}
	}

	/**
	 * Application code sent as the first argument of every WebUtilities.doTrans call in the
	 * booking task.
	 */
	private static final String APP_CODE = "ANDFAM";
	/**
	 * Shared iterator that onCreate, the Proceed handler and the booking task each reassign before
	 * walking over categories.
	 */
	private Iterator<Category> iter;
	/**
	 * Each instance keeps its own list, which its onCreate fills.
	 */
	private ArrayList<Category> categories;
	private DataUtilities data = null;
	/**
	 * Copy of the venue limit made in setText. Until setText runs it stays 0, and the plus button
	 * then refuses every seat.
	 */
	private int VenueMaxLimit = 0;
	/**
	 * Running total of seats chosen across all rows, kept in step by onClick and compared with
	 * VenueMaxLimit before each increment.
	 */
	private int intSumOfCategories = 0;
	/**
	 * Recomputed from intSelectedSeats on each Proceed press and passed to SeatLayoutActivity.
	 */
	private int TotalSeats = 0;
	public String strTransactionId;
	public String strBookingId;
	/**
	 * Session code of the last category in the list, set while rows are built. It is used for the
	 * seat layout request and passed on to the next screen.
	 */
	public String strSessCode;
	/**
	 * Written by the booking task and read in onPostExecute; chooses GETSEATLAYOUT or
	 * GETBOOKINGINFO and which activity opens.
	 */
	private boolean isSeatLayoutAvailable;
	public VenueInfo currVenue;
	private Event currEvent;
	private Preferences pref;
	private LayoutInflater inflater;
	private String strDateDisplay;
	private String strResult;
	private String strShowTime;
	private String strRegionDetails;
	/**
	 * Version and date text are built first in onCreate so the error report can include them even
	 * if later setup fails.
	 */
	String strVersionCode;
	String strDatetime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The whole setup sits in one try, so any exception thrown while building the screen ends
		// in the report dialog instead of leaving the activity.
		try{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		int totalSeatsAvailable = 0;
		strVersionCode = "\n\tVersion : " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		Date d = new Date();
		strDatetime = "\n\tDate : "+ d.toString();
		pref = new Preferences(this);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		strDateDisplay = getIntent().getStringExtra("strDateDisplay");
		strResult = getIntent().getStringExtra("strResult");
		strShowTime = getIntent().getStringExtra("strShowTime");
		// For event type MT in any letter case, the region line uses the sub-region code and name,
		// otherwise the region's. It appears only in the error report.
		strRegionDetails = pref.getStrEventType().equalsIgnoreCase("MT")?pref.getStrSubRegionCode()+" - " + pref.getStrSubRegionName():pref.getStrRegionCode()+" - " + pref.getStrRegionName();
		categories = new ArrayList<Category>();
		LinearLayout layoutCategory = (LinearLayout) findViewById(R.id.lytCategories);
		this.data = new DataUtilities(strResult);
		currEvent = data.getEventInfo();
		currVenue = data.getVenueInfo();
		categories = data.getCategories();
		iter = categories.iterator();
		while (iter.hasNext()) {
			Category cat = iter.next();
			// Sums the category limits, not the seats chosen; a sum of 0 means no category has any
			// seat left.
			totalSeatsAvailable += cat.intCategoryMaxTicketLimit;
			strSessCode = cat.strSessionCode;
			View view = inflater.inflate(R.layout.category_row, null);
			// The row's tag is its Category and each button's tag is the row's count TextView;
			// onClick needs both to find what to update.
			view.setTag(cat);
			TextView textPriceDescr = (TextView) view.findViewById(R.id.category_label);
			TextView textSeatCount = (TextView) view.findViewById(R.id.txtSeatCount);
			Button btnPlus = (Button) view.findViewById(R.id.btnPlus);
			btnPlus.setOnClickListener(this);
			btnPlus.setTag(textSeatCount);
			Button btnMinus = (Button) view.findViewById(R.id.btnMinus);
			btnMinus.setOnClickListener(this);
			btnMinus.setTag(textSeatCount);
			textPriceDescr.setText(cat.strPriceDescription);
			// Counts start at "0" and onClick parses this text back with Integer.parseInt, so the
			// view must only ever hold digits.
			textSeatCount.setText("0");
			layoutCategory.addView(view);
		}
		if (totalSeatsAvailable == 0) {
			// The sold-out dialog cannot be cancelled and its only button closes the screen. The
			// isFinishing check skips showing it on an activity that is already closing.
			if (!isFinishing()) {
				new AlertDialog.Builder(this).setTitle(R.string.strTitle)
						.setMessage("There are no seats available for this event.\nPlease select another event or date.")
						.setCancelable(false).setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										CategoryActivity.this.finish();
									}
								}).create().show();
			}
		}
		// setupViews and setText still run after the sold-out dialog, so the screen behind it is
		// filled in.
		setupViews();
		setText();
		// A server message in the result is shown in a plain dialog whose OK only closes it.
		if (this.data.isResultSetAvailable("Message")) {
			String strMessage = this.data.getMessage();
			if (!isFinishing()) {
				new AlertDialog.Builder(CategoryActivity.this).setTitle(R.string.strTitle).setMessage(strMessage).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create().show();
			}
		}
		}catch(Exception e){
			StringWriter writerStr = new StringWriter();
			PrintWriter myPrinter= new PrintWriter(writerStr);
			e.printStackTrace(myPrinter);
			// currEvent and currVenue are null-checked because the exception may come before they
			// are set; other unset fields print as null.
			String stackTraceStr = "\n Phone Details : \n\t Version :"+ android.os.Build.VERSION.RELEASE+"\n\t Device Name : "+android.os.Build.BRAND+":"+android.os.Build.MODEL+"\n"+WebUtilities.getNetworkType(getApplicationContext())+"\nApplication Details : \n\t APP_CODE = MOBAND \n\t Filter : - "+strDatetime+" " + strVersionCode+"\nRegion Details : "+strRegionDetails+"\n Event Info : \n\t EventCode - "+(currEvent == null ? null : currEvent.getStrEventCode())+"\nVenue Code - "+(currVenue == null ? null : currVenue.strVenueCode)+"\n Session Id - "+strSessCode+"\nDateCode - " +strDateDisplay+"\nError Details :\n\t"+writerStr.toString();
			showErrorDialog(stackTraceStr);
		}
	}
		

    /**
     * Fills the header from the parsed event and venue and copies the venue limit into
     * VenueMaxLimit, which onClick relies on. It is called inside onCreate's try, so an exception
     * here also reaches the report dialog.
     */
    public void setText() {
        TextView txtEventTitle = (TextView) this.findViewById(R.id.txtEventtitle);
        TextView txtVenueTitle = (TextView) this.findViewById(R.id.txtVenuetitle);
        TextView txtEventDate = (TextView) this.findViewById(R.id.txtDate);
        TextView txtEventTime = (TextView) this.findViewById(R.id.txtTime);  
        TextView txtCategoryMessage=(TextView) this.findViewById(R.id.txtCategoryMessage);
        txtEventDate.setText("Date : " + strDateDisplay);
        txtEventTitle.setText(currEvent.getStrName().toString());
        txtVenueTitle.setText("Venue : " + currVenue.strVenueName);
		txtCategoryMessage.setText("Select Category (Max."+ currVenue.intVenueMaxLimit+ " tickets)");
        txtEventTime.setText("Time : " + strShowTime);
        VenueMaxLimit = currVenue.intVenueMaxLimit;
    }

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	/**
	 * Turns the title bar's region label into the Proceed button and hides the title image and
	 * text.
	 */
	private void setupViews() {

		ImageView titleImage = (ImageView) findViewById(R.id.title_image);
		TextView titleText = (TextView) findViewById(R.id.title_label);
		TextView txtProceed = (TextView) findViewById(R.id.txtRegion);
		Button btnBack = (Button) findViewById(R.id.btn_Back);

		titleImage.setVisibility(View.GONE);
		titleText.setVisibility(View.GONE);
		txtProceed.setVisibility(View.VISIBLE);
		txtProceed.setBackgroundResource(R.drawable.blue_button);
		txtProceed.setText("Proceed");
		txtProceed.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// TotalSeats is rebuilt from zero on each press, so it matches the current counts.
				TotalSeats = 0;
				iter = categories.iterator();
				while (iter.hasNext()) {
					Category cat = iter.next();
					TotalSeats += cat.intSelectedSeats;
				}
				if (TotalSeats == 0) {
					UIUtilities.showToast(CategoryActivity.this, "Please Select Seats", false);
				}else{
					// Only errors raised while starting the task are caught here. Failures of the
					// network calls are handled inside the task and reported in onPostExecute.
					try {
							new LoadSeatLayoutData().execute();
				        } catch (Exception e) {
				        	UIUtilities.showToast(CategoryActivity.this, R.string.strConnectionError, false);
				        }
				}
			}
		});

		btnBack.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				CategoryActivity.this.finish();
			}
		});
		View vwHome = this.findViewById(R.id.vwHome);
        View vwBkgHistory = this.findViewById(R.id.vwBKGHistory);
        View vwHelp = this.findViewById(R.id.vwHelp);
        View vwAbout = this.findViewById(R.id.vwAbout);
        vwHome.setOnClickListener(new BottomTabListener());
        vwBkgHistory.setOnClickListener(new BottomTabListener());
        vwHelp.setOnClickListener(new BottomTabListener());
        vwAbout.setOnClickListener(new BottomTabListener());
	}

	/**
	 * Shared handler for the plus and minus buttons of every row. The button's tag gives the count
	 * TextView and its parent's tag gives the Category, so the buttons must sit directly in the
	 * row view inflated in onCreate.
	 */
	public void onClick(View view) {
		TextView txtCount = (TextView) view.getTag();
		View parentView = (View)view.getParent();
		Category cat = (Category)parentView.getTag();
		int catLimit = cat.intCategoryMaxTicketLimit;
		int counter = Integer.parseInt((String) txtCount.getText());
		switch (view.getId()) {
		case R.id.btnPlus:
			// The venue limit is checked first. With VenueMaxLimit 4 and 4 seats already chosen in
			// any rows, plus shows "Only 4 tickets are allowed" even if this row has room.
			if (intSumOfCategories < VenueMaxLimit) {
				// Below the venue limit, a row grows until it reaches its category limit. With
				// catLimit 2 and counter 2 the toast says "Only 2 tickets are left". The sold-out
				// text appears only when catLimit is 0, since counter is then also 0.
				if (counter != catLimit) {
					counter++;
					intSumOfCategories++;
				} else if (catLimit == 0) {
					UIUtilities.showToast(this,"This category is sold out.", false);
				} else if (catLimit != 0) {
					UIUtilities.showToast(this, "Only " + catLimit+" tickets are left",false);
				}
			} else {
				UIUtilities.showToast(this, "Only " + VenueMaxLimit+ " tickets are allowed", false);
			}
			break;
		case R.id.btnMinus:
			// Minus stops at 0, so an empty row never lowers intSumOfCategories.
			if (counter != 0) {
				counter--;
				intSumOfCategories--;
			}
			break;
		}

		// Both the TextView and the Category are written, keeping intSelectedSeats equal to the
		// shown count.
		txtCount.setText(String.valueOf(counter));
		cat.intSelectedSeats = counter;
	}
	
	/**
	 * Runs the booking calls off the main thread and returns the text for the next screen, or null
	 * if any step fails. On failure, strError holds the server's exception text when there is one.
	 * The transaction id, booking id and layout flag go into activity fields that onPostExecute
	 * reads.
	 */
	private class LoadSeatLayoutData extends AsyncTask<Void, Void, String> {
		/**
		 * Panel-themed dialog shown as the progress view while the task runs.
		 */
		private Dialog m_ProgressDialog = new Dialog(CategoryActivity.this, android.R.style.Theme_Panel);
		private String strResult;
		private String strError=null;

		@Override
		protected String doInBackground(Void... params) {
			try {
					// INITTRANS opens a transaction for the venue, and every later call carries
					// the TRANSACTIONID taken from its strData.
					strResult = WebUtilities.doTrans(APP_CODE, CategoryActivity.this.currVenue.strVenueCode, "0", "INITTRANS", "", "", "", "", "", "", "", "", "", "");
					if (strResult == null || strResult.equals(""))
						return null;
								
					SeatlayoutParser parser = new SeatlayoutParser(strResult);
					if (parser.getResults("blnSuccess").equals("true")) {
						parser.parseStrData(parser.getResults("strData"));
						strTransactionId =  parser.getStrDataResult("TRANSACTIONID");
						// Add the selected seats of every category to the transaction
						iter = categories.iterator();
						while (iter.hasNext()) {
							Category catg = iter.next();
							if (catg.intSelectedSeats > 0){
								// The flag of the last selected category decides which step
								// follows and which screen opens.
								isSeatLayoutAvailable = catg.strSeatLayout.equals("Y");
								// ADDSEATS sends one category's session, price code and count.
								// strBookingId keeps the id from the last successful call.
								strResult = WebUtilities.doTrans(APP_CODE, CategoryActivity.this.currVenue.strVenueCode, CategoryActivity.this.strTransactionId, "ADDSEATS", catg.strSessionCode, catg.strPriceCode, String.valueOf(catg.intSelectedSeats), "", "", "", "", "", "", "");
								if(strResult == null || strResult.equals("")){
									return null;									
								}
								SeatlayoutParser parser1 = new SeatlayoutParser(strResult);
								if (parser1.getResults("blnSuccess").equals("true")) {
									parser1.parseStrData(parser1.getResults("strData"));
									strBookingId =  parser1.getStrDataResult("BOOKINGID");
									
								}else{
									// When adding seats fails, the transaction is cancelled and
									// the task stops; the cancel response is discarded.
									strError = parser1.getResults("strException");
									strResult = WebUtilities.doTrans(APP_CODE, currVenue.strVenueCode, strTransactionId, "CANCELTRANS", "", "", "", "", "", "", "", "", "", "");
									strResult=null;
	        						return null;
								}
							}
						}
						if(isSeatLayoutAvailable){
							// GETSEATLAYOUT uses strSessCode, the last category's session, and
							// only the strData part of its response is returned.
							strResult = WebUtilities.doTrans(APP_CODE, CategoryActivity.this.currVenue.strVenueCode, CategoryActivity.this.strTransactionId, "GETSEATLAYOUT", strSessCode, "WEB", "", "", "", "", "", "", "", "");
							if(strResult == null || strResult.equals(""))
								return null;
							SeatlayoutParser parser1 = new SeatlayoutParser(strResult);
							if (parser1.getResults("blnSuccess").equals("true")) {
								strResult =  parser1.getResults("strData");
							}else{
								strError = parser1.getResults("strException");
								// On failure the transaction is cancelled, and null is returned
								// whatever the cancel call answers.
								strResult = WebUtilities.doTrans(APP_CODE, currVenue.strVenueCode, strTransactionId, "CANCELTRANS", "", "", "", "", "", "", "", "", "", "");
						        if (strResult == null || strResult.equals(""))
						           return null;
								strResult=null;
							}
						}else{
							// GETBOOKINGINFO returns the whole response rather than just strData,
							// and ShowInfoActivity receives it as Result.
							strResult = WebUtilities.doTrans(APP_CODE, CategoryActivity.this.currVenue.strVenueCode, CategoryActivity.this.strTransactionId, "GETBOOKINGINFO", strBookingId, "", "", "", "", "", "", "", "", "");
							if (strResult == null || strResult.equals(""))
							return null;
						    
							parser = new SeatlayoutParser(strResult);
							if((parser.getResults("blnSuccess").equals("false"))){         	          	
						          strResult=null;
								  	strError = parser.getResults("strException");
						       	}
						}
					}else {
					    strResult=null;
						strError =  parser.getResults("strException");
					}
				} catch (Exception e) {
					// Any exception ends the task with a null result; strError keeps whatever was
					// set before it.
					Log.w("doTrans", e);
					strResult=null;
				}
			return strResult;
			}

			@Override
			protected void onPreExecute() {
			   m_ProgressDialog.setContentView(R.layout.progress);
			   // setCancelable(false) keeps the back key from dismissing the progress view while
			   // the calls run.
			   m_ProgressDialog.setCancelable(false);
			   m_ProgressDialog.show();

			}

			@Override
			protected void onPostExecute(String result) {
				// A null or empty result means a step failed. The server's exception text is shown
				// when present, else a generic network error.
				if (result == null || result.equals("")) {
					if(strError != null)
						UIUtilities.showToast(CategoryActivity.this, strError, true);
					else
						UIUtilities.showToast(CategoryActivity.this,R.string.strNetworkError);
					 if(m_ProgressDialog.isShowing()) 
						 	m_ProgressDialog.dismiss(); 
				}else{
					Intent elIntent=null;
					// Only the seat layout screen receives TotalSeats; both screens get the
					// transaction, booking, session, event and venue codes.
					if(isSeatLayoutAvailable){
						elIntent = new Intent(CategoryActivity.this, SeatLayoutActivity.class);
						elIntent.putExtra("Result", result);
						elIntent.putExtra("TransactionId", strTransactionId);
						elIntent.putExtra("TotalSeats", TotalSeats);
						elIntent.putExtra("BookingId", strBookingId);
						elIntent.putExtra("SessionId", strSessCode);
						elIntent.putExtra("EventCode", currEvent.getStrEventCode());
						elIntent.putExtra("VenueCode", currVenue.strVenueCode);
					}else{
						elIntent = new Intent(CategoryActivity.this, ShowInfoActivity.class);
						elIntent.putExtra("Result", result);
						elIntent.putExtra("TransactionId", strTransactionId);
						elIntent.putExtra("VenueCode", currVenue.strVenueCode);
						elIntent.putExtra("EventCode", currEvent.getStrEventCode());
						elIntent.putExtra("SessionId", strSessCode);
						elIntent.putExtra("BookingId", strBookingId);
					}
					if(elIntent != null)
						startActivity(elIntent);
				    strResult = null;
				    if(m_ProgressDialog.isShowing()) 
					 	 m_ProgressDialog.dismiss(); 
				    this.cancel(true);
				    }
				}

		}
	
	/**
	 * Shows an alert that cannot be cancelled, holding the report text. Its only button opens a
	 * share chooser with the report as plain text and then closes the activity, so that button is
	 * the only way out of the dialog.
	 */
	void showErrorDialog(final String errorMessage) {
		new AlertDialog.Builder(CategoryActivity.this)
		.setTitle(getString(R.string.strTitle))
		.setCancelable(false)
		.setMessage(errorMessage)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton("Send this Report",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] { "errors@reports.example" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Ticket App-Error Log");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, errorMessage);
				startActivity(Intent.createChooser(emailIntent,"Send Error..."));
				CategoryActivity.this.finish();
			}
		}).show();
              
}
}
