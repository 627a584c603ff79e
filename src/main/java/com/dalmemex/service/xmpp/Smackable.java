/*
 * Declares the operations a chat connection backend offers its callers: connecting and reporting
 * authentication, sending chat, state, streaming and authorization messages, reading server time,
 * managing groups, and looking up users. Callbacks and listeners are attached through register
 * methods whose unregister counterparts take no argument, so each kind is addressed as a single
 * slot rather than by listener.
 */
package com.dalmemex.service.xmpp;

import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.exceptions.MyXMPPException;

import java.util.List;

public interface Smackable {
    /**
     * Declared to throw MyXMPPException, so callers must handle connection failure as well as the
     * boolean result.
     */
    boolean doConnect(int connectionType) throws MyXMPPException;
    void updateConnectionType(int connectionType);
    boolean sendAuthorizationMessage(int action, String jid, String nickname);
    /**
     * Takes a message id rather than the message itself, so the message must already be stored
     * under that id.
     */
    boolean sendChatMessage(long id);
    void sendChatStateMessage(String recipient, String chatState);
    void sendStreamInterActionMessage(String streamId,String chatstate);
    void sendStreamingMessage(String chatId,String filePath, String audioFilePath, String category, String requestId,String duration,String filterType);
    void clearBadgeCount();
    long getServerTime();
    void sendServerPing();
    boolean isAuthenticated();
    void recycleMessage(String packetId);
    /**
     * Every unregister method in this interface takes no argument.
     */
    void registerCallback(ChatServiceCallback callback);
    void unRegisterCallback();
    void setStatusFromConfig(int availableType);
    void registerSpecialMessageListener(ServiceManager.SpecialMessageListener listener);
    void unregisterSpecialMessageListener();
    void registerGroupChatCallback(ServiceManager.GroupChatEventListener chatEventListener);
    void unregisterGroupChatCallback();
    void getGroupInfo(String id);
    void createGroup(String id, String domain, String nickname);
    void setGroupSubject(String id,String subject);
    void setGroupIcon(String id,String iconUrl,String thumbnailUrl);
    void inviteMembers(String id,List<String> users);
    void kickMembers(String id, String username);
    void leaveGroup(String id);
    void getGroupList();
    void registerIQCallback(ServiceManager.IQCallBack iqCallBack);
    void unRegisterIQCallback();

    void getUserLastSeen(List<String> userIds);
    void sendDalmemexConnectTotalRequest();
    void sendDalmemexConnectUserListRequest(String country, int page);

    boolean sendSnapChatRead(String xmppMessageId);
}
