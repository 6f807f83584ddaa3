package com.bt.fam.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bt.fam.R;
import com.bt.fam.util.DataUtilities;
import com.bt.fam.util.Preferences;
import com.bt.fam.util.UIUtilities;
import com.bt.fam.util.Urls;
import com.bt.fam.util.WebUtilities;

import java.util.ArrayList;

/**
 * Lists an event's show dates ("strResult", "strEventCode"); tapping one fetches that date's show
 * times and opens ShowtimesActivity with them.
 */
public class ShowDatesActivity extends Activity implements AdapterView.OnItemClickListener {

	private String strEventCode;
	private ArrayList<String> arrDateCodes, arrDateDisplays;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shows_view_layout);
		strEventCode = getIntent().getStringExtra("strEventCode");
		UIUtilities.setupListScreen(this, "Select Date");
		try {
			DataUtilities data = new DataUtilities(getIntent().getStringExtra("strResult"));
			arrDateCodes = data.getValues("ShowDates", "DateCode");
			arrDateDisplays = data.getValues("ShowDates", "DateDisplay");
			ListView list = (ListView) findViewById(R.id.list);
			list.setAdapter(new ArrayAdapter<String>(this, R.layout.sr_item, arrDateDisplays));
			list.setOnItemClickListener(this);
		} catch (Exception e) {
			UIUtilities.showToast(this, R.string.strNetworkError);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Preferences preferences = new Preferences(this);
		new LoadShowTimes(arrDateCodes.get(position), arrDateDisplays.get(position)).execute(Urls.getShowTimesUrl(
				preferences.getStrSubRegionCode(), preferences.getStrToken(), strEventCode,
				arrDateCodes.get(position), "", ""));
	}

	private class LoadShowTimes extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {

		private String strDateCode, strDateDisplay;
		private Dialog m_ProgressDialog = new Dialog(ShowDatesActivity.this, android.R.style.Theme_Panel);

		LoadShowTimes(String strDateCode, String strDateDisplay) {
			this.strDateCode = strDateCode;
			this.strDateDisplay = strDateDisplay;
		}

		@Override
		protected String doInBackground(String... params) {
			return WebUtilities.getRequest(params[0]);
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
			if (m_ProgressDialog.isShowing())
				m_ProgressDialog.dismiss();
			if (result == null || result.equals("")) {
				UIUtilities.showToast(ShowDatesActivity.this, R.string.strNetworkError);
			} else {
				Intent elIntent = new Intent(ShowDatesActivity.this, ShowtimesActivity.class);
				elIntent.putExtra("strResult", result);
				elIntent.putExtra("strEventCode", strEventCode);
				elIntent.putExtra("strDateCode", strDateCode);
				elIntent.putExtra("strDateDisplay", strDateDisplay);
				startActivity(elIntent);
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			cancel(true);
		}
	}
}
