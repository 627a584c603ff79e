package com.dalmemex.service.xmpp.message;

import android.os.Parcel;

import com.dalmemex.service.xmpp.IMessage;

/**
 * A viewer's interaction with a stream: the cz extension type, e.g. "watching" or "stream-end".
 */
public class StreamInterActMsg extends IMessage {

    private final String type;

    public StreamInterActMsg(String from, String type) {
        super(from);
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(type);
    }
}
