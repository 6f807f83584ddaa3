/*
 * Fetches the URL given as the first execute argument on a background thread behind a cancelable
 * progress panel, then opens SubRegionListActivity with the response in the "strResult" extra. A
 * null or empty response shows a network-error toast instead and keeps the current screen.
 */
package com.bt.fam.contentLoaders;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.bt.fam.R;
import com.bt.fam.activity.SubRegionListActivity;
import com.bt.fam.util.UIUtilities;
import com.bt.fam.util.WebUtilities;

public class LoadRegions extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {
	private String strUrl = null;
	private String strResult = null;
	private Context context;
	private Dialog m_ProgressDialog;

	public LoadRegions(Context context) {
		this.context = context;
		m_ProgressDialog = new Dialog(context, android.R.style.Theme_Panel);
	}

	@Override
	protected String doInBackground(String... url) {
		strUrl = url[0];
		strResult = WebUtilities.getRequest(strUrl);
		return strResult;
	}

	@Override
	protected void onPreExecute() {
		m_ProgressDialog.setContentView(R.layout.progress);
		// The back key triggers onCancel, which cancels the task so onPostExecute is skipped and
		// no sub-region screen opens.
		m_ProgressDialog.setCancelable(true);
		m_ProgressDialog.setOnCancelListener(this);
		m_ProgressDialog.show();
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null || result.equals("")) {
			UIUtilities.showToast(context, R.string.strNetworkError);
			if (m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}
		} else {
			Intent elIntent = new Intent(context, SubRegionListActivity.class);
			elIntent.putExtra("strResult", result);
			// No back-stack flags are set, so the sub-region list is pushed over the current
			// screen and back returns to it.
			context.startActivity(elIntent);
			strResult = null;
			if (m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}
			LoadRegions.this.cancel(true);
		}
	}

	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		strResult = null;
		LoadRegions.this.cancel(true);
	}
}
