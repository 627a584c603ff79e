package com.dalmemex.service.xmpp.message;

import android.os.Parcel;

import com.dalmemex.service.xmpp.IMessage;

/**
 * A peer started a stream: where to watch it (protocol, host, port, app, stream id) and the
 * animation to show.
 */
public class StartStramingMessage extends IMessage {

    private final String protocol;
    private final String host;
    private final String port;
    private final String app;
    private final String streamId;
    private final String animation;

    public StartStramingMessage(String from, String protocol, String host, String port, String app,
                                String streamId, String animation) {
        super(from);
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.app = app;
        this.streamId = streamId;
        this.animation = animation;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getApp() {
        return app;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getAnimation() {
        return animation;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(protocol);
        dest.writeString(host);
        dest.writeString(port);
        dest.writeString(app);
        dest.writeString(streamId);
        dest.writeString(animation);
    }
}
