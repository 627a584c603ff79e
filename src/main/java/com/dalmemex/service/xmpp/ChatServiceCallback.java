/*
 * Callbacks for new and failed messages, chat-state changes, and a connection closed or lost on
 * error.
 */
package com.dalmemex.service.xmpp;

public interface ChatServiceCallback {

    void onNewMessage(String from, String senderId, int chatType, long messageId);

    void onErrorMessage(String to);

    void onChatStateChange(String from, String state);

    void connectionClosed();

    void disconnectOnError();

}
