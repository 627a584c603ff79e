/*
 * Carries the reply to a group rename: a status code, an alert message and a result string, moved
 * through an Android Parcel. writeToParcel writes them in that order, the Parcel constructor and
 * readFromParcel read them back in the same order, and the superclass's own parcel methods are not
 * called.
 */
package com.dalmemex.service.xmpp.iq.response.group;

import android.os.Parcel;

import com.dalmemex.service.xmpp.IQResponse;

public class SetGroupNameResponse extends IQResponse {
	private static final long serialVersionUID = -974887930573163352L;
	private String result;

	public SetGroupNameResponse(Parcel source) {
		mStatusCode = source.readInt();
		mAlertMsg = source.readString();
		result = source.readString();
	}

	public SetGroupNameResponse(int statusCode, String alertMsg, String result) {
		mStatusCode = statusCode;
		mAlertMsg = alertMsg;
		this.result = result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Status, alert, result: this order has to match both the Parcel constructor and
		// readFromParcel.
		dest.writeInt(mStatusCode);
		dest.writeString(mAlertMsg);
		dest.writeString(result);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		mStatusCode = in.readInt();
		mAlertMsg = in.readString();
		result = in.readString();
	}
}
