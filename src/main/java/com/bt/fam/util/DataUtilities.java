/*
 * A parsed list answer from the service. The constructor parses the text once; every getter then
 * reads result sets by name from that object. getRows turns a set into a list of rows, and
 * getColumn reads one cell with the "ColumnNotFound" fallback. A missing result set behaves as an
 * empty one, except in getAppDetails and getVenueInfo, which need a first row.
 */
package com.bt.fam.util;

import com.bt.fam.activity.CategoryActivity;
import com.bt.fam.model.AppDetails;
import com.bt.fam.model.Event;
import com.bt.fam.model.ShowTimes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the service's list answers. An answer is a JSON object of named result sets, each an
 * array of rows: {"Events":[{"EventCode":"M1",...},...],"Message":[{"Message":"..."}]}. A column
 * that a row lacks reads as "ColumnNotFound".
 */
public class DataUtilities {

	/**
	 * A distinct marker, so an absent column can be told apart from an empty value.
	 */
	public static final String COLUMN_NOT_FOUND = "ColumnNotFound";
	private JSONObject result;

	/**
	 * Throws when the text isn't a JSON object; UIUtilities.showList turns that into its toast.
	 */
	public DataUtilities(String strResult) throws JSONException {
		result = new JSONObject(strResult);
	}

	public boolean isResultSetAvailable(String strResultSet) {
		// optJSONArray answers null when the name is missing or isn't an array, so both cases read
		// as unavailable.
		JSONArray rows = result.optJSONArray(strResultSet);
		return rows != null && rows.length() > 0;
	}

	private ArrayList<JSONObject> getRows(String strResultSet) {
		ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray array = result.optJSONArray(strResultSet);
		for (int i = 0; array != null && i < array.length(); i++) {
			rows.add(array.optJSONObject(i));
		}
		return rows;
	}

	private static String getColumn(JSONObject row, String strColumn) {
		// For a row {"Genre":""}, "Genre" gives "" and "Actors" gives "ColumnNotFound".
		return row.has(strColumn) ? row.optString(strColumn) : COLUMN_NOT_FOUND;
	}

	private static int getIntColumn(JSONObject row, String strColumn) {
		// A missing or non-numeric value gives 0; org.json also reads a numeric string, so "4"
		// gives 4.
		return row.optInt(strColumn, 0);
	}

	/** The first row's column, or null when the result set is missing or empty. */
	private String getFirst(String strResultSet, String strColumn) {
		ArrayList<JSONObject> rows = getRows(strResultSet);
		return rows.isEmpty() ? null : getColumn(rows.get(0), strColumn);
	}

	/** One column of every row of a result set, in order. */
	public ArrayList<String> getValues(String strResultSet, String strColumn) {
		ArrayList<String> values = new ArrayList<String>();
		for (JSONObject row : getRows(strResultSet)) {
			values.add(getColumn(row, strColumn));
		}
		return values;
	}

	public String getToken() {
		// Null when the answer carries no "Token" rows.
		return getFirst("Token", "Token");
	}

	public String getMessage() {
		return getFirst("Message", "Message");
	}

	public AppDetails getAppDetails() {
		// The answer must carry at least one "AppDetails" row; with none, the empty list's get(0)
		// throws.
		JSONObject row = getRows("AppDetails").get(0);
		return new AppDetails(getColumn(row, "Message"), getColumn(row, "UpdateUrl"),
				"Y".equalsIgnoreCase(row.optString("Mandatory")));
	}

	private static Event getEvent(JSONObject row) {
		return new Event(getColumn(row, "EventCode"), getColumn(row, "EventTitle"), getColumn(row, "Language"),
				getColumn(row, "Genre"), getColumn(row, "Length"), getColumn(row, "Actors"),
				getColumn(row, "Synopsis"));
	}

	public ArrayList<Event> getEventItems() {
		ArrayList<Event> events = new ArrayList<Event>();
		// Events keep the answer's order.
		for (JSONObject row : getRows("Events")) {
			events.add(getEvent(row));
		}
		return events;
	}

	/** The "Event" result set's event, or null when the answer has none. */
	public Event getEventInfo() {
		ArrayList<JSONObject> rows = getRows("Event");
		return rows.isEmpty() ? null : getEvent(rows.get(0));
	}

	public ArrayList<ShowTimes> getShowTimes() {
		ArrayList<ShowTimes> showTimes = new ArrayList<ShowTimes>();
		for (JSONObject row : getRows("ShowTimes")) {
			showTimes.add(new ShowTimes(getColumn(row, "VenueCode"), getColumn(row, "VenueName"),
					getColumn(row, "Message"), getColumn(row, "ShowTimes")));
		}
		return showTimes;
	}

	/** The first show date as "code|display", or null when there is none. */
	public String getFirstDateCode() {
		String strDateCode = getFirst("ShowDates", "DateCode");
		// DateCode "D1" with DateDisplay "Fri" gives "D1|Fri"; a row without DateDisplay gives
		// "D1|ColumnNotFound".
		return strDateCode == null ? null : strDateCode + "|" + getFirst("ShowDates", "DateDisplay");
	}

	public CategoryActivity.VenueInfo getVenueInfo() {
		// The answer must carry a "Venue" row; with none, the empty list's get(0) throws.
		JSONObject row = getRows("Venue").get(0);
		CategoryActivity.VenueInfo venue = new CategoryActivity.VenueInfo();
		venue.strVenueCode = getColumn(row, "VenueCode");
		venue.strVenueName = getColumn(row, "VenueName");
		venue.strVenueAddress = getColumn(row, "VenueAddress");
		// A missing "MaxTickets" gives 0.
		venue.intVenueMaxLimit = getIntColumn(row, "MaxTickets");
		return venue;
	}

	public ArrayList<CategoryActivity.Category> getCategories() {
		ArrayList<CategoryActivity.Category> categories = new ArrayList<CategoryActivity.Category>();
		// Categories keep the answer's order; integer columns default to 0 when missing.
		for (JSONObject row : getRows("Categories")) {
			CategoryActivity.Category cat = new CategoryActivity.Category();
			cat.strSessionCode = getColumn(row, "SessionCode");
			cat.strPriceCode = getColumn(row, "PriceCode");
			cat.strPriceDescription = getColumn(row, "PriceDescription");
			cat.strSeatLayout = getColumn(row, "SeatLayout");
			cat.strSeatLayoutType = getColumn(row, "SeatLayoutType");
			cat.strPrice = getColumn(row, "Price");
			cat.strSeatsAvail = getColumn(row, "SeatsAvail");
			cat.strAreaCatCode = getColumn(row, "AreaCatCode");
			cat.intPriceSeq = getIntColumn(row, "PriceSeq");
			cat.intCategoryMaxTicketLimit = getIntColumn(row, "CategoryMaxTickets");
			cat.intVenueMaxTicketLimit = getIntColumn(row, "VenueMaxTickets");
			categories.add(cat);
		}
		return categories;
	}
}
