/*
 * Parcelable form of a transfer reply holding the status code and alert message kept by
 * IQResponse. writeToParcel, readFromParcel and the Parcel constructor all use the order int then
 * string, and that order must stay in step for unparcelling to work.
 */
package com.dalmemex.service.xmpp.deprecated;

import android.os.Parcel;

import com.dalmemex.service.xmpp.IQResponse;

public class TransferIQResponse extends IQResponse {

    private static final long serialVersionUID = 8996644527264015781L;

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

    public TransferIQResponse(Parcel source) {
        mStatusCode = source.readInt();
        mAlertMsg = source.readString();
    }

    public TransferIQResponse(int statusCode, String alertMsg) {
        this.mStatusCode = statusCode;
        this.mAlertMsg = alertMsg;
    }
}
