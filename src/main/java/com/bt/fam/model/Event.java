/*
 * Immutable value for one movie as the service lists it, built by DataUtilities from an event row.
 */
package com.bt.fam.model;

/**
 * One event (a movie) of the service's lists.
 */
public class Event {

	/**
	 * A value built by DataUtilities reads "ColumnNotFound" where the row lacked that column.
	 */
	private String strEventCode, strName, strLanguage, strGenre, strLength, strActors, strSynopsis;

	public Event(String strEventCode, String strName, String strLanguage, String strGenre, String strLength,
			String strActors, String strSynopsis) {
		this.strEventCode = strEventCode;
		this.strName = strName;
		this.strLanguage = strLanguage;
		this.strGenre = strGenre;
		this.strLength = strLength;
		this.strActors = strActors;
		this.strSynopsis = strSynopsis;
	}

	public String getStrEventCode() {
		return strEventCode;
	}

	public String getStrName() {
		return strName;
	}

	public String getStrLanguage() {
		return strLanguage;
	}

	public String getStrGenre() {
		return strGenre;
	}

	public String getStrLength() {
		return strLength;
	}

	public String getStrActors() {
		return strActors;
	}

	public String getStrSynopsis() {
		return strSynopsis;
	}

	/** The adapter's search filter matches the words of this text: name and language. */
	@Override
	public String toString() {
		// An event named "Night Run" in "English" gives "Night Run English", so typing either word
		// matches.
		return strName + " " + strLanguage;
	}
}
