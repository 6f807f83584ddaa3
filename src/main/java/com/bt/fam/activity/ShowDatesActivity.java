/*
 * Second step of the booking path: a parsed service answer becomes a tappable list of dates. Each
 * tap builds the intent for ShowtimesActivity and hands it to LoadScreen, which fetches the show
 * times and starts the screen with them. The date codes kept at creation are what a tap reads, by
 * row position.
 */
package com.bt.fam.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.bt.fam.R;
import com.bt.fam.contentLoaders.LoadScreen;
import com.bt.fam.util.DataUtilities;
import com.bt.fam.util.Preferences;
import com.bt.fam.util.UIUtilities;
import com.bt.fam.util.Urls;

import java.util.ArrayList;

/**
 * Lists an event's show dates ("strResult", "strEventCode"); tapping one fetches that date's show
 * times and opens ShowtimesActivity with them.
 */
public class ShowDatesActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Carried from the intent into every show-times request and onward to ShowtimesActivity.
	 */
	private String strEventCode;
	/**
	 * Row-aligned with the visible list: both come from the same "ShowDates" rows in answer order,
	 * so a list position indexes its code here.
	 */
	private ArrayList<String> arrDateCodes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shows_view_layout);
		strEventCode = getIntent().getStringExtra("strEventCode");
		UIUtilities.setupListScreen(this, "Select Date");
		DataUtilities data = UIUtilities.showList(this, getIntent().getStringExtra("strResult"), "ShowDates",
				"DateDisplay");
		// showList answers null after its own toast when the answer can't be parsed; the code list
		// then stays unset.
		if (data != null)
			arrDateCodes = data.getValues("ShowDates", "DateCode");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Preferences preferences = new Preferences(this);
		Intent intent = new Intent(this, ShowtimesActivity.class);
		intent.putExtra("strEventCode", strEventCode);
		intent.putExtra("strDateCode", arrDateCodes.get(position));
		intent.putExtra("strDateDisplay", (String) parent.getItemAtPosition(position));
		// The sub-region and token come from stored preferences, not the intent. LoadScreen adds
		// the response as "strResult" and only then starts ShowtimesActivity.
		new LoadScreen(this, intent).execute(Urls.getShowTimesUrl(preferences.getStrSubRegionCode(),
				preferences.getStrToken(), strEventCode, arrDateCodes.get(position), "", ""));
	}
}
