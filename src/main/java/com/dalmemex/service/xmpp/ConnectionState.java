package com.dalmemex.service.xmpp;

/**
 * Indicate the current state of the XMPP connection.
 */
public class ConnectionState {
    /**
     * The connection is closed, and there's no error.
     */
    public static final int OFFLINE = 0;

    /**
     * A connection attempt is progressing.
     */
    public static final int CONNECTING = 1;

    /**
     * A connection attempt has succeeded, and resources have been allocated.
     */
    public static final int ONLINE = 2;

    /**
     * online authenticated status
     */

    public static final int AUTHENTICATED = 3;

    /**
     * The connection is closed because of an error.
     */
    public static final int DISCONNECTED = -1;

    /**
     * Every negative value means the connection is not open, each for a different cause. 0 also
     * comes back from ChatServiceAdapter.getConnectionState when the call fails.
     */
    public static final int NO_NETWORK = -2;

    public static final int CLOSED_BY_SERVER = -3;

    public static final int CLOSED_ON_ERROR = -4;

    public static final int XMPP_FAILED = -5;

}
