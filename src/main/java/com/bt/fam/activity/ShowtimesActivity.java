/*
 * Shows one event's show times by venue, parsed from a server response string passed in the
 * launching intent, along with the event's details and a poster. onCreate parses that string with
 * DataUtilities and fills the list and detail views. If any step fails, it builds a diagnostic
 * report and offers to send it by email. Tapping a venue fetches its timings in a background task
 * and opens VenueTimesActivity, and tapping the date row fetches the available dates and opens
 * ShowDatesActivity. The poster loads on a worker thread and reaches the UI through
 * imageLoadedHandler and the shared mDrawable field.
 */
package com.bt.fam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.fam.R;
import com.bt.fam.contentLoaders.LoadRegions;
import com.bt.fam.listeners.BottomTabListener;
import com.bt.fam.model.Event;
import com.bt.fam.model.ShowTimes;
import com.bt.fam.provider.ShowTimesAdapter;
import com.bt.fam.util.DataUtilities;
import com.bt.fam.util.Preferences;
import com.bt.fam.util.UIUtilities;
import com.bt.fam.util.Urls;
import com.bt.fam.util.WebUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own list item listener, so a row tap arrives in onItemClick.
 */
public class ShowtimesActivity extends Activity implements AdapterView.OnItemClickListener {

	private DataUtilities data = null;
	private ArrayList<ShowTimes> showTimeList;
	private ListView timeList;
	private ShowTimesAdapter adapter = null;
	private Drawable mDrawable;
	private ImageView image;
	/**
	 * Event details from the response; setText reads every text field from it, so a null here ends
	 * in setText's toast path rather than the report dialog.
	 */
	private Event currEvent;
	private String strToken;
	private Preferences preferences;
	private String strEventType;
	private String strSrCode;
	private String strEventCode;
	private String strDateCode;
	private String strDateDisplay;
	/**
	 * Raw response text from the intent; DataUtilities parses both the event info and the show
	 * times from this one string.
	 */
	private String strResult;
	/**
	 * Venue timings URL built in onItemClick and kept as a field so the message dialog's OK
	 * listener can run it later.
	 */
	String url;
	private String strVenueName;
	/**
	 * Code and name of the most recently tapped venue; LoadVenueTimings reads them when it starts
	 * the next screen, so onItemClick must set them before the task executes.
	 */
	private String strVenueCode;
	private String strSubregionName;
	String strMessage;

	/**
	 * Version and timestamp strings are captured early in onCreate so the error report in its
	 * catch block can include them; if the package lookup throws first, both stay null and print
	 * as "null".
	 */
	private String strVersionCode;

