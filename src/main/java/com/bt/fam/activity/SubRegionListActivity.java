/*
 * Entry to the browsing path. Sub-regions come either from the intent or from a token-then-list
 * fetch run by the inner task. Both routes end in showSubRegions, which fills the list and keeps
 * the region codes by position. A tap stores the chosen region and starts the events load. The
 * fetched token is committed to preferences, where later screens read it.
 */
package com.bt.fam.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;

import com.bt.fam.R;
import com.bt.fam.contentLoaders.LoadEvents;
import com.bt.fam.util.DataUtilities;
import com.bt.fam.util.Preferences;
import com.bt.fam.util.UIUtilities;
import com.bt.fam.util.Urls;
import com.bt.fam.util.WebUtilities;

import java.util.ArrayList;

/**
 * Lists the service's sub-regions, handed in as "strResult" by LoadRegions or, without it, fetched
 * here after a new token. Tapping one stores it and loads its "MT" events through LoadEvents.
 */
public class SubRegionListActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Used for both the sub-region request and the movie-list request, so the two always ask about
	 * the same event type.
	 */
	private static final String EVENT_TYPE = "MT";
	/**
	 * Shared by onItemClick and the background task; writes reach storage only through commit().
	 */
	private Preferences preferences;
	/**
	 * Row-aligned with the list, from the same "SubRegions" rows in order.
	 */
	private ArrayList<String> arrCodes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shows_view_layout);
		preferences = new Preferences(this);
		UIUtilities.setupListScreen(this, "Select Region");

		String strResult = getIntent().getStringExtra("strResult");
		// Without a handed-in answer, a token must be obtained before the sub-region list can be
		// asked for.
		if (strResult == null) {
			try {
				TelephonyManager teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				// Built from a fixed app code, the device id, the app's versionCode and the SDK
				// level. The catch covers failures of these lookups as well as of the request
				// setup.
				String strTokenUrl = Urls.getTokenUrl("ANDFAM", "|UDID =" + teleManager.getDeviceId() + "|FL=MOBAPP_FAM|",
						String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode),
						android.os.Build.VERSION.SDK);
				new LoadSubRegions().execute(strTokenUrl);
			} catch (Exception e) {
				UIUtilities.showToast(this, R.string.strNetworkError);
			}
		} else {
			showSubRegions(strResult);
		}
	}

	/** Shows the "SubRegions" rows of a service answer. */
	private void showSubRegions(String strResult) {
		DataUtilities data = UIUtilities.showList(this, strResult, "SubRegions", "SubRegionName");
		if (data != null)
			arrCodes = data.getValues("SubRegions", "SubRegionCode");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Committed before the events load, so screens opened later read this region from
		// preferences.
		preferences.setStrSubRegionCode(arrCodes.get(position))
				.setStrSubRegionName((String) parent.getItemAtPosition(position)).commit();
		new LoadEvents(this).execute(Urls.getMovieListUrl(arrCodes.get(position), preferences.getStrToken(),
				EVENT_TYPE, "", ""));
	}

	/**
	 * Fetches a token, stores it, then fetches the sub-region list with it.
	 */
	private class LoadSubRegions extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {

		/**
		 * Built with the activity as its context; the panel theme shows only the progress layout.
		 */
		private Dialog m_ProgressDialog = new Dialog(SubRegionListActivity.this, android.R.style.Theme_Panel);

		@Override
		protected String doInBackground(String... params) {
			try {
				// The token request's answer is parsed for its first "Token" row.
				String strToken = new DataUtilities(WebUtilities.getRequest(params[0])).getToken();
				// Committed before the second request, so the token is stored even if the
				// sub-region fetch fails.
				preferences.setStrToken(strToken).commit();
				return WebUtilities.getRequest(Urls.getSubRegionUrl(EVENT_TYPE, strToken));
			} catch (Exception e) {
				// Any failure in either request ends as null, which onPostExecute turns into the
				// network toast.
				return null;
			}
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
			if (result == null || result.equals(""))
				UIUtilities.showToast(SubRegionListActivity.this, R.string.strNetworkError);
			else
				showSubRegions(result);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			// AsyncTask skips onPostExecute once a task is cancelled, so neither the list nor the
			// toast appears.
			cancel(true);
		}
	}
}
