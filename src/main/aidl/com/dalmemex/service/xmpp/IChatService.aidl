package com.dalmemex.service.xmpp;

import com.dalmemex.service.xmpp.IChatServiceCallback;
import com.dalmemex.service.xmpp.IChatServiceIQCallBack;
import com.dalmemex.service.xmpp.IGroupChatCallback;
import com.dalmemex.service.xmpp.ISpecialMessageListener;

interface IChatService {
    void registerCallback(IChatServiceCallback callback);
    void unregisterCallback(IChatServiceCallback callback);
    void connect();
    void updateConnectionType(int connectionType);
    void disconnect();
    int getConnectionState();
    boolean isAuthenticated();
    void clearNotifications(long chatRoomId);
    void clearAllNotifications();
    void setActiveChatRoom(String jid, int type);
    String getActiveChatRoom();
    void clearActiveChat();
    boolean sendChatMessage(long messageId);
    void setGroupIcon(String groupJid, String iconUrl, String iconId);
    boolean sendAuthorizationMessage(int messageType, String toJid, String content);
    boolean sendSnapChatRead(String to);
    void recycleMessage(String messageId);
    void clearBadgeCount();
    void sendChatState(String toJid, String chatState);
    void registerIQCallBack(IChatServiceIQCallBack callback);
    void unregisterIQCallBack(IChatServiceIQCallBack callback);
    void getUserLastSeen(in List<String> userIds);
    void sendDalmemexConnectTotalRequest();
    void sendDalmemexConnectUserListRequest(String country, int page);
    void createGroup(String uuid, String groupName, String jids);
    void setGroupName(String groupJid, String groupName);
    void getGroupInfo(String groupJid);
    void getGroupList();
    void inviteMembers(String groupJid, in List<String> invitees);
    void leaveGroup(String groupJid);
    void kickMembers(String groupJid, String memberId);
    void registerGroupChatCallback(IGroupChatCallback callback);
    void unregisterGroupChatCallback(IGroupChatCallback callback);
    long getServerTime();
    void registerSpecialMessageListener(ISpecialMessageListener listener);
    void unregisterSpecialMessageListener(ISpecialMessageListener listener);
    void sendStreamingMessage(String to, String protocol, String host, String port, String app, String streamId, String animation);
    void sendStreamInterActionMessage(String toJid, String interactionType);
}
