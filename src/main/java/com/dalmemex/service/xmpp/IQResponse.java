package com.dalmemex.service.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * What an IQ reply (or its timeout) hands from ChatService to its clients: a result code and an
 * alert text; subclasses add the reply's data and parcel it themselves. Across processes only the
 * code and text survive; within one process (ChatService runs in the app's) the object is passed
 * as is.
 */
public class IQResponse implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    protected int mStatusCode;
    protected String mAlertMsg;

    public int getResultCode() {
        return mStatusCode;
    }

    public void setResultCode(int resultCode) {
        mStatusCode = resultCode;
    }

    public void setResultText(String resultText) {
        mAlertMsg = resultText;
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

    protected void readFromParcel(Parcel in) {
        mStatusCode = in.readInt();
        mAlertMsg = in.readString();
    }

    public static final Creator<IQResponse> CREATOR = new Creator<IQResponse>() {
        @Override
        public IQResponse createFromParcel(Parcel source) {
            IQResponse response = new IQResponse();
            response.readFromParcel(source);
            return response;
        }

        @Override
        public IQResponse[] newArray(int size) {
            return new IQResponse[size];
        }
    };
}
