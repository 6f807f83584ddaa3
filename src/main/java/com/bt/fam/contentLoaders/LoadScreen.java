/*
 * Shared loader behind most list taps: a progress panel is shown, one GET runs in the background,
 * and the caller's intent is started with the body. The caller sets every other extra before
 * execute(); only "strResult" is added here.
 */
package com.bt.fam.contentLoaders;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.bt.fam.R;
import com.bt.fam.util.UIUtilities;
import com.bt.fam.util.WebUtilities;

/**
 * Fetches the URL given to execute() and opens the given screen with the response as its
 * "strResult" extra. A failed request shows the network error toast and opens nothing.
 */
public class LoadScreen extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {

	/**
	 * Starts the next screen and shows the error toast, so it must be able to start activities.
	 */
	private Context context;
	private Intent intent;
	private Dialog m_ProgressDialog;

	public LoadScreen(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
		// Created up front, but shown only in onPreExecute.
		m_ProgressDialog = new Dialog(context, android.R.style.Theme_Panel);
	}

	@Override
	protected String doInBackground(String... url) {
		// Only the first URL is fetched; any further arguments are ignored.
		return WebUtilities.getRequest(url[0]);
	}

	@Override
	protected void onPreExecute() {
		m_ProgressDialog.setContentView(R.layout.progress);
		// The back key cancels the dialog, and onCancel then cancels the task.
		m_ProgressDialog.setCancelable(true);
		m_ProgressDialog.setOnCancelListener(this);
		m_ProgressDialog.show();
	}

	@Override
	protected void onPostExecute(String result) {
		if (m_ProgressDialog.isShowing()) {
			m_ProgressDialog.dismiss();
		}
		// An empty body counts as a failure just like null, so the next screen never gets an empty
		// "strResult".
		if (result == null || result.equals("")) {
			UIUtilities.showToast(context, R.string.strNetworkError);
		} else {
			intent.putExtra("strResult", result);
			context.startActivity(intent);
		}
	}

	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		// Once cancelled, AsyncTask calls no onPostExecute, so the screen is never started.
		cancel(true);
	}
}
