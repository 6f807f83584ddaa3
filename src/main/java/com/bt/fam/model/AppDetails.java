/*
 * Immutable holder for the service's update notice: message, update URL and whether the update is
 * mandatory.
 */
package com.bt.fam.model;

/**
 * The service's word on a newer version of the app.
 */
public class AppDetails {

	private String strMessage, strUpdateUrl;
	/**
	 * True only when the answer's "Mandatory" column is "Y" in any case.
	 */
	private boolean mandatory;

	public AppDetails(String strMessage, String strUpdateUrl, boolean mandatory) {
		this.strMessage = strMessage;
		this.strUpdateUrl = strUpdateUrl;
		this.mandatory = mandatory;
	}

	public String getStrMessage() {
		return strMessage;
	}

	public String getStrUpdateUrl() {
		return strUpdateUrl;
	}

	public boolean isMandatory() {
		return mandatory;
	}
}
