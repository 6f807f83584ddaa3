/*
 * Shared screen helpers. setupListScreen wires a list screen's title bar and tabs; it runs after
 * setContentView, since it looks views up in the activity. showList parses an answer and fills
 * that screen's list, and callers keep the parsed data for row lookups. The toast overloads
 * resolve string resources and default to long.
 */
package com.bt.fam.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bt.fam.R;
import com.bt.fam.listeners.BottomTabListener;

public class UIUtilities {

	public static void showToast(Context context, String strMessage, boolean isLong) {
		Toast.makeText(context, strMessage, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int resId, boolean isLong) {
		showToast(context, context.getString(resId), isLong);
	}

	public static void showToast(Context context, int resId) {
		// Errors shown through this overload stay up for the long duration.
		showToast(context, resId, true);
	}

	/**
	 * The title bar and bottom tabs of a list screen: the title as text, no region button, Back
	 * closes the screen and the tabs go through BottomTabListener.
	 */
	public static void setupListScreen(final Activity activity, String strTitle) {
		TextView titleText = (TextView) activity.findViewById(R.id.title_label);
		titleText.setText(strTitle);
		titleText.setVisibility(View.VISIBLE);
		activity.findViewById(R.id.title_image).setVisibility(View.GONE);
		// List screens hide the region button.
		activity.findViewById(R.id.lytRegion).setVisibility(View.GONE);
		activity.findViewById(R.id.btn_Back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back only finishes this screen; the one below it in the task shows again.
				activity.finish();
			}
		});
		// The listener holds no state, so one instance per tab acts the same as a shared one.
		activity.findViewById(R.id.vwHome).setOnClickListener(new BottomTabListener());
		activity.findViewById(R.id.vwBKGHistory).setOnClickListener(new BottomTabListener());
		activity.findViewById(R.id.vwHelp).setOnClickListener(new BottomTabListener());
		activity.findViewById(R.id.vwAbout).setOnClickListener(new BottomTabListener());
	}

	/**
	 * Lists one column of a result set of a service answer in a list screen's list, tapped through
	 * the activity. Answers the parsed answer, or null after the network toast when it can't be read.
	 */
	public static <T extends Activity & AdapterView.OnItemClickListener> DataUtilities showList(T activity,
			String strResult, String strResultSet, String strColumn) {
		try {
			DataUtilities data = new DataUtilities(strResult);
			ListView list = (ListView) activity.findViewById(R.id.list);
			// Rows show the raw strings, so a missing column shows as "ColumnNotFound".
			list.setAdapter(new ArrayAdapter<String>(activity, R.layout.sr_item, data.getValues(strResultSet, strColumn)));
			list.setOnItemClickListener(activity);
			return data;
		} catch (Exception e) {
			showToast(activity, R.string.strNetworkError);
			return null;
		}
	}
}
