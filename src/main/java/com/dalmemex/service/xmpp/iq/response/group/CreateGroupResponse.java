/*
 * Carries the reply to a group creation: a status code, an alert message, and the new group's id
 * and host. The Parcel constructor and readFromParcel read these four values in the same order
 * that writeToParcel writes them: status, alert, id, then host. The shared status and alert fields
 * are handled here directly instead of through the superclass, so all four fields are parcelled in
 * this class.
 */
package com.dalmemex.service.xmpp.iq.response.group;

import android.os.Parcel;

import com.dalmemex.service.xmpp.IQResponse;

public class CreateGroupResponse extends IQResponse {
	private static final long serialVersionUID = -4823272684360227223L;
	private String groupId;
	private String groupHost;

	public CreateGroupResponse(Parcel source) {
		mStatusCode = source.readInt();
		mAlertMsg = source.readString();
		groupId = source.readString();
		groupHost = source.readString();
	}

	public CreateGroupResponse(int statusCode, String alertMsg, String groupId, String groupHost) {
		mStatusCode = statusCode;
		mAlertMsg = alertMsg;
		this.groupId = groupId;
		this.groupHost = groupHost;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Reading must mirror this sequence, status, alert, groupId, groupHost; swapping the two
		// strings would quietly exchange id and host.
		dest.writeInt(mStatusCode);
		dest.writeString(mAlertMsg);
		dest.writeString(groupId);
		dest.writeString(groupHost);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		mStatusCode = in.readInt();
		mAlertMsg = in.readString();
		groupId = in.readString();
		groupHost = in.readString();
	}

	public String getGroupID() {
		return groupId;
	}

	public String getGroupHost() {
		return groupHost;
	}
}
