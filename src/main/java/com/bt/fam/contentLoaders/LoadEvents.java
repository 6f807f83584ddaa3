/*
 * Fetches the URL given as the first execute argument on a background thread behind a cancelable
 * progress panel. On a non-empty response it opens MovieListActivity with the response text in the
 * "strResult" extra and CLEAR_TOP set. An exception or an empty response shows a network-error
 * toast and leaves the current screen in place.
 */
package com.bt.fam.contentLoaders;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.bt.fam.R;
import com.bt.fam.activity.MovieListActivity;
import com.bt.fam.util.UIUtilities;
import com.bt.fam.util.WebUtilities;

public class LoadEvents extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {
   
	private Dialog m_ProgressDialog;
	private Context context;
	private String strResult,strUrl;

	public LoadEvents(Context context){
		m_ProgressDialog = new Dialog(context,android.R.style.Theme_Panel);
		this.context = context;
	}
	@Override
	protected String doInBackground(String... url) {
		try{
		// Only the first argument is read; executing with no arguments throws here, is caught, and
		// ends as a null result and a toast.
		strUrl = url[0];
		strResult = WebUtilities.getRequest(strUrl);
		}catch(Exception e){
			strResult = null;
		}
		return strResult;
	}

	@Override
	protected void onPreExecute() {
		m_ProgressDialog.setContentView(R.layout.progress);
		// Cancelable, so the back key reaches onCancel, which cancels the task; a cancelled
		// AsyncTask skips onPostExecute, so no screen is opened.
		m_ProgressDialog.setCancelable(true);
		m_ProgressDialog.setOnCancelListener(this);
		m_ProgressDialog.show();
	}
	@Override
	protected void onPostExecute(String result) {
		if(result == null || result.equals("")){
			UIUtilities.showToast(context, R.string.strNetworkError);
			if(m_ProgressDialog.isShowing()){
				m_ProgressDialog.dismiss();
			}
			 
		} else {
		 Intent elIntent = new Intent(context,MovieListActivity.class);
		 // Pass Result to the Event List	
		 elIntent.putExtra("strResult", result);
		 //clear back stack
		 elIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 context.startActivity(elIntent);
		 LoadEvents.this.cancel(true);
		 strResult = null;
		if(m_ProgressDialog.isShowing()){
			m_ProgressDialog.dismiss();
			}
		}		
	}
	public void onCancel(DialogInterface dialog) {
		LoadEvents.this.cancel(true);
		dialog.dismiss();		
		strResult = null;
	}
}
