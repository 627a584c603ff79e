/*
 * Carries the outcome of a last-online query: a status code plus a result string that can be
 * passed through an Android Parcel. The reading and writing methods rely on the superclass for the
 * shared fields and then add the result string.
 */
package com.dalmemex.service.xmpp.iq.response;

import android.os.Parcel;

import com.dalmemex.service.xmpp.IQResponse;

public class LastOnlineResponse extends IQResponse {

	/**
	 * The empty default is replaced by whatever the constructor or the parcel supplies, including
	 * null.
	 */
	private String result = "";
	private static final long serialVersionUID = -6666758094622940988L;

	public LastOnlineResponse(int statusCode, String result) {
		this.result = result;
		this.mStatusCode = statusCode;
	}

	public LastOnlineResponse(Parcel source) {
		readFromParcel(source);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The superclass fields go first and result goes last; readFromParcel reads them in the
		// same order, and the two must stay in step.
		super.writeToParcel(dest, flags);
		dest.writeString(result);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		result = in.readString();
	}

	public String getResult() {
		return result;
	}
}
