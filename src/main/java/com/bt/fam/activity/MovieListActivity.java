/*
 * Shows the movie events for the stored sub-region. The list comes either from a result string
 * passed in the launching intent or from two network calls in a background task: the first gets a
 * token, the second gets the list. The activity fields strToken, strSrCode, strEventType and data
 * are shared with the two inner AsyncTasks, and LoadMovieItems writes the token that later row
 * clicks and region requests read. Tapping a row starts LoadShowTimes, which fetches the first
 * show date and then the times for it, and hands the result to ShowtimesActivity. Any exception
 * during setup becomes a report dialog that can send the details by email.
 */
package com.bt.fam.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.fam.R;
import com.bt.fam.contentLoaders.LoadRegions;
import com.bt.fam.listeners.BottomTabListener;
import com.bt.fam.model.AppDetails;
import com.bt.fam.model.Event;
import com.bt.fam.provider.EventAdapter;
import com.bt.fam.util.DataUtilities;
import com.bt.fam.util.Preferences;
import com.bt.fam.util.UIUtilities;
import com.bt.fam.util.Urls;
import com.bt.fam.util.WebUtilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

public class MovieListActivity extends ListActivity {
	private EventAdapter adapter = null;
	private DataUtilities data = null;
	/**
	 * Replaced, not appended to, each time a result is parsed; a new EventAdapter is built around
	 * each replacement.
	 */
	private ArrayList<Event> EventListItems = null;
	private View  vwRegion;
	private EditText et;
	/**
	 * strResult is read again from the intent on every onCreate call, so clearing it later does
	 * not remove the intent extra.
	 */
	private String strSrCode, strSubregionName, strEventType, strEventCode, strVersionCode, strDatetime,
			strToken,strResult;
	private Preferences preferences;

	
	
