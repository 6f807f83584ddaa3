/*
 * Binds Event values to movie rows. A single LoadImage, created with the adapter, serves every
 * row. Recycled rows are refilled, including a new tag and poster request.
 */
package com.bt.fam.provider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bt.fam.R;
import com.bt.fam.contentLoaders.LoadImage;
import com.bt.fam.model.Event;
import com.bt.fam.util.Urls;

import java.util.ArrayList;

/**
 * Movie rows: name, language and the poster, which LoadImage fetches by event code. The
 * inherited filter matches the words of Event.toString(), name and language.
 */
public class EventAdapter extends ArrayAdapter<Event> {

	/**
	 * The caller's row layout, which must contain the name, language and poster views.
	 */
	private int resource;
	/**
	 * One loader per adapter, shared by all rows.
	 */
	private LoadImage loadImage;

	public EventAdapter(Context context, int resource, ArrayList<Event> events) {
		super(context, resource, events);
		this.resource = resource;
		loadImage = new LoadImage(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(resource, parent, false);
		Event event = getItem(position);
		// The tag lets a click handler recover the Event from the row view.
		view.setTag(event);
		((TextView) view.findViewById(R.id.txtMovieName)).setText(event.getStrName());
		((TextView) view.findViewById(R.id.txtMovieLanguage)).setText(event.getStrLanguage());
		ImageView imgPoster = (ImageView) view.findViewById(R.id.imgPoster);
		// The poster view is tagged with the same event code that DisplayImage is then given.
		imgPoster.setTag(event.getStrEventCode());
		loadImage.DisplayImage(event.getStrEventCode(), imgPoster, Urls.getPosterFolderUrl(), R.drawable.loading,
				R.drawable.no_image);
		return view;
	}
}