	private String strDatetime;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try{
			super.onCreate(savedInstanceState);

			setContentView(R.layout.showtimes_view);

			strVersionCode = "\n\tVersion : "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			Date d = new Date();
			strDatetime = "\n\tDate : "+d.toString();
			
			preferences = new Preferences(this);
			showTimeList = new ArrayList<ShowTimes>();
			timeList = (ListView) findViewById(R.id.timelist);


			strEventType = preferences.getStrEventType();
			strEventCode = getIntent().getStringExtra("strEventCode");
			strDateCode = getIntent().getStringExtra("strDateCode");
			strDateDisplay = getIntent().getStringExtra("strDateDisplay");
			strResult = getIntent().getStringExtra("strResult");
			strSrCode = preferences.getStrSubRegionCode();
			strSubregionName = preferences.getStrSubRegionName();
			strToken = preferences.getStrToken();

			// Event info and the show time list both come from this single parse; any throw here
			// or below lands in the catch that builds the error report.
			data = new DataUtilities(strResult);
			currEvent = data.getEventInfo();
			showTimeList = data.getShowTimes();
			adapter = new ShowTimesAdapter(this,R.layout.showtime_item, showTimeList);
			timeList.setAdapter(adapter);
			timeList.setOnItemClickListener(this);
			timeList.setTextFilterEnabled(true);

			// Views are wired before setText fills them; setText catches its own errors, so a bad
			// event field only shows a toast and never reaches the report dialog.
			setupViews();

			setText();

			// A Message entry in the response is shown as an informational dialog whose OK button
			// does nothing, and the list stays usable behind it; isFinishing keeps a dialog from
			// being attached to an activity that is already closing.
			if(data.isResultSetAvailable("Message")){
				String strMessage = data.getMessage();
				if(!isFinishing()){
					AlertDialog dialog = new AlertDialog.Builder(ShowtimesActivity.this).setTitle(R.string.strTitle)
					.setMessage(strMessage)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
					dialog.show();
				}
			}
		}
		catch(Exception e){
			// The stack trace is printed into a string so it can be sent as text, prefixed with
			// the OS release, device brand and model, network type, event code, time and app
			// version.
			StringWriter writerStr = new StringWriter();
			PrintWriter myPrinter = new PrintWriter(writerStr);
			e.printStackTrace(myPrinter);
			String stackTraceStr = "\n Phone Details : \n\t" +
					" Version :"+Build.VERSION.RELEASE 					+
					"\n\t Device Name : "+Build.BRAND + ":" +Build.MODEL	+
					"\n"+WebUtilities.getNetworkType(getApplicationContext())+
					"\nApplication Details : \n\t" +
					" APP_CODE = ANDFAM" +
					" \n\t Filter : - "+"\n EventCode - "+ strEventCode+strDatetime+" "+strVersionCode+
					"\n Data Error Details :\n\t"+writerStr.toString();
					
			showErrorDialog(stackTraceStr);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The dialog cannot be canceled and has only the send button, which opens a plain-text share
	 * chooser holding the report and then finishes this activity.
	 */
	void showErrorDialog(final String errorMessage){
		if(!isFinishing()){
			AlertDialog dialog = new AlertDialog.Builder(ShowtimesActivity.this)
			.setTitle(getString(R.string.strTitle))
			.setCancelable(false)
			.setMessage(errorMessage)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton("Send this Report",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"errors@mail.example"});
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Movie Tickets-Error Log");	
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, errorMessage);
					startActivity(Intent.createChooser(emailIntent, "Send Error..."));
					finish();	
				}
			}).create();
			dialog.show();
		}
	}

	//---------Set Values to views for viewing--
	public void setText(){
		// Any failure here, such as a null genre making toString throw, shows a toast and skips
		// the remaining lines, including the poster request, because setImageDrawable is called
		// last.
		try{
			TextView txtEventDate 	= (TextView)findViewById(R.id.txtDate);
			TextView txtTitle 		= (TextView)findViewById(R.id.txtTitle);
			TextView txtGenre 		= (TextView)findViewById(R.id.txtGenre);
			TextView txtLan 		= (TextView)findViewById(R.id.txtLang);
			TextView txtLen 		= (TextView)findViewById(R.id.txtLen);
			TextView txtAct 		= (TextView)findViewById(R.id.txtActr);
			image = (ImageView)findViewById(R.id.imgPicture);

			TextView txtSynopsis 	= (TextView)findViewById(R.id.txtSynopsis);
			TextView txteventTitle 	= (TextView)findViewById(R.id.txtEventtitle);
			// The date row doubles as the change-date control; its click listener is set in
			// setupViews.
			txtEventDate.setText(strDateDisplay+"\t (Change date)");
			txteventTitle.setText(currEvent.getStrName()+" - "+currEvent.getStrLanguage());
			txtTitle.setText(currEvent.getStrName());
			txtGenre.setText("Genre: "+currEvent.getStrGenre().toString());
			txtLan.setText("Language: "+currEvent.getStrLanguage().toString());
			txtLen.setText("Duration: "+currEvent.getStrLength().toString());
			txtAct.setText("Actors: "+currEvent.getStrActors().toString());
			txtSynopsis.setText("Synopsis: "+currEvent.getStrSynopsis().toString());
			setImageDrawable(Urls.getPosterUrl(strEventCode));
		} 
		catch (Exception e) {
			UIUtilities.showToast(ShowtimesActivity.this, "Error Occured"+e.getMessage(), false);
		}
	}

	/**
	 * Loading runs on a plain thread because getDrawableFromUrl may hit the network; the result
	 * goes back through mDrawable and a 0 or 1 message, because views may only be touched on the
	 * main thread.
	 */
	public void setImageDrawable(final String imageUrl){
		Thread thread = new Thread() {
			public void run() {
				try {
					mDrawable=getDrawableFromUrl(imageUrl);
					// A null drawable, from an unreadable cache file or a failed download, is
					// reported as FAILED so that the placeholder image is shown.
					if(mDrawable!=null){
						imageLoadedHandler.sendEmptyMessage(0);
					}
					else{
						imageLoadedHandler.sendEmptyMessage(1);
					}
				} 
				catch (MalformedURLException e) {
					imageLoadedHandler.sendEmptyMessage(1);
				}
				catch (IOException e) {
					imageLoadedHandler.sendEmptyMessage(1);
				}
			}
		};
		thread.start();
	}

	/**
	 * Created during field initialization on the main thread, so it binds to the main looper and
	 * handleMessage can safely update the ImageView. Codes 0 and 1 match COMPLETE and FAILED, and
	 * any other code also falls back to the placeholder.
	 */
	private final Handler imageLoadedHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case COMPLETE:
				image.setImageDrawable(mDrawable);
				break;
			case FAILED:
				image.setImageResource(R.drawable.no_image);
				break;
			default:
				image.setImageResource(R.drawable.no_image);
				break;
			}
			return true;
		}
	});
	private static final int COMPLETE = 0;
	private static final int FAILED = 1;

	/**
	 * Looks first for a cached file named after strEventCode, in a folder on external storage when
	 * it is mounted and otherwise in the app cache directory. If that file is missing, it loads
	 * the image from url. Download errors are logged and yield null.
	 */
	public Drawable getDrawableFromUrl(String url) throws IOException, MalformedURLException {
		File f =null;
		Drawable d =null;
		File cacheDir;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			cacheDir=new File(Environment.getExternalStorageDirectory(),".BMSPosters");
		else
			cacheDir=getApplicationContext().getCacheDir();
		if(!cacheDir.exists())
			cacheDir.mkdirs();
		try{
			f = new File(cacheDir,strEventCode);
			FileInputStream fis = new FileInputStream(f);
			d = Drawable.createFromStream(fis, "name");
			fis.close();
		}
		catch (FileNotFoundException e) {
			try {
				InputStream is = (InputStream)new URL(url).getContent();
				d = Drawable.createFromStream(is, "name");
				is.close();
			} catch (Exception e1) {

				Log.w("NoImage","File Error Occured");
			}
		}

		return d;
	}


	private void setupViews(){

		View vwShowInfo = findViewById(R.id.showInfo);
		View vwDate = findViewById(R.id.lytDate);
		final View vwMoreInfo = findViewById(R.id.moreInfo);
		final ImageView imgShowInfo = (ImageView)findViewById(R.id.imgShowtime);
		final ImageView imgMoreInfo = (ImageView)findViewById(R.id.imgMoreinfo);

		vwDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// No connectivity check is made here, unlike the region selector; a null or empty
				// response makes LoadShowDates show a network error toast instead of opening the
				// dates screen.
				String strUrl = Urls.getShowDatesUrl(strSrCode, strToken, strEventCode, "", "");
				new LoadShowDates().execute(strUrl);

			}
		});
		
		imgShowInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The two tabs are mutually exclusive: each one hides the other panel and swaps
				// both tab backgrounds between selected and unselected.
				vwMoreInfo.setVisibility(View.GONE);
				vwShowInfo.setVisibility(View.VISIBLE);
				imgShowInfo.setBackgroundResource(R.drawable.showtime_sel);
				imgMoreInfo.setBackgroundResource(R.drawable.moreinfo_unsel);
			}
		});
		
		imgMoreInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				vwMoreInfo.setVisibility(View.VISIBLE);
				vwShowInfo.setVisibility(View.GONE);
				imgShowInfo.setBackgroundResource(R.drawable.showtime_unsel);
				imgMoreInfo.setBackgroundResource(R.drawable.moreinfo_sel);
			}
		});

		ImageView titleImage = (ImageView)findViewById(R.id.title_image);
		TextView titleText = (TextView)findViewById(R.id.title_label);
		View vwRegion = findViewById(R.id.lytRegion);
		TextView txtRegion = (TextView)vwRegion.findViewById(R.id.txtRegion);
		Button btnBack = (Button)findViewById(R.id.btn_Back);
		
		txtRegion.setText(strSubregionName);
		
		// The header shows the stored subregion name in place of the title; tapping it loads the
		// region list through LoadRegions, but only when a network connection is present.
		titleImage.setVisibility(View.GONE);
		txtRegion.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.GONE);
		vwRegion.setVisibility(View.VISIBLE);
		
		vwRegion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String strRegionlistUrl = Urls.getSubRegionUrl(strEventType, strToken);
				if (WebUtilities.checkNetworkConnection(ShowtimesActivity.this)) {
					new LoadRegions(ShowtimesActivity.this).execute(strRegionlistUrl);
				} else {
					UIUtilities.showToast(ShowtimesActivity.this, R.string.strConnectionError);
				}
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
				
		View vwHome = findViewById(R.id.vwHome);
		View vwBkgHistory = findViewById(R.id.vwBKGHistory);
		View vwHelp = findViewById(R.id.vwHelp);
		View vwAbout = findViewById(R.id.vwAbout);
		
		vwHome.setOnClickListener(new BottomTabListener());
		vwBkgHistory.setOnClickListener(new BottomTabListener());
		vwHelp.setOnClickListener(new BottomTabListener());
		vwAbout.setOnClickListener(new BottomTabListener());
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		// The row's tag must hold its ShowTimes item, otherwise this cast fails.
		ShowTimes showTime = (ShowTimes)view.getTag();
		strVenueCode = showTime.getStrVenueCode();
		strVenueName = showTime.getStrVenueName();
		strMessage = showTime.getStrMessage();

		url = Urls.getShowTimeByVenueUrl(strEventCode, strVenueCode, strDateCode, strToken);
		// A venue message counts only when it is non-null, non-empty and not the ColumnNotFound
		// marker. In that case the user must confirm with OK before the timings load, and Cancel
		// does nothing. Otherwise the timings load at once.
		if(strMessage!=null && !strMessage.equals("") && !strMessage.equalsIgnoreCase("ColumnNotFound")){
			if(!isFinishing()){
				AlertDialog dialog = new AlertDialog.Builder(ShowtimesActivity.this)
				.setMessage(strMessage)
				.setPositiveButton("OK", new DialogInterface.OnClickListener(
						) {
					public void onClick(DialogInterface dialog, int whichButton) {
						new LoadVenueTimings().execute(url);			
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create();
				dialog.show();
			}
		}
		else{
			new LoadVenueTimings().execute(url);	
		}
	}
	/**
	 * Fetches the venue timings URL off the main thread behind a cancelable progress dialog, then
	 * opens VenueTimesActivity with the response, the date display and the tapped venue's code and
	 * name.
	 */
	private class LoadVenueTimings extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {

		String strResult;
		String strUrl;
		private Dialog m_ProgressDialog = new Dialog(ShowtimesActivity.this,android.R.style.Theme_Panel);
		
		@Override
		protected String doInBackground(String... params) {

			strUrl=params[0];
			strResult = WebUtilities.getRequest(strUrl);

			return strResult;
		}

		@Override
		protected void onPreExecute() {
			m_ProgressDialog.setContentView(R.layout.progress);
			m_ProgressDialog.setCancelable(true);

			// Backing out of the dialog calls onCancel, which cancels the task; AsyncTask then
			// skips onPostExecute, so no screen opens.
			m_ProgressDialog.setOnCancelListener(this);
			m_ProgressDialog.show();
		}

		protected void onPostExecute(String result) {

			// A null or empty response is treated as a network failure: a toast is shown and no
			// navigation happens, but the dialog is dismissed on both paths.
			if(result !=null && !result.equals("")){
				Intent elIntent = new Intent(ShowtimesActivity.this,VenueTimesActivity.class);
				elIntent.putExtra("strResult", result);
				elIntent.putExtra("strDateDisplay", strDateDisplay);
				elIntent.putExtra("strVenueCode", strVenueCode);
				elIntent.putExtra("strVenueName", strVenueName);
				startActivity(elIntent);
				strResult = null;
				cancel(true);
				if (m_ProgressDialog.isShowing()) { 
					m_ProgressDialog.dismiss();				
				}
				
			}
			else{
				UIUtilities.showToast(ShowtimesActivity.this, R.string.strNetworkError);
				if (m_ProgressDialog.isShowing()) { 
					m_ProgressDialog.dismiss();				
				}
				
			}
		}

		public void onCancel(DialogInterface dialog) {
			cancel(true);
			strResult = null;
			dialog.dismiss();
		}
	}
	/**
	 * Follows the same pattern as LoadVenueTimings, but a non-empty response opens
	 * ShowDatesActivity with the response and the current event code.
	 */
	private class LoadShowDates extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {

		private Dialog m_ProgressDialog = new Dialog(ShowtimesActivity.this,android.R.style.Theme_Panel);
		String strResult;
		String strUrl;
		
		@Override
		protected String doInBackground(String... params) {

			strUrl=params[0];
			strResult = WebUtilities.getRequest(strUrl);
			
			return strResult;
		}

		@Override
		protected void onPreExecute() {
			m_ProgressDialog.setContentView(R.layout.progress);
			m_ProgressDialog.setCancelable(true);
			m_ProgressDialog.setOnCancelListener(this);
			m_ProgressDialog.show();
		}

		protected void onPostExecute(String result) {
			
			if(result !=null && !result.equals("")){
				Intent elIntent = new Intent(ShowtimesActivity.this,ShowDatesActivity.class);
				elIntent.putExtra("strResult", result);
				elIntent.putExtra("strEventCode", strEventCode);
				startActivity(elIntent);
				cancel(true);
				if (m_ProgressDialog.isShowing()) {				
					m_ProgressDialog.dismiss();				
				}
				
			}
			else{
				UIUtilities.showToast(ShowtimesActivity.this, R.string.strNetworkError);
				if (m_ProgressDialog.isShowing()) {				
					m_ProgressDialog.dismiss();				
				}
				
			}
		}

		public void onCancel(DialogInterface dialog) {
			cancel(true);
			dialog.dismiss();
		}
	}
	
}
