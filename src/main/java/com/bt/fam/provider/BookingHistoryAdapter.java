/*
 * Fills booking-history rows from an in-memory list. The caller supplies the row layout, which
 * must contain the three text views. Rows are reused when the list offers one.
 */
package com.bt.fam.provider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bt.fam.R;
import com.bt.fam.activity.BookingHistoryActivity;

import java.util.ArrayList;

/**
 * Stored bookings: movie, cinema and date; the row's tag is its BookingHistory.
 */
public class BookingHistoryAdapter extends ArrayAdapter<BookingHistoryActivity.BookingHistory> {

	/**
	 * The caller's row layout, inflated for each new row.
	 */
	private int resource;

	public BookingHistoryAdapter(Context context, int resource,
			ArrayList<BookingHistoryActivity.BookingHistory> bookings) {
		super(context, resource, bookings);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is refilled in place rather than inflated again.
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(resource, parent, false);
		BookingHistoryActivity.BookingHistory booking = getItem(position);
		// The tag lets a click listener recover the booking from the row view alone.
		view.setTag(booking);
		((TextView) view.findViewById(R.id.txtBkgMovie)).setText(booking.strMovieName);
		((TextView) view.findViewById(R.id.txtBkgCinema)).setText(booking.strCinemaName);
		((TextView) view.findViewById(R.id.txtBkgDate)).setText(booking.strDate);
		// The booking's fields are read directly, not through getters.
		return view;
	}
}
