/*
 * A single click handler for the four bottom tabs, chosen by the clicked view's id. Each tab view
 * gets its own instance, but there is no state to share. Screen tabs start activities through the
 * view's context; About builds the version dialog on the spot.
 */
package com.bt.fam.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.bt.fam.R;
import com.bt.fam.activity.BookingHistoryActivity;
import com.bt.fam.activity.HelpActivity;
import com.bt.fam.activity.MovieListActivity;

/**
 * The bottom tabs: Home opens the movie list over the screens above it, Bookings the booking
 * history, Help the help screen and About a dialog with the app's title and version.
 */
public class BottomTabListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		Context context = v.getContext();
		// An id other than the four tabs does nothing.
		switch (v.getId()) {
		case R.id.vwHome:
			Intent intent = new Intent(context, MovieListActivity.class);
			// If the movie list is already in the task, the screens above it are finished and it
			// comes to the front instead of a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			break;
		case R.id.vwBKGHistory:
			context.startActivity(new Intent(context, BookingHistoryActivity.class));
			break;
		case R.id.vwHelp:
			context.startActivity(new Intent(context, HelpActivity.class));
			break;
		case R.id.vwAbout:
			String strVersionName;
			try {
				strVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// If the package can't be found, the dialog reads just "Version : ".
				strVersionName = "";
			}
			new AlertDialog.Builder(context).setTitle(R.string.strTitle)
					.setMessage("Version : " + strVersionName).setPositiveButton("OK", null).create().show();
			break;
		}
	}
}
