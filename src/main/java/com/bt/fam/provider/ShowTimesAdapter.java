/*
 * Binds ShowTimes values to venue rows, refilling recycled rows in place.
 */
package com.bt.fam.provider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bt.fam.R;
import com.bt.fam.model.ShowTimes;

import java.util.ArrayList;

/**
 * Venue rows of a date: the venue's name and its times; the row's tag is its ShowTimes.
 */
public class ShowTimesAdapter extends ArrayAdapter<ShowTimes> {

	/**
	 * The caller's row layout, which must contain the venue-name and show-times views.
	 */
	private int resource;

	public ShowTimesAdapter(Context context, int resource, ArrayList<ShowTimes> showTimes) {
		super(context, resource, showTimes);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(resource, parent, false);
		ShowTimes showTime = getItem(position);
		// A click handler can read the venue's code from this tag without a position lookup.
		view.setTag(showTime);
		((TextView) view.findViewById(R.id.txtVenueName)).setText(showTime.getStrVenueName());
		((TextView) view.findViewById(R.id.txtShowTimes)).setText(showTime.getStrShowTimes());
		return view;
	}
}
