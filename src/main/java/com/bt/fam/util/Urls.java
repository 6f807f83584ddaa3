/*
 * Builds every request address of the booking service as a string made of a base address, a method
 * name and a query string of name/value pairs whose values are URL-encoded. Each public getter
 * passes a fixed method name and its parameters as alternating names and values to the private
 * builder. The builder reads the base address again on every call, so a property set while the app
 * runs applies to the next address built. getTransUrl turns its extra parameters into numbered
 * names, and getUrl strips a query string off again.
 */
package com.bt.fam.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Addresses of the booking service. Its base address is read from the system property
 * "fam.service.url", so a run or a test can point the app at another host.
 */
public class Urls {

	/**
	 * Used when the property is unset. It ends in a slash because method names and "posters/" are
	 * appended to it directly.
	 */
	private static final String SERVICE_URL = "https://api.tickets.example/fam/";

	private static String getServiceUrl() {
		// Not cached, so a test can change the property between requests.
		return System.getProperty("fam.service.url", SERVICE_URL);
	}

	/** Builds service + method + "?name=value&..." with every value URL-encoded. */
	private static String getServiceUrl(String strMethod, String... arrNamesAndValues) {
		StringBuilder url = new StringBuilder(getServiceUrl()).append(strMethod);
		// Reads the list two entries at a time: even indexes are names, odd ones values. The count
		// must be even, because an odd count makes the value lookup run past the end and throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < arrNamesAndValues.length; i += 2) {
			// The first pair opens the query with "?" and later pairs use "&". Only values are
			// encoded, names are appended as they are. For example, ("GetSubRegions",
			// "strEventType", "MT", "strToken", "a b") gives base +
			// "GetSubRegions?strEventType=MT&strToken=a+b".
			url.append(i == 0 ? "?" : "&").append(arrNamesAndValues[i]).append("=")
					.append(encode(arrNamesAndValues[i + 1]));
		}
		return url.toString();
	}

	private static String encode(String strValue) {
		try {
			// A null value becomes an empty one, so the pair is sent as "name=" and never as
			// "name=null".
			return URLEncoder.encode(strValue == null ? "" : strValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not reached in practice.
			return "";
		}
	}

	public static String getTokenUrl(String strAppCode, String strUserInfo, String strVersionCode, String strOSVersion) {
		return getServiceUrl("GetToken", "strAppCode", strAppCode, "strUserInfo", strUserInfo,
				"strVersionCode", strVersionCode, "strOSVersion", strOSVersion);
	}

	public static String getSubRegionUrl(String strEventType, String strToken) {
		return getServiceUrl("GetSubRegions", "strEventType", strEventType, "strToken", strToken);
	}

	public static String getMovieListUrl(String strSubRegionCode, String strToken, String strEventType,
			String strFilter1, String strFilter2) {
		return getServiceUrl("GetEvents", "strSubRegionCode", strSubRegionCode, "strToken", strToken,
				"strEventType", strEventType, "strFilter1", strFilter1, "strFilter2", strFilter2);
	}

	public static String getShowDatesUrl(String strSubRegionCode, String strToken, String strEventCode,
			String strFilter1, String strFilter2) {
		return getServiceUrl("GetShowDates", "strSubRegionCode", strSubRegionCode, "strToken", strToken,
				"strEventCode", strEventCode, "strFilter1", strFilter1, "strFilter2", strFilter2);
	}

	public static String getShowTimesUrl(String strSubRegionCode, String strToken, String strEventCode,
			String strDateCode, String strFilter1, String strFilter2) {
		return getServiceUrl("GetShowTimes", "strSubRegionCode", strSubRegionCode, "strToken", strToken,
				"strEventCode", strEventCode, "strDateCode", strDateCode, "strFilter1", strFilter1,
				"strFilter2", strFilter2);
	}

	public static String getShowTimeByVenueUrl(String strEventCode, String strVenueCode, String strDateCode,
			String strToken) {
		return getServiceUrl("GetVenueShowTimes", "strEventCode", strEventCode, "strVenueCode", strVenueCode,
				"strDateCode", strDateCode, "strToken", strToken);
	}

	public static String getCategoryUrl(String strVenueCode, String strSessionId, String strToken) {
		return getServiceUrl("GetCategories", "strVenueCode", strVenueCode, "strSessionId", strSessionId,
				"strToken", strToken);
	}

	public static String getTransUrl(String strAppCode, String strVenueCode, String strTransId, String strCommand,
			String... arrParams) {
		// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before the
		// numbered parameters are appended. The transaction id travels under the name
		// lngTransactionIdentifier.
		ArrayList<String> namesAndValues = new ArrayList<String>(Arrays.asList("strAppCode", strAppCode,
				"strVenueCode", strVenueCode, "lngTransactionIdentifier", strTransId, "strCommand", strCommand));
		// Parameters are numbered from 1 in the order given. For example, "S107", "P5", "3" become
		// strParam1=S107&strParam2=P5&strParam3=3.
		for (int i = 0; i < arrParams.length; i++) {
			namesAndValues.add("strParam" + (i + 1));
			namesAndValues.add(arrParams[i]);
		}
		return getServiceUrl("DoTrans", namesAndValues.toArray(new String[0]));
	}

	/** The folder of the posters: a poster is this + event code + ".jpg". */
	public static String getPosterFolderUrl() {
		// Built from the base address alone, so it never carries a query string.
		return getServiceUrl() + "posters/";
	}

	public static String getPosterUrl(String strEventCode) {
		// The event code is appended without encoding.
		return getPosterFolderUrl() + strEventCode + ".jpg";
	}

	/** The address without its query string; "" for none, so callers can test what it contains. */
	public static String getUrl(String strUrl) {
		if (strUrl == null)
			return "";
		// Cuts at the first '?', so "a?b?c" gives "a".
		int index = strUrl.indexOf('?');
		return index < 0 ? strUrl : strUrl.substring(0, index);
	}
}
