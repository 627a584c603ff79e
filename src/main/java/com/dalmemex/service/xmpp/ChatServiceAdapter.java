/*
 * Wraps an IChatService remote interface for the app. Each method forwards one call, catches
 * RemoteException and often NullPointerException, prints the stack trace and returns a fallback
 * (0, false or null), so callers never see the failure. It also owns the block-list flow:
 * setBlockingRequest drives BlockingManager and counts its per-number results, and reply turns the
 * outcome into JSON handed to the IQ callback kept by registerIQCallBack.
 */
package com.dalmemex.service.xmpp;

import android.os.Bundle;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.BlockingManager;
import com.dalmemex.edge.request.BlockingRequest;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.util.BlockingUtils;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.os.RemoteException;

import java.util.List;

public class ChatServiceAdapter {

    /**
     * May be null. Methods that catch NullPointerException tolerate that, while connect,
     * disconnect and the other methods catching only RemoteException require a non-null service.
     */
    private IChatService service;

    public ChatServiceAdapter(IChatService service) {
        this.service = service;
    }

    /**
     * Failures are only printed, so the caller cannot tell whether the callback was registered.
     */
    public void registerCallback(IChatServiceCallback callback) {
        try {
            service.registerCallback(callback);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void unregisterCallback(IChatServiceCallback callback) {
        try {
            service.unregisterCallback(callback);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void connect() {
        try {
            service.connect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void updateConnectionType(int type) {
        try {
            service.updateConnectionType(type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {
        try {
            service.disconnect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 if the remote call fails, the same value as ConnectionState.OFFLINE.
     */
    public int getConnectionState() {
        int state = 0;
        try {
            state = service.getConnectionState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * Returns false on a remote failure, the same as not authenticated.
     */
    public boolean isServiceAuthenticated() {
        boolean state = false;
        try {
            state = service.isAuthenticated();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return state;
    }

    public void clearNotifications(long chatId) {
        try {
            service.clearNotifications(chatId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void clearAllNotifications() {
        try {
            service.clearAllNotifications();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setActiveChatRoom(String jid, int chatType) {
        try {
            service.setActiveChatRoom(jid, chatType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when no service is set and when the remote call fails; the explicit check
     * means a null service does not throw here.
     */
    public String getActiveChatRoom() {
        String message = null;
        try {
            if (service != null)
                message = service.getActiveChatRoom();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return message;
    }

    public void clearActiveChat() {
        try {
            service.clearActiveChat();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the service's result, or false if the call throws RemoteException.
     */
    public boolean sendChatMessage(long messageRowId) {
        boolean state = false;
        try {
            state = service.sendChatMessage(messageRowId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * Also used by sendDalmemexConnectRequest; returns false on a remote failure.
     */
    public boolean sendAuthorizationMessage(int messageType, String jid, String content) {
        boolean state = false;
        try {
            state = service.sendAuthorizationMessage(messageType, jid, content);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return state;
    }

    public void setGroupIcon(String jid, String iconUrl, String thumbnailUrl) {
        try {
            service.setGroupIcon(jid, iconUrl, thumbnailUrl);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    public void sendChatState(String jid, String state) {
        try {
            service.sendChatState(jid, state);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the callback locally before the remote call, so reply can still deliver block-list
     * results to it even if remote registration fails. A second registration replaces the local
     * one.
     */
    public void registerIQCallBack(IChatServiceIQCallBack callback) {
        iqCallBack = callback;
        try {
            service.registerIQCallBack(callback);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the local reference only when it is the same instance, so unregistering an older
     * callback leaves a newer one in place. The remote unregister runs either way.
     */
    public void unregisterIQCallBack(IChatServiceIQCallBack callback) {
        if (iqCallBack == callback) {
            iqCallBack = null;
        }
        try {
            service.unregisterIQCallBack(callback);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public boolean sendSnapChatRead(String jid) {
        boolean state = false;
        try {
            state = service.sendSnapChatRead(jid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return state;
    }

    @Deprecated
    public void recycleMessage(String id) {
        try {
            service.recycleMessage(id);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void clearBadgeCount() {
        try {
            service.clearBadgeCount();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void getUserLastSeen(List<String> userIds) {
        try {
            service.getUserLastSeen(userIds);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void sendDalmemexConnectTotalRequest() {
        try {
            service.sendDalmemexConnectTotalRequest();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void sendDalmemexConnectUserListRequest(String country, int page) {
        try {
            service.sendDalmemexConnectUserListRequest(country, page);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /** A connect invitation to the user: a chat message of type 131 whose body is the invite text. */
    public boolean sendDalmemexConnectRequest(String accountUuid, String toUuid, String message) {
        // The result is whatever sendAuthorizationMessage returns, so false also covers a failed
        // remote call.
        return sendAuthorizationMessage(ChatsContract.Messages.TYPE_DALMEMEX_CONNECT_INVITE_REQUEST, toUuid, message);
    }


    public void createGroup(String roomName, String roomId, String userJid) {
        try {
            service.createGroup(roomName, roomId, userJid);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void getGroupInfo(String roomId) {
        try {
            service.getGroupInfo(roomId);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void getGroupList() {
        try {
            service.getGroupList();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void setGroupName(String roomId, String roomName) {
        try {
            service.setGroupName(roomId, roomName);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void inviteMembers(String roomId, List<String> users) {
        try {
            service.inviteMembers(roomId, users);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void leaveGroup(String roomId) {
        try {
            service.leaveGroup(roomId);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void kickMembers(String roomId, String memberId) {
        try {
            service.kickMembers(roomId, memberId);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void registerGroupChatEventCallBack(IGroupChatCallback callback) {
        try {
            service.registerGroupChatCallback(callback);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void unregisterGroupChatEventCallBack(IGroupChatCallback callback) {
        try {
            service.unregisterGroupChatCallback(callback);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers get 0 when the time could not be fetched or no service is set.
     */
    public long getServerTime() {
        long serverTime = 0;
        try {
            serverTime = service.getServerTime();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
        return serverTime;
    }

    public void registerSpecialMessageListener(ISpecialMessageListener specialMessageListener) {
        try {
            service.registerSpecialMessageListener(specialMessageListener);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void unregisterSpecialMessageListener(ISpecialMessageListener specialMessageListener) {
        try {
            service.unregisterSpecialMessageListener(specialMessageListener);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void sendStreamingMessage(String streamJid, String streamID, String publisherId, String text, String userId, String userPic, String userName) {
        try {
            service.sendStreamingMessage(streamJid, streamID, publisherId, text, userId, userPic, userName);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void sendStreamInterActionMessage(String streamJid, String interactionType) {
        try {
            service.sendStreamInterActionMessage(streamJid, interactionType);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The only IQ callback that reply delivers to; when it is null, block-list replies are built
     * and then dropped.
     */
    private IChatServiceIQCallBack iqCallBack;

    /** The older block-list screen's reply: its JSON, {"resp": code, "b_list": [...]}. */
    public static class BlockListResponse extends IQResponse {
        /**
         * JSON text built by reply. For example, reply(202, null) yields an object holding only
         * the code, and reply(200, list) adds the list array.
         */
        public final String result;

        BlockListResponse(String result) {
            this.result = result;
        }
    }

    /**
     * A list query: numbers is null, so the callback's pending count starts at 0.
     */
    public void getBlockingRequest(String reqBy) {
        setBlockingRequest(reqBy, BlockingUtils.GET, null);
    }

    /**
     * The older block-list requests (get, add, del, flush) go to the server's block list through
     * BlockingManager; the reply reaches the registered IQ callback: 200 with the list for get,
     * 202 once every number is done, 500 on the first failure.
     */
    public void setBlockingRequest(String reqBy, final String action, final List<String> numbers) {
        // A fresh manager per request, so its callback and pending count belong to this one
        // request.
        final BlockingManager manager = new BlockingManager(MainApplication.getInstance());
        manager.addCallback(new BlockingManager.Callback() {
            // Counts outstanding per-number results. It starts at the list size, is reset to the
            // block-list length for a queried non-GET action, and -1 marks that an error was
            // already reported.
            int pending = numbers == null ? 0 : numbers.size();

            @Override
            public void onBlockResult(int what, Bundle result) {
                // The queried list arrives. A GET replies with it, while any other queried action
                // unblocks every listed JID.
                if (what == BlockingManager.MSG_GET_BLOCKING_LIST) {
                    String[] jids = result.getStringArray(BlockingManager.JIDS);
                    if (BlockingUtils.GET.equals(action)) {
                        reply(200, jids);
                        return;
                    }
                    // Example: three listed JIDs set pending to 3, and the three unblock results
                    // bring it to 0 and send 202.
                    pending = jids.length;
                    for (String jid : jids) {
                        manager.unblockUser(jid);
                    }
                    // An empty list produces no unblock results to count, so 202 is sent at once.
                    if (pending == 0) {
                        reply(202, null);
                    }
                } else if (pending > 0 && --pending == 0) {
                    reply(202, null);
                }
            }

            @Override
            public void onBlockError(int what, int cause) {
                // The first error sends 500 and sets pending to -1, after which further errors and
                // results send nothing.
                if (pending >= 0) {
                    pending = -1;
                    reply(500, null);
                }
            }
        });
        // Block and unblock run per number with no list query, so numbers must be non-null here.
        if (BlockingUtils.ADD.equals(action) || BlockingUtils.DELETE.equals(action)) {
            for (String number : numbers) {
                if (BlockingUtils.ADD.equals(action)) {
                    manager.blockUser(number, BlockingRequest.Source.setting);
                } else {
                    manager.unblockUser(number);
                }
            }
            // An empty list produces no results, so 202 is sent directly.
            if (numbers.isEmpty()) {
                reply(202, null);
            }
        } else {
            // GET and any other action query the list first; the callback then replies or
            // unblocks.
            manager.queryBlockList();
        }
    }

    /**
     * Builds the JSON with the code, adding the list as an array only when list is non-null, then
     * hands it to iqCallBack if one is set. JSON or remote errors are printed and the reply is
     * lost.
     */
    private void reply(int code, String[] list) {
        JSONObject json = new JSONObject();
        try {
            json.put(BlockingUtils.RESPONSE_CODE, code);
            if (list != null) {
                json.put(BlockingUtils.B_LIST, new JSONArray(Arrays.asList(list)));
            }
            if (iqCallBack != null) {
                iqCallBack.onReceiveIQ(new BlockListResponse(json.toString()));
            }
        } catch (JSONException | RemoteException e) {
            e.printStackTrace();
        }
    }
}
