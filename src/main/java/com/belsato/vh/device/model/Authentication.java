/*
 * Holds three strings for authentication, appId, mcdId and authCode, each with a getter and
 * setter.
 */
package com.belsato.vh.device.model;

public class Authentication {
	private String appId;
	private String mcdId;
	private String authCode;

	public Authentication() {
		super();
	}

	public final String getAppId() {
		return appId;
	}

	public final void setAppId(String appId) {
		this.appId = appId;
	}

	public final String getMcdId() {
		return mcdId;
	}

	public final void setMcdId(String mcdId) {
		this.mcdId = mcdId;
	}

	public final String getAuthCode() {
		return authCode;
	}

	public final void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	@Override
	public String toString() {
		// Prints all three fields, authCode included, as they are; a null field shows as the word
		// null.
		return "Authentication{" + "appId='" + appId + '\'' + 
			", mcdId='" + mcdId + '\'' + 
			", authCode='" + authCode + '\'' + '}';
	}
}