	@Override
	public void onCreate(Bundle savedInstance) {
		try {
			super.onCreate(savedInstance);
			setContentView(R.layout.eventlist);

			et = (EditText) findViewById(R.id.txtSearch);
			et.setVisibility(View.GONE);

			// The event type is fixed to "MT" and stored before being read back, so the field and
			// the preference agree for the URL builders used below.
			strEventType = "MT";
			preferences = new Preferences(this);
			preferences.setStrEventType(strEventType).commit();
			strEventType = preferences.getStrEventType();
			strToken = preferences.getStrToken();

			// Built before the risky steps because the catch block adds these strings to the error
			// report; if an exception comes first they are still null and print as "null".
			strVersionCode = "\n\tVersion : "
					+ this.getPackageManager().getPackageInfo(
							this.getPackageName(), 0).versionName;
			Date d = new Date();
			strDatetime = "\n\tDate : " + d.toString();

			strSrCode = preferences.getStrSubRegionCode();
			strSubregionName = preferences.getStrSubRegionName();
			// Must run before the branches below, because setupViews assigns vwRegion, whose
			// visibility they change.
			setupViews();

			// With no connection only a dialog is shown. Refresh calls onCreate(null), which
			// repeats setContentView and the whole check.
			if (!(WebUtilities.checkNetworkConnection(getApplicationContext()))) {
				new AlertDialog.Builder(this)
						.setTitle(getText(R.string.strTitle))
						.setPositiveButton("Refresh",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										onCreate(null);
									}
								})
						.setMessage(getText(R.string.strConnectionError))
						.setCancelable(true).create().show();
			} else {
				try {
					strResult = getIntent().getStringExtra("strResult");
				} catch (Exception e) {
					strResult = null;
				}
				// No result came with the intent, so the token must be fetched first, then the
				// movie list, both inside LoadMovieItems.
				if (strResult == null) {
					// The device id is placed in a pipe-delimited user string, together with the
					// package version code and the SDK level, to build the token URL.
					TelephonyManager teleManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					// get device id as user id for token url call 
					String strIMEI = teleManager.getDeviceId();
					// call token url to get token
					String strTokenUrl = Urls.getTokenUrl("ANDFAM",  "|UDID =" + strIMEI + "|FL=MOBAPP_FAM|", String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode), android.os.Build.VERSION.SDK);
					new LoadMovieItems().execute(new String[] { strTokenUrl });
				} else {
					// An empty adapter is set first so the list has one even if parsing yields
					// nothing.
					EventListItems = new ArrayList<Event>();

					// initializing the Event adapter
					adapter = new EventAdapter(this, R.layout.movie_item,
							EventListItems);

					// setting EventAdapter to the listview
					setListAdapter(adapter);

					// preparing the list view output object...

					data = new DataUtilities(strResult);

					EventListItems = data.getEventItems();

					// The search box and region selector become visible only when at least one
					// event exists; with none, the dialog's OK sends the user to region selection
					// through LoadRegions.
					if (EventListItems != null && EventListItems.size() > 0) {
						adapter = new EventAdapter(this, R.layout.movie_item,
								EventListItems);
						setListAdapter(adapter);
						adapter.notifyDataSetChanged();
						et.setVisibility(View.VISIBLE);
						vwRegion.setVisibility(View.VISIBLE);
						et.addTextChangedListener(filterTextWatcher);
					} else if (!isFinishing()) {
						new AlertDialog.Builder(this)
								.setTitle(R.string.strTitle)
								.setMessage(
										"Sorry, there are no events showing in your region.\nPlease select another region.")
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												String strRegionlistUrl = Urls
														.getSubRegionUrl(
																strEventType,
																strToken);
												new LoadRegions(
														MovieListActivity.this)
														.execute(new String[] { strRegionlistUrl });
											}
										}).create().show();

					}

					// The server message is shown whether or not events were found, so it can
					// appear alongside the no-events dialog.
					if (data.isResultSetAvailable("Message")) {
						String strMessage = data.getMessage();
						if (!isFinishing()) {
							new AlertDialog.Builder(this)
									.setTitle(R.string.strTitle)
									.setMessage(strMessage)
									.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int whichButton) {

												}
											}).create().show();
						}
					}
					strResult = null;
				}
			}
		} catch (Exception ex) {
			// Builds a plain-text report of OS release, brand, model, network type, region, app
			// version, date and stack trace for showErrorDialog.
			String stackTraceStr;
			StringWriter writerStr = new StringWriter();
			PrintWriter myPrinter = new PrintWriter(writerStr);
			ex.printStackTrace(myPrinter);
			stackTraceStr = "\n Phone Details : " + "\n\t Version :"
					+ Build.VERSION.RELEASE + "\n\t Device Name : "
					+ Build.BRAND + ":" + Build.MODEL + "\n"
					+ WebUtilities.getNetworkType(getApplicationContext())+ "\nApplication Details : " +"\n\t APP_CODE = ANDFAM "+ "\n\t Filter : - "+strDatetime +
					"\n Region Details -"+strSrCode+" - "+strSubregionName+strVersionCode+"\n Error Details :"+"\n\t"+
					writerStr.toString();
			showErrorDialog(stackTraceStr);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        
		// Refresh repeats the same onCreate decision as the no-connection dialog: it re-parses the
		// intent result if one exists, otherwise it fetches again.
		menu.add("Refresh").setIcon(R.drawable.mn_refresh).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
            	onCreate(null);
                return true;
            }
        });
			return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only the event code is used from the clicked item; the date URL passes empty strings for
		// its last two arguments.
		Event event = (Event) l.getItemAtPosition(position);

		strEventCode = event.getStrEventCode();

		// getting date codes
		// getting the show times.
		String strDateUrl = Urls.getShowDatesUrl(strSrCode, strToken,
				strEventCode, "", "");

		new LoadShowTimes().execute(new String[] { strDateUrl });

	}

	private void setupViews() {
		ImageView titleImage = (ImageView) findViewById(R.id.title_image);
		TextView titleText = (TextView) findViewById(R.id.title_label);
		TextView eTxt = (TextView) findViewById(R.id.txtSearch);
		eTxt.setHint("Search Movies, Language");
		vwRegion = findViewById(R.id.lytRegion);
		TextView txtRegion = (TextView) vwRegion.findViewById(R.id.txtRegion);
		Button btnBack = (Button) findViewById(R.id.btn_Back);
		txtRegion.setBackgroundResource(R.drawable.btnregion1);
		// Names longer than 9 characters are cut to 7 plus "..", e.g. a 15-character name shows as
		// its first 7 letters followed by "..". Names of 8 or 9 characters appear whole, and null
		// leaves the text unchanged.
		if (strSubregionName != null) {
			if (strSubregionName.length() > 9) {
				String strTemp = strSubregionName.substring(0, 7);
				strTemp = strTemp + "..";
				txtRegion.setText(strTemp);
			} else {
				txtRegion.setText(strSubregionName);
			}
		}

		titleImage.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.GONE);
		txtRegion.setVisibility(View.VISIBLE);
		// The region selector stays hidden until a non-empty list has loaded.
		vwRegion.setVisibility(View.GONE);
		btnBack.setVisibility(View.GONE);

		vwRegion.setOnClickListener(new View.OnClickListener() {

			String strRegionlistUrl;

			@Override
			public void onClick(View v) {
				// The URL is built at click time so it uses the current strToken, which
				// LoadMovieItems may have replaced.
				strRegionlistUrl = Urls.getSubRegionUrl(strEventType, strToken);
				if (WebUtilities
						.checkNetworkConnection(MovieListActivity.this)) {
					new LoadRegions(MovieListActivity.this)
							.execute(new String[] { strRegionlistUrl });
				} else {
					UIUtilities.showToast(MovieListActivity.this,
							R.string.strConnectionError);
				}
			}
		});

		View vwBkgHistory = findViewById(R.id.vwBKGHistory);
		View vwHelp = findViewById(R.id.vwHelp);
		View vwAbout = findViewById(R.id.vwAbout);
		// Each bottom tab gets its own BottomTabListener instance.
		vwBkgHistory.setOnClickListener(new BottomTabListener());
		vwHelp.setOnClickListener(new BottomTabListener());
		vwAbout.setOnClickListener(new BottomTabListener());
	}

	/**
	 * The dialog cannot be cancelled, so its only exit is the send button, which opens an email
	 * chooser and then finishes the activity. It is skipped while finishing, because a dialog
	 * cannot be shown for an activity that is going away.
	 */
	void showErrorDialog(final String errorMessage) {
		if (!isFinishing()) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.strTitle))
					.setCancelable(false)
		            .setMessage(errorMessage)
		            .setIcon(android.R.drawable.ic_dialog_alert)
		            .setPositiveButton("Send this Report",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					        emailIntent.setType("text/plain");
					        String[] recipient = {"error-reports@mailhost.example"};
					        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipient);
					        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Showcase Theatres - Error Log");
					        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, errorMessage); 
						    startActivity(Intent.createChooser(emailIntent, "Send Error..."));
							finish();
						} 
						}).show();
		}
	}

	/**
	 * Runs two requests in order on the background thread. The token from the first is written to
	 * the activity field and preferences before the second URL is built with it.
	 */
	private class LoadMovieItems extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener{
		private String strUrl;
		private String strResult;
		/**
		 * A panel-themed dialog holding the progress layout acts as a cancelable spinner for the
		 * whole load.
		 */
		private Dialog m_ProgressDialog_lm = new Dialog(MovieListActivity.this,android.R.style.Theme_Panel);
		private AppDetails appDetails = null;
		
		@Override 

		protected String doInBackground(String... params) {
			try {
				strUrl =params[0];
				strResult = WebUtilities.getRequest(strUrl);
				// A null token response skips the list request, so null is returned and
				// onPostExecute takes the error branch.
				if (strResult != null){
					data = new DataUtilities(strResult);

					strToken = data.getToken();

					// AppDetails is read only when present; a non-null value later triggers the
					// update prompt.
					if (data.isResultSetAvailable("AppDetails")) {
						appDetails = data.getAppDetails();
					}
					new Preferences(MovieListActivity.this).setStrToken(strToken)
							.commit();
					strResult = null;
					
					//get the movie list data
					strUrl = Urls.getMovieListUrl(
							strSrCode,strToken, strEventType, "","");
					strResult = WebUtilities.getRequest(strUrl);
					}
			} catch (Exception e) {
				// Any failure in either request or in parsing turns into a null result.
				strResult = null;
			}
			return strResult;
		}

		@Override
		protected void onPreExecute() {

			m_ProgressDialog_lm.setContentView(R.layout.progress);
			m_ProgressDialog_lm.setCancelable(true);	
			m_ProgressDialog_lm.setOnCancelListener(this);
			m_ProgressDialog_lm.show();
		}

		@Override
		protected void onPostExecute(String result) {

			//if data are not retrieved successfully and network error is received
			if (result == null) {
				if (m_ProgressDialog_lm.isShowing())
				m_ProgressDialog_lm.dismiss();
				if(!isFinishing()){
					
					UIUtilities.showToast(MovieListActivity.this, R.string.strNetworkError);
				}
				
				
				cancel(true);
			}else{
				try {
					// Parses the task's strResult field, which holds the same string that
					// doInBackground returned.
					EventListItems = new ArrayList<Event>();				
					if (strResult != null ) {
						data = new DataUtilities(strResult);
						EventListItems = data.getEventItems();
						strResult = null;
					}
					
					// An empty parse gets the same toast as a failed request.
					if (EventListItems.size() == 0 ){
						
						if (m_ProgressDialog_lm.isShowing())
						m_ProgressDialog_lm.dismiss();
						
						UIUtilities.showToast(MovieListActivity.this, R.string.strNetworkError);
						
						
					}else {
						// initializing the Event adapter
						adapter = new EventAdapter(MovieListActivity.this,
								R.layout.movie_item, EventListItems);
						setListAdapter(adapter);
						et.setVisibility(View.VISIBLE);
						vwRegion.setVisibility(View.VISIBLE);
						et.addTextChangedListener(filterTextWatcher);
						if (m_ProgressDialog_lm.isShowing())
						m_ProgressDialog_lm.dismiss();
						// Clears the activity's strResult, which is a different field from this
						// task's.
						MovieListActivity.this.strResult = null;
						cancel(true);
						if(appDetails!=null)
						{
							if(!isFinishing()){
							AlertDialog.Builder alert = new AlertDialog.Builder(MovieListActivity.this);
							alert.setTitle(R.string.strTitle);
							alert.setMessage(appDetails.getStrMessage());
							alert.setPositiveButton("Update", new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(appDetails.getStrUpdateUrl()));
									startActivity(intent);
									MovieListActivity.this.finish();

								}
								});
							// A "No" button is added, and the dialog made cancelable, only when
							// the update is not mandatory.
							if( !appDetails.isMandatory())
							{
								alert.setNegativeButton("No", new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									
									}
									
									});
								}
							// With a mandatory update, the dialog cannot be dismissed. Its only
							// button opens the update URL and finishes the activity.
							alert.setCancelable(!appDetails.isMandatory());
							alert.create().show();
						}
						}
						// The server message follows a non-empty list. data is whichever
						// DataUtilities was built last.
						if(data.isResultSetAvailable("Message"))
						{
							String strMessage=data.getMessage();
							if(!isFinishing()){
								new AlertDialog.Builder(MovieListActivity.this)
									.setTitle(R.string.strTitle)
									.setMessage(strMessage)
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog,int whichButton) {
											
									}
								}).create().show();
							}
						}
					}
				} catch (Exception ex) {
					// Any exception while building the list falls back to the toast, and the
					// spinner is closed.
					UIUtilities.showToast(MovieListActivity.this, R.string.strNetworkError);
					if (m_ProgressDialog_lm.isShowing())
					m_ProgressDialog_lm.dismiss();
				}
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			strResult = null;
			cancel(true);		
		}
	}
		/**
		 * Fetches the dates for the clicked event. It takes the first date entry as a
		 * "code|display" pair and then fetches the show times for that code.
		 */
		private class LoadShowTimes extends AsyncTask<String, Void, String>
			implements DialogInterface.OnCancelListener {
		String strDateContent;
		String strDateCode;
		String strDateDisplay;
		String strDateResult;
		String strResult;
		String strUrl;

		private Dialog m_ProgressDialog = new Dialog(MovieListActivity.this, android.R.style.Theme_Panel);

		@Override
		protected String doInBackground(String... params) {
			try{
				strUrl = params[0];
				strDateResult = WebUtilities.getRequest(strUrl);

				// This local data shadows the activity field, so the parsed movie list data stays
				// untouched.
				DataUtilities data = new DataUtilities(strDateResult);

				strDateContent = data.getFirstDateCode().toString();

				// split takes a regex, so the pipe is escaped. An entry without a pipe makes index
				// 1 throw, which the catch turns into a null result.
				strDateCode = strDateContent.split("\\|")[0];
				strDateDisplay = strDateContent.split("\\|")[1];

				// getting timings with date code.
				strUrl = Urls.getShowTimesUrl(strSrCode, strToken,
						strEventCode, strDateCode, "", "");
				strResult = WebUtilities.getRequest(strUrl);
			}catch (Exception e) {
				strResult = null;
			}
			return strResult;
		}

		@Override
		protected void onPreExecute() {
			m_ProgressDialog.setContentView(R.layout.progress);
			m_ProgressDialog.setCancelable(true);
			m_ProgressDialog.setOnCancelListener(this);
			m_ProgressDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty response counts as failure, the same as null.
			if (result != null && !result.equals("")) {
				Intent elIntent = new Intent(MovieListActivity.this,
						ShowtimesActivity.class);
				// The date code and display text go along so ShowtimesActivity does not have to
				// fetch them again.
				elIntent.putExtra("strResult", result);
				elIntent.putExtra("strEventCode", strEventCode);
				elIntent.putExtra("strDateCode", strDateCode);
				elIntent.putExtra("strDateDisplay", strDateDisplay);
				startActivity(elIntent);

				if (m_ProgressDialog.isShowing())
					m_ProgressDialog.dismiss();
				strResult = null;
				cancel(true);
			} else {
				UIUtilities.showToast(MovieListActivity.this, R.string.strNetworkError);
				if (m_ProgressDialog.isShowing())
					m_ProgressDialog.dismiss();
			}
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {

			// Cancelling stops the task before it can start ShowtimesActivity.
			strResult = null;
			dialog.dismiss();
			cancel(true);
		}
	}
	
	/**
	 * Registered only after an adapter is set, so adapter is non-null when afterTextChanged
	 * filters it on each edit.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,int count) { }
		public void beforeTextChanged(CharSequence s, int start, int count,int after) { }
		public void afterTextChanged(Editable s) {
			adapter.getFilter().filter(s);
		}
	};


}
