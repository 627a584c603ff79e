package com.dalmemex.service.xmpp;

interface IChatServiceCallback {
    void connectionStatusChanged(boolean isConnected, boolean willReconnect);
    void onConnectionStatusChanged(int connectionStatus);
    void onChatStateChange(String chatState, String from);
}
