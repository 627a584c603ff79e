/*
 * Carries the outcome of a friend query: a result string, a status code and an alert message,
 * parcelled through an Android Parcel. Unlike the other responses, the result string is written
 * first and the status code second. The Parcel constructor, writeToParcel and readFromParcel all
 * keep that order, so one of them can't change without the other two.
 */
package com.dalmemex.service.xmpp.iq.response;

import android.os.Parcel;

import com.dalmemex.service.xmpp.IQResponse;

public class QueryCnFriendResponse extends IQResponse {

	/**
	 * Defaults to empty only when the object has not been built from a parcel or a constructor
	 * argument.
	 */
	private String resultString = "";

	private static final long serialVersionUID = 5656522323706002811L;

	public QueryCnFriendResponse(Parcel source) {
		resultString = source.readString();
		mStatusCode = source.readInt();
		mAlertMsg = source.readString();
	}

	public QueryCnFriendResponse(String resultString, int statusCode, String alertMsg) {
		this.resultString = resultString;
		mStatusCode = statusCode;
		mAlertMsg = alertMsg;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is result, then status, then alert; reading with the status first would give
		// misaligned values.
		dest.writeString(resultString);
		dest.writeInt(mStatusCode);
		dest.writeString(mAlertMsg);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		resultString = in.readString();
		mStatusCode = in.readInt();
		mAlertMsg = in.readString();
	}

	public String getResultString() {
		return resultString;
	}
}
