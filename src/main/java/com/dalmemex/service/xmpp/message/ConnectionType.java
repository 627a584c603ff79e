package com.dalmemex.service.xmpp.message;

/**
 * Why the chat connection is up: the app in the foreground (0) or in the background (1); the
 * presence status tells the server which.
 */
public final class ConnectionType {

    public static final int FOREGROUND = 0;
    public static final int BACKGROUND = 1;

    private ConnectionType() {
    }

    public static boolean isForegroundConnection(int connectionType) {
        return connectionType == FOREGROUND;
    }
}
