/*
 * Immutable value for one venue's showings on a date, built from a "ShowTimes" row.
 */
package com.bt.fam.model;

/**
 * One venue's row of a date's show times.
 */
public class ShowTimes {

	private String strVenueCode, strVenueName, strMessage, strShowTimes;

	public ShowTimes(String strVenueCode, String strVenueName, String strMessage, String strShowTimes) {
		this.strVenueCode = strVenueCode;
		this.strVenueName = strVenueName;
		this.strMessage = strMessage;
		this.strShowTimes = strShowTimes;
	}

	public String getStrVenueCode() {
		return strVenueCode;
	}

	public String getStrVenueName() {
		return strVenueName;
	}

	public String getStrMessage() {
		return strMessage;
	}

	/**
	 * All of the venue's times arrive as one string and are shown as given.
	 */
	public String getStrShowTimes() {
		return strShowTimes;
	}
}
