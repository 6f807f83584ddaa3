/*
 * Sends a cancel-transaction request for one venue and transaction on a background thread while a
 * progress panel that the back key cannot dismiss is shown, then returns the user to the movie
 * list. doInBackground turns an empty response, a thrown exception, or a response whose blnSuccess
 * field reads "false" into a null result. In that last case it keeps the server's strException
 * text in strError. onPostExecute treats null as failure and offers to retry or give up. Both
 * giving up and success start MovieListActivity with CLEAR_TOP and finish the caller, so the
 * context passed in must be an Activity.
 */
package com.bt.fam.contentLoaders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.bt.fam.R;
import com.bt.fam.activity.MovieListActivity;
import com.bt.fam.util.SeatlayoutParser;
import com.bt.fam.util.WebUtilities;

public class CancelTrans extends AsyncTask<Void, Void, String> implements DialogInterface.OnCancelListener {
	private Context context;
	private Dialog m_ProgressDialog;
	private String strResult, strError;
	private String strVenueCode, strTransID;

	public CancelTrans(Context context, String strVenueCode, String strTransID) {
		this.context = context;
		this.strVenueCode = strVenueCode;
		this.strTransID = strTransID;
		m_ProgressDialog = new Dialog(context, android.R.style.Theme_Panel);
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			// The operation name "CANCELTRANS" and the venue and transaction IDs are the only
			// varying arguments; every other positional field is passed empty.
			strResult = WebUtilities.doTrans("MOBAND", strVenueCode, strTransID, "CANCELTRANS", "webuser", "", "", "",
					"", "", "", "", "", "");
			if (strResult == null || strResult.equals("")) {
				strResult = null;
			} else {
				SeatlayoutParser seatlayoutParser = new SeatlayoutParser(strResult);
				// Only a non-empty response is parsed; a "false" success flag nulls the result but
				// keeps the server's message for the alert.
				if (seatlayoutParser.getResults("blnSuccess").equals("false")) {
					if (m_ProgressDialog.isShowing()) {
						m_ProgressDialog.dismiss();
					}
					strResult = null;
					strError = seatlayoutParser.getResults("strException");
				}
			}
		} catch (Exception e) {
			strResult = null;
		}
		return strResult;
	}

	@Override
	protected void onPreExecute() {
		m_ProgressDialog.setContentView(R.layout.progress);
		// Not cancelable, so the back key cannot abandon the cancellation midway.
		m_ProgressDialog.setCancelable(false);
		m_ProgressDialog.setOnCancelListener(this);
		m_ProgressDialog.show();

	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null || result.equals("")) {
			if (m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}
			// strError is set only when the server reported failure; a network or parse failure
			// falls back to the generic network-error text.
			new AlertDialog.Builder(context).setTitle(R.string.strTitle)
					.setMessage(strError != null ? strError : context.getText(R.string.strNetworkError))
					.setCancelable(true).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// An AsyncTask instance can execute only once, so a retry needs a
							// fresh task with the same IDs.
							new CancelTrans(context, strVenueCode, strTransID).execute();
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent movieListActivity = new Intent(context, MovieListActivity.class);
							movieListActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(movieListActivity);
							((Activity) context).finish();
						}
					}).create().show();

		} else {
			strResult = null;
			if (m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}
			Intent movieListActivity = new Intent(context, MovieListActivity.class);
			movieListActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(movieListActivity);
			((Activity) context).finish();
			CancelTrans.this.cancel(true);
		}
	}

	public void onCancel(DialogInterface dialog) {
		strResult = null;
		dialog.dismiss();
		CancelTrans.this.cancel(true);
	}

}
