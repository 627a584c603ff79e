package com.dalmemex.service.xmpp.iq.response;

import android.os.Parcel;

import com.dalmemex.service.xmpp.IQResponse;

/** The result of a connect IQ (cc_overview or cc_breakdown, named by its namespace): the server's JSON. */
public class DalmemexConnectResponse extends IQResponse {

	private static final long serialVersionUID = 1L;
	private String nameSpace = "";
	private String result = "";

	public DalmemexConnectResponse(String nameSpace, String result) {
		this.nameSpace = nameSpace;
		this.result = result;
		this.mStatusCode = 200;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(nameSpace);
		dest.writeString(result);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		nameSpace = in.readString();
		result = in.readString();
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public String getResult() {
		return result;
	}
}
