/*
 * Holds one transaction answer parsed as JSON, plus a map that parseStrData fills from a
 * "KEY=value|..." string. getResults reads top-level fields. getStrDataResult answers from the
 * map, so parseStrData must run first.
 */
package com.bt.fam.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Reads a transaction answer: {"blnSuccess":"true"|"false","strException":"...","strData":"..."}.
 * strData is either "KEY=value|KEY=value" pairs, read by parseStrData and getStrDataResult, or, for
 * GETSEATLAYOUT, the seat layout itself.
 */
public class SeatlayoutParser {

	private JSONObject result;
	/**
	 * Filled only by parseStrData; repeated calls add to it, and later keys overwrite earlier
	 * ones.
	 */
	private HashMap<String, String> strDataResults = new HashMap<String, String>();

	public SeatlayoutParser(String strResult) throws JSONException {
		result = new JSONObject(strResult);
	}

	public String getResults(String strName) {
		// A missing field reads as "".
		return result.optString(strName);
	}

	public void parseStrData(String strData) {
		// The bar is escaped because split takes a regular expression.
		for (String strPair : strData.split("\\|")) {
			int index = strPair.indexOf('=');
			// "MOVIE=X|SEATS=A1,A2|junk" keeps MOVIE and SEATS and skips "junk". A pair with no
			// '=' or an empty key is skipped. A value keeps any later '='.
			if (index > 0)
				strDataResults.put(strPair.substring(0, index), strPair.substring(index + 1));
		}
	}

	public String getStrDataResult(String strKey) {
		// Null for a key that the parsed data lacked.
		return strDataResults.get(strKey);
	}
}
