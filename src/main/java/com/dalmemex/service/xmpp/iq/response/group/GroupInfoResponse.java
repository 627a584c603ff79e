/*
 * Carries the reply to a group-info query and turns its JSON into a GroupInfo model when asked.
 * The status code, alert message, raw group JSON and group host are parcelled in that order by
 * writeToParcel and read back in the same order by both the Parcel constructor and readFromParcel.
 * The JSON is kept as text and is only parsed when getGroupInfo is called.
 */
package com.dalmemex.service.xmpp.iq.response.group;

import android.os.Parcel;
import android.text.TextUtils;

import com.dalmemex.client.model.group.GroupInfo;
import com.dalmemex.service.xmpp.IQResponse;
import com.dalmemex.util.GsonHelper;

public class GroupInfoResponse extends IQResponse {
	private static final long serialVersionUID = 5662106778710339723L;
	/**
	 * Kept as the raw JSON string so that parcelling only has to move text.
	 */
	private String groupInfoJson;
	private String groupHost;

	public GroupInfoResponse(Parcel source) {
		mStatusCode = source.readInt();
		mAlertMsg = source.readString();
		groupInfoJson = source.readString();
		groupHost = source.readString();
	}

	public GroupInfoResponse(int statusCode, String alertMsg, String groupInfo, String groupHost) {
		mStatusCode = statusCode;
		mAlertMsg = alertMsg;
		groupInfoJson = groupInfo;
		this.groupHost = groupHost;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mStatusCode);
		dest.writeString(mAlertMsg);
		dest.writeString(groupInfoJson);
		dest.writeString(groupHost);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		mStatusCode = in.readInt();
		mAlertMsg = in.readString();
		groupInfoJson = in.readString();
		groupHost = in.readString();
	}

	public GroupInfo getGroupInfo() {
		// A null or empty JSON string yields null without calling Gson; any other string is parsed
		// again on every call, so callers that need it repeatedly should keep the result.
		return TextUtils.isEmpty(groupInfoJson) ? null : GsonHelper.fromJson(groupInfoJson, GroupInfo.class);
	}
}
