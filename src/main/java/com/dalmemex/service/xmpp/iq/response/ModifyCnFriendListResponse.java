/*
 * Carries the outcome of a friend-list change, a status code and an alert message, through an
 * Android Parcel. Parcelling writes the status and then the message directly, without calling the
 * superclass, and both the Parcel constructor and readFromParcel read them back in that order.
 */
package com.dalmemex.service.xmpp.iq.response;

import android.os.Parcel;

import com.dalmemex.service.xmpp.IQResponse;

public class ModifyCnFriendListResponse extends IQResponse {

	private static final long serialVersionUID = 5656522323706002811L;

	public ModifyCnFriendListResponse(Parcel source) {
		mStatusCode = source.readInt();
		mAlertMsg = source.readString();
	}

	public ModifyCnFriendListResponse(int statusCode, String alertMsg) {
		mStatusCode = statusCode;
		mAlertMsg = alertMsg;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mStatusCode);
		dest.writeString(mAlertMsg);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		mStatusCode = in.readInt();
		mAlertMsg = in.readString();
	}

	/**
	 * The result reported to callers is the alert message, since this response stores no separate
	 * result field.
	 */
	public String getResultString() {
		return mAlertMsg;
	}
}
