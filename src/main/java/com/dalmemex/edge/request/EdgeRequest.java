package com.dalmemex.edge.request;

import android.os.Handler;

import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.service.xmpp.ChatServer;

/**
 * Base of the edge API calls: the HTTP work is in {@link BaseEdgeRequest}; this class points it at
 * ChatServer.EDGE_URL and sends the signed-in account's access token.
 */
public abstract class EdgeRequest extends BaseEdgeRequest {

    /** Declared here too, so that it can be imported as EdgeRequest.Receiver. */
    public interface Receiver extends BaseEdgeRequest.Receiver {
    }

    public EdgeRequest(Handler handler, int requestCode) {
        super(handler, requestCode);
    }

    public EdgeRequest(Handler handler, int requestCode, Object params) {
        super(handler, requestCode, params);
    }

    public EdgeRequest(Receiver receiver) {
        super(receiver);
    }

    @Override
    protected String getBaseUrl() {
        return ChatServer.EDGE_URL;
    }

    @Override
    protected String getAccessToken() {
        return AccountManager.getInstance().getAccountInfo().getUserToken().getAccessToken();
    }
}
