/*
 * Lists the show times of one venue for one date. Each time's session id is kept by position. A
 * tap builds CategoryActivity's intent with the date and the tapped time, then LoadScreen fetches
 * the categories for that venue and session and starts it.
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
 * Lists one venue's show times of a date ("strResult", "strDateDisplay", "strVenueCode",
 * "strVenueName"); tapping one fetches that session's event, venue and categories and opens
 * CategoryActivity with them.
 */
public class VenueTimesActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Set in onCreate from the intent; the venue code goes into the category request and the date
	 * is forwarded.
	 */
	private String strVenueCode, strDateDisplay;
	/**
	 * Row-aligned with the visible times, both read from the same "Sessions" rows in order.
	 */
	private ArrayList<String> arrSessionIds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shows_view_layout);
		strVenueCode = getIntent().getStringExtra("strVenueCode");
		strDateDisplay = getIntent().getStringExtra("strDateDisplay");
		// The title shows two lines, the venue name and the date.
		UIUtilities.setupListScreen(this, getIntent().getStringExtra("strVenueName") + "\n" + strDateDisplay);
		DataUtilities data = UIUtilities.showList(this, getIntent().getStringExtra("strResult"), "Sessions",
				"ShowTime");
		if (data != null)
			arrSessionIds = data.getValues("Sessions", "SessionId");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, CategoryActivity.class);
		intent.putExtra("strDateDisplay", strDateDisplay);
		intent.putExtra("strShowTime", (String) parent.getItemAtPosition(position));
		// The token is read fresh from preferences at tap time.
		new LoadScreen(this, intent).execute(Urls.getCategoryUrl(strVenueCode, arrSessionIds.get(position),
				new Preferences(this).getStrToken()));
	}
}
