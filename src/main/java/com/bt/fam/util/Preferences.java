/*
 * Typed access to one private settings file, mostly one string key per setting. Getters read
 * stored values right away. Every setter and remove() go through one editor, so a change is
 * invisible to getters until commit() runs. Booking records use numbered keys whose next free
 * number is found by scanning.
 */
package com.bt.fam.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: region, event type, token and the booking history records. Setters
 * return this object so that commit() can follow; setters and remove() share one editor, so their
 * changes are written together by commit().
 */
public class Preferences {

	/**
	 * Every Preferences object opens the same file, so values committed by one are seen by all.
	 */
	private static final String PREFS_NAME = "FAMPreferences";
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	public Preferences(Context context) {
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// One editor per object: two Preferences objects each hold their own pending changes.
		editor = preferences.edit();
	}

	public String getPreference(String strKey) {
		// A key that was never stored reads null.
		return preferences.getString(strKey, null);
	}

	public Preferences setPreference(String strKey, String strValue) {
		editor.putString(strKey, strValue);
		return this;
	}

	public Preferences remove(String strKey) {
		editor.remove(strKey);
		return this;
	}

	public boolean commit() {
		// A synchronous write that returns whether it succeeded.
		return editor.commit();
	}

	/**
	 * Bookings are stored under strBookingHistory1, strBookingHistory2, ... This returns the first
	 * free number, which is where the next booking goes.
	 */
	public int getCountOfBookingHistory() {
		// With strBookingHistory1 and strBookingHistory2 stored, this returns 3. If 1 and 3 are
		// stored but 2 is not, it returns 2.
		int counter = 1;
		while (getPreference("strBookingHistory" + counter) != null) {
			counter++;
		}
		return counter;
	}

	public String getStrSubRegionCode() {
		return getPreference("strSubRegionCode");
	}

	public Preferences setStrSubRegionCode(String strSubRegionCode) {
		return setPreference("strSubRegionCode", strSubRegionCode);
	}

	public String getStrSubRegionName() {
		return getPreference("strSubRegionName");
	}

	public Preferences setStrSubRegionName(String strSubRegionName) {
		return setPreference("strSubRegionName", strSubRegionName);
	}

	/**
	 * Region code and name have getters only; nothing in this class writes them.
	 */
	public String getStrRegionCode() {
		return getPreference("strRegionCode");
	}

	public String getStrRegionName() {
		return getPreference("strRegionName");
	}

	public String getStrEventType() {
		return getPreference("strEventType");
	}

	public Preferences setStrEventType(String strEventType) {
		return setPreference("strEventType", strEventType);
	}

	public String getStrToken() {
		return getPreference("strToken");
	}

	public Preferences setStrToken(String strToken) {
		return setPreference("strToken", strToken);
	}
}
