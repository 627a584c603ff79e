package com.dalmemex.service.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmemex.service.xmpp.message.StartStramingMessage;
import com.dalmemex.service.xmpp.message.StreamInterActMsg;

/**
 * A special (non-chat) message that ChatService hands to its listeners, e.g. a stream start or a
 * stream interaction. The parcel starts with the kind, so the subclass survives the trip.
 */
public abstract class IMessage implements Parcelable {

    private final String from;

    protected IMessage(String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getClass().getName());
        dest.writeString(from);
    }

    public static final Creator<IMessage> CREATOR = new Creator<IMessage>() {
        @Override
        public IMessage createFromParcel(Parcel in) {
            String kind = in.readString();
            String from = in.readString();
            if (StreamInterActMsg.class.getName().equals(kind)) {
                return new StreamInterActMsg(from, in.readString());
            }
            return new StartStramingMessage(from, in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public IMessage[] newArray(int size) {
            return new IMessage[size];
        }
    };
}
