/*
 * Shows a splash layout and, when a network connection is present, waits two seconds before
 * opening the next screen, then finishes itself. That screen is the movie list if a subregion code
 * and name are both stored in Preferences, and the subregion picker otherwise. Without a
 * connection it shows an error dialog and stays on the splash.
 */
package com.bt.fam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.bt.fam.R;
import com.bt.fam.util.Preferences;
import com.bt.fam.util.WebUtilities;

public class SplashActivity extends Activity{

	// Splash screen timer
	private final int SPLASH_DISPLAY_LENGTH = 2000;

	private String strSubRegionCode;
	private String strSubRegionName;
	private Preferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		preferences = new Preferences(this);
		strSubRegionCode = preferences.getStrSubRegionCode();
		strSubRegionName = preferences.getStrSubRegionName();
		// The platform requires requestWindowFeature to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_view_layout);

		try {
			// Connectivity is checked only once; the dialog has no buttons and nothing is
			// scheduled, so the splash stays on screen after the dialog is dismissed.
			if (!WebUtilities.checkNetworkConnection(getApplicationContext())) {
				new AlertDialog.Builder(this)
				.setTitle(getText(R.string.strTitle))
				.setMessage(getText(R.string.strConnectionError))
				.setCancelable(true).create().show();
			} else {

				/* Open the next screen and close this
				 * splash screen after the display delay.*/
				new Handler().postDelayed(new Runnable(){

					@Override
					public void run() {
						// Both stored values must be present; if either one is null, the user is
						// sent to pick a subregion first.
						if(strSubRegionCode!= null && strSubRegionName!=null){

							Intent intent = new Intent(SplashActivity.this, MovieListActivity.class);
							SplashActivity.this.startActivity(intent);
							SplashActivity.this.finish();

						}
						else{
							Intent intent = new Intent(SplashActivity.this, SubRegionListActivity.class);
							SplashActivity.this.startActivity(intent);
							SplashActivity.this.finish();

						}
					}
				}, SPLASH_DISPLAY_LENGTH);
			}
		}
		catch (Exception e) {
			// Any exception during the check or the scheduling closes the splash.
			finish();
		}
	}
}
