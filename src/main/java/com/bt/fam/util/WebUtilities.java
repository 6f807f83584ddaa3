/*
 * Reports connectivity through the system ConnectivityManager and fetches the service's answers
 * over HttpURLConnection. getStream opens a connection and returns the body only for HTTP 200.
 * getRequest reads that whole body into a UTF-8 string, and doTrans builds a transaction address
 * with Urls and reads it through getRequest. Every failure on this path ends as null, so callers
 * test for null instead of catching exceptions.
 */
package com.bt.fam.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network access: the connection state and the booking service's requests. A request that fails
 * in any way answers null.
 */
public class WebUtilities {

	/**
	 * In milliseconds. It is applied separately to connecting and to reading, so each may take up
	 * to 30 seconds.
	 */
	private static final int TIMEOUT = 30000;

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		// Null when no network is active, which both callers check.
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public static boolean checkNetworkConnection(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// A network can be active but not yet connected, and that counts as no connection.
		return info != null && info.isConnected();
	}

	/** The network line of an error report. */
	public static String getNetworkType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return "Network Type : " + (info == null ? "none" : info.getTypeName());
	}

	/** The body of the answer when the service answers 200, else null. */
	public static InputStream getStream(String strUrl) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(strUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// getResponseCode sends the request. Any other status, such as 404 or 500, releases
			// the connection and yields null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return null;
			}
			// The caller owns the returned stream and must close it, as getRequest does.
			return connection.getInputStream();
		} catch (Exception e) {
			Log.w("WebUtilities", "Request failed: " + strUrl);
			return null;
		}
	}

	public static String getRequest(String strUrl) {
		InputStream is = getStream(strUrl);
		if (is == null)
			return null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			StreamUtils.CopyStream(is, os);
			is.close();
			// Decoding happens once all the bytes are collected, so a multi-byte character is
			// never split across reads.
			return os.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sends one transaction command (INITTRANS, ADDSEATS, GETSEATLAYOUT, SETSELECTEDSEATS,
	 * GETBOOKINGINFO, CANCELTRANS) with its parameters, in order, as strParam1, strParam2, ...
	 */
	public static String doTrans(String strAppCode, String strVenueCode, String strTransId, String strCommand,
			String... arrParams) {
		return getRequest(Urls.getTransUrl(strAppCode, strVenueCode, strTransId, strCommand, arrParams));
	}
}
