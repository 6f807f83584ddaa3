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
 * Lists one venue's show times of a date ("strResult", "strDateDisplay", "strVenueCode",
 * "strVenueName"); tapping one fetches that session's event, venue and categories and opens
 * CategoryActivity with them.
 */
public class VenueTimesActivity extends Activity implements AdapterView.OnItemClickListener {

	private String strVenueCode, strDateDisplay;
	private ArrayList<String> arrSessionIds, arrShowTimes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shows_view_layout);
		strVenueCode = getIntent().getStringExtra("strVenueCode");
		strDateDisplay = getIntent().getStringExtra("strDateDisplay");
		UIUtilities.setupListScreen(this, getIntent().getStringExtra("strVenueName") + "\n" + strDateDisplay);
		try {
			DataUtilities data = new DataUtilities(getIntent().getStringExtra("strResult"));
			arrSessionIds = data.getValues("Sessions", "SessionId");
			arrShowTimes = data.getValues("Sessions", "ShowTime");
			ListView list = (ListView) findViewById(R.id.list);
			list.setAdapter(new ArrayAdapter<String>(this, R.layout.sr_item, arrShowTimes));
			list.setOnItemClickListener(this);
		} catch (Exception e) {
			UIUtilities.showToast(this, R.string.strNetworkError);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		new LoadCategories(arrShowTimes.get(position)).execute(Urls.getCategoryUrl(strVenueCode,
				arrSessionIds.get(position), new Preferences(this).getStrToken()));
	}

	private class LoadCategories extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {

		private String strShowTime;
		private Dialog m_ProgressDialog = new Dialog(VenueTimesActivity.this, android.R.style.Theme_Panel);

		LoadCategories(String strShowTime) {
			this.strShowTime = strShowTime;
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
				UIUtilities.showToast(VenueTimesActivity.this, R.string.strNetworkError);
			} else {
				Intent elIntent = new Intent(VenueTimesActivity.this, CategoryActivity.class);
				elIntent.putExtra("strResult", result);
				elIntent.putExtra("strDateDisplay", strDateDisplay);
				elIntent.putExtra("strShowTime", strShowTime);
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
