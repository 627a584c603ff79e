/*
 * Implements the group-chat manager on an XMPP connection: most operations send a custom IQ, while
 * group creation and the group list go through AsyncRequest and EdgeRequest receivers. Every IQ
 * request also schedules a 10-second timeout on a shared daemon Timer, keyed by the IQ's
 * namespace; a reply that reaches processPacket cancels it, and otherwise the timeout reports code
 * 600 to the listeners. Replies arrive only after bindPacketListener registers this object with
 * the namespace filter built in the constructor. They are turned into response objects, with an
 * XMPP error overriding the parsed code, and passed to every registered listener. Group info
 * replies and group list pages also update the local store under the manager's lock.
 */
package com.dalmemex.service.xmpp.group;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.model.group.GroupInfo;
import com.dalmemex.edge.request.EdgeRequest;
import com.dalmemex.edge.request.GetUsersProfileRequest;
import com.dalmemex.edge.request.group.GetGroupListRequest;
import com.dalmemex.edge.response.NextResponse;
import com.dalmemex.edge.response.group.GroupListResponse;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.SubmitCreateGroupRequest;
import com.dalmemex.service.xmpp.IQResponse;
import com.dalmemex.service.xmpp.controller.IQRequestTimerTask;
import com.dalmemex.service.xmpp.iq.DalmemexBaseIQ;
import com.dalmemex.service.xmpp.iq.DalmemexServerResponseCode;
import com.dalmemex.service.xmpp.iq.group.CreateGroupIQ;
import com.dalmemex.service.xmpp.iq.group.GetGroupInfoIQ;
import com.dalmemex.service.xmpp.iq.group.InviteMembersIQ;
import com.dalmemex.service.xmpp.iq.group.KickMemberIQ;
import com.dalmemex.service.xmpp.iq.group.LeaveGroupIQ;
import com.dalmemex.service.xmpp.iq.group.SetGroupIconIQ;
import com.dalmemex.service.xmpp.iq.group.SetGroupNameIQ;
import com.dalmemex.service.xmpp.iq.response.group.CreateGroupResponse;
import com.dalmemex.service.xmpp.iq.response.group.GroupInfoResponse;
import com.dalmemex.service.xmpp.iq.response.group.InviteMembersResponse;
import com.dalmemex.service.xmpp.iq.response.group.KickMemberResponse;
import com.dalmemex.service.xmpp.iq.response.group.LeaveGroupResponse;
import com.dalmemex.service.xmpp.iq.response.group.SetGroupIconResponse;
import com.dalmemex.service.xmpp.iq.response.group.SetGroupNameResponse;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;

public class GroupChatManagerImpl implements DalmemexGroupChatManager, PacketListener {

    private String tag = "DalmemexGroupChatManager";

    private final int pollIntervalMillis = 1000;
    /**
     * 10 seconds converted to 10 000 ms; every scheduled IQ timeout uses this delay.
     */
    private final long timeoutMillis = TimeUnit.MILLISECONDS.convert(10L, TimeUnit.SECONDS);

    private Context context;
    private XMPPConnection connection;
    /**
     * Copy-on-write, so each dispatch loop iterates over a snapshot: a listener may add or remove
     * listeners from inside a callback or from another thread without breaking the loop.
     */
    private List<GroupChatEventListener> listeners = new CopyOnWriteArrayList<>();
    private PacketFilter filter;
    /**
     * Holds at most one pending timeout per IQ namespace, guarded by its own lock in
     * scheduleTimeout and stopTimeOutTimer.
     */
    private HashMap<String, IQRequestTimerTask> timeoutTasks = new HashMap<>();
    /**
     * A daemon Timer, so its thread does not keep the process alive; every timeout callback runs
     * on this one thread, not on the caller's.
     */
    private Timer timer = new Timer(true);

    public GroupChatManagerImpl(Context context, XMPPConnection connection) {
        // init xmpp filter
        this.filter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                // Only Dalmemex IQs whose namespace starts with cz_group# pass, so other traffic
                // on the same connection never reaches processPacket; a null or empty namespace is
                // rejected.
                if (packet instanceof DalmemexBaseIQ) {
                    String nameSpace = ((DalmemexBaseIQ) packet).getNameSpace();
                    if (!TextUtils.isEmpty(nameSpace) && nameSpace.startsWith("cz_group#")) {
                        return true;
                    }
                }
                return false;
            }
        };

        // init provider
        ProviderManager.addIQProvider("query", "cz_group#create", new CreateGroupIQ.Provider());
        // The registrations go through ProviderManager's static methods, so they apply to all of
        // Smack rather than to this connection. The providers produce the IQ subclasses that
        // processPacket tells apart with instanceof.
        ProviderManager.addIQProvider("query", "cz_group#info", new GetGroupInfoIQ.Provider());
        ProviderManager.addIQProvider("query", "cz_group#invite", new InviteMembersIQ.Provider());
        ProviderManager.addIQProvider("query", "cz_group#kick", new KickMemberIQ.Provider());
        ProviderManager.addIQProvider("query", "cz_group#leave", new LeaveGroupIQ.Provider());
        ProviderManager.addIQProvider("query", "cz_group#icon", new SetGroupIconIQ.Provider());
        ProviderManager.addIQProvider("query", "cz_group#subject", new SetGroupNameIQ.Provider());

        this.connection = connection;
        this.context = context;
    }

    @Override
    public void createGroup(String groupName, String thumbUrl, String imageUrl) {
        // Creation goes through an AsyncRequest rather than an IQ, so no timeout is scheduled;
        // request code 1000 is the only one CreateGroupReceiver handles.
        SubmitCreateGroupRequest.start(new CreateGroupReceiver(),
                1000, groupName, thumbUrl, imageUrl);
    }

    @Override
    public void getGroupList() {
        // A null cursor asks for the first page; GroupListReceiver requests the later pages
        // itself.
        requestGroupList(null);
    }

    private void requestGroupList(String after) {
        // Each page gets its own receiver, so every page is handled on its own when it arrives.
        new GetGroupListRequest(new GroupListReceiver(), after).sendRequest();
    }

    @Override
    public void getGroupInfo(final String groupID) {
        GetGroupInfoIQ iq = new GetGroupInfoIQ(groupID);
        // The timeout is scheduled even when sendPacket reports a failed send, so an unsent
        // request still ends in a code 600 result after 10 seconds.
        sendPacket(iq);
        // Timeouts are tracked by namespace, not by group: a second getGroupInfo within 10 seconds
        // replaces the first one's timeout, and any reply in this namespace stops whichever
        // timeout is pending.
        scheduleTimeout(iq.getNameSpace(), new IQRequestTimerTask.RequestTimeOutCallBack() {
            @Override
            public void onRequestTimeOut() {
                if (listeners != null) {
                    for (GroupChatEventListener listener : listeners) {
                        if (listener != null) {
                            // On timeout each listener gets a fresh response with code 600, no
                            // text and no body, carrying the requested groupID.
                            listener.onGetGroupInfoResult(new GroupInfoResponse(600,
                                    null, groupID, null));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void setGroupSubject(final String groupID, String subject) {
        SetGroupNameIQ iq = new SetGroupNameIQ(groupID, subject);
        sendPacket(iq);
        scheduleTimeout(iq.getNameSpace(), new IQRequestTimerTask.RequestTimeOutCallBack() {
            @Override
            public void onRequestTimeOut() {
                if (listeners != null) {
                    for (GroupChatEventListener listener : listeners) {
                        if (listener != null) {
                            // Same pattern as getGroupInfo: the timeout result carries code 600
                            // and the requested groupID, and the subject is not echoed.
                            listener.onSetGroupNameResult(new SetGroupNameResponse(600,
                                    null, groupID));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void setGroupIcon(final String groupID, String imageUrl, String thumbnailUrl) {
        SetGroupIconIQ iq = new SetGroupIconIQ(groupID, imageUrl, thumbnailUrl);
        sendPacket(iq);
        scheduleTimeout(iq.getNameSpace(), new IQRequestTimerTask.RequestTimeOutCallBack() {
            @Override
            public void onRequestTimeOut() {
                if (listeners != null) {
                    for (GroupChatEventListener listener : listeners) {
                        if (listener != null) {
                            // The timeout result carries neither URL, only code 600 and the
                            // groupID.
                            listener.onSetGroupIconResult(new SetGroupIconResponse(600,
                                    null, groupID));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void inviteMembers(final String groupID, List<String> memberIDs) {
        InviteMembersIQ iq = new InviteMembersIQ(groupID, memberIDs);
        sendPacket(iq);
        scheduleTimeout(iq.getNameSpace(), new IQRequestTimerTask.RequestTimeOutCallBack() {
            @Override
            public void onRequestTimeOut() {
                if (listeners != null) {
                    for (GroupChatEventListener listener : listeners) {
                        if (listener != null) {
                            // The timeout result does not say which members were invited, only the
                            // group.
                            listener.onInviteMemberResult(new InviteMembersResponse(600,
                                    null, groupID));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void leaveGroup(final String groupID) {
        LeaveGroupIQ iq = new LeaveGroupIQ(groupID);
        sendPacket(iq);
        scheduleTimeout(iq.getNameSpace(), new IQRequestTimerTask.RequestTimeOutCallBack() {
            @Override
            public void onRequestTimeOut() {
                if (listeners != null) {
                    for (GroupChatEventListener listener : listeners) {
                        if (listener != null) {
                            // A timeout here gives no sign of whether the server applied the
                            // leave.
                            listener.onLeaveGroupResult(new LeaveGroupResponse(600,
                                    null, groupID));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void kickMembers(final String groupID, String memberIDs) {
        KickMemberIQ iq = new KickMemberIQ(groupID, memberIDs);
        // memberIDs is sent as the single String given, with no splitting or checking here.
        sendPacket(iq);
        scheduleTimeout(iq.getNameSpace(), new IQRequestTimerTask.RequestTimeOutCallBack() {
            @Override
            public void onRequestTimeOut() {
                if (listeners != null) {
                    for (GroupChatEventListener listener : listeners) {
                        if (listener != null) {
                            listener.onKickMemberResult(new KickMemberResponse(600,
                                    null, groupID));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void addGroupChatEventListener(GroupChatEventListener listener) {
        // List semantics apply: adding the same listener twice makes it receive every event twice,
        // and one remove call drops only one of the copies.
        listeners.add(listener);
    }

    @Override
    public void removeGroupChatEventListener(GroupChatEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void broadcastGroupInfoChange(String groupID) {
        // Runs synchronously on the caller's thread.
        for (GroupChatEventListener listener : listeners) {
            if (listener != null) {
                listener.onGroupInfoChange(groupID);
            }
        }
    }

    public void bindPacketListener() {
        // Until this runs, replies never reach processPacket, so every IQ request ends in its 600
        // timeout.
        connection.addPacketListener(this, filter);
    }

    public void unbindPacketListener() {
        // Pending timeouts keep running after unbinding and will still report 600 to the
        // listeners.
        connection.removePacketListener(this);
    }

    /**
     * Schedule timeout if no response received in specified time period
     *
     * @param callback
     */
    private void scheduleTimeout(String nameSpace, IQRequestTimerTask.RequestTimeOutCallBack callback) {
        // The 10-second delay counts from this call, which each caller makes after the packet has
        // been sent.
        IQRequestTimerTask task = new IQRequestTimerTask(callback);
        // The task is stored under its namespace so that the matching response can cancel it in
        // stopTimeOutTimer.
        timer.schedule(task, timeoutMillis);
        // Replacing an entry cancels the older task, so only the newest request per namespace can
        // time out.
        synchronized (timeoutTasks) {
            IQRequestTimerTask previous = timeoutTasks.put(nameSpace, task);
            if (previous != null) {
                previous.cancel();
            }
        }
    }

    //---------------------
    // Packet
    //---------------------

    /**
     * Send xmpp packet
     *
     * @param packet packet will be sent
     * @return result success or failed
     */
    private boolean sendPacket(Packet packet) {
        Log.d(tag, "===========send packet============");
        Log.d(tag, "packet name = ", packet.getClass().getName());
        boolean result = true;
        try {
            // The sender is set to the connection's own user before sending.
            packet.setFrom(connection.getUser());
            connection.sendPacket(packet);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    public void processPacket(Packet packet) {
        if (packet instanceof IQ) {
            Log.d(tag, "===========process packet============");
            Log.d(tag, "packet name = ", packet.getClass().getName());
            Log.d(tag, "iq = ", packet.toXML());
            IQ iq = (IQ) packet;
            // These defaults mean that no XMPP error occurred: applyResultCondition ignores -1,
            // leaving the server's parsed code and text in place.
            String resultText = "";
            int resultCode = -1;
            if (IQ.Type.ERROR == iq.getType()) {
                // For an error IQ, the error condition becomes the result text and XMPP_ERROR
                // becomes the code, replacing what the IQ body parsed to.
                resultText = iq.getError().getCondition();
                resultCode = DalmemexServerResponseCode.XMPP_ERROR;
            }
            if (packet instanceof DalmemexBaseIQ) {
                // Stopped before any listener runs; if the timer has already fired, the listeners
                // will have seen a 600 result before this reply.
                stopTimeOutTimer(((DalmemexBaseIQ) packet).getNameSpace());
            }
            // The type checks are separate ifs rather than else-ifs. Each builds its response from
            // the parsed IQ and puts the sender address where the timeout result puts the groupID.
            if (packet instanceof SetGroupNameIQ) {
                SetGroupNameResponse result = new SetGroupNameResponse(((SetGroupNameIQ) packet).getResultCode(),
                        ((SetGroupNameIQ) packet).getResultText(),
                        ((SetGroupNameIQ) packet).getFrom());
                applyResultCondition(result, resultCode, resultText);
                if (listeners != null) {
                    for (GroupChatEventListener listener : listeners) {
                        if (listener != null) {
                            listener.onSetGroupNameResult(result);
                        }
                    }
                }
            }
            if (packet instanceof SetGroupIconIQ) {
                SetGroupIconResponse result = new SetGroupIconResponse(
                        ((SetGroupIconIQ) packet).getResultCode(),
                        ((SetGroupIconIQ) packet).getResultText(),
                        ((SetGroupIconIQ) packet).getFrom());
                applyResultCondition(result, resultCode, resultText);
                if (listeners != null) {
                    for (GroupChatEventListener listener : listeners) {
                        if (listener != null) {
                            listener.onSetGroupIconResult(result);
                        }
                    }
                }
            }
            if (packet instanceof GetGroupInfoIQ) {
                GroupInfoResponse result = new GroupInfoResponse(
                        ((GetGroupInfoIQ) packet).getResultCode(),
                        ((GetGroupInfoIQ) packet).getResultText(),
                        ((GetGroupInfoIQ) packet).getFrom(),
                        ((GetGroupInfoIQ) packet).getResultBody());
                // Only codes 200 to 399 count as success (e.g. 200 or 304, but not 400). The store
                // update and the member profile query happen before the listeners are notified.
                // processPacket and GroupListReceiver update the local store while holding the
                // manager's lock, so one path waits for the other's update.
                synchronized (this) {
                    if (((GetGroupInfoIQ) packet).getResultCode() >= 200 && ((GetGroupInfoIQ) packet).getResultCode() < 400) {
                        // Missing or unparsable JSON gives null here, in which case neither the
                        // store nor the profile query is touched, but the listeners are still
                        // notified.
                        GroupInfo info = GsonHelper.fromJson(((GetGroupInfoIQ)packet).getResultBody(), GroupInfo.class);
                        if (info != null) {
                            ProfilesUtils.updateGroupInfo(context, info);
                            // The members are looked up by JID, so their profiles are fetched for
                            // the group.
                            MainApplication.getInstance().getProfileManager().doUserQuery(
                                    info.getMembers(), GetUsersProfileRequest.LookUpMethod.jid);
                        }
                    }
                }
                // Runs after the store update, so the success check above always sees the parsed
                // code, even for an error IQ.
                applyResultCondition(result, resultCode, resultText);
                if (listeners != null) {
                    for (GroupChatEventListener listener : listeners) {
                        if (listener != null) {
                            listener.onGetGroupInfoResult(result);
                        }
                    }
                }
            }
            if (packet instanceof InviteMembersIQ) {
                InviteMembersResponse result = new InviteMembersResponse(
                        ((InviteMembersIQ) packet).getResultCode(),
                        ((InviteMembersIQ) packet).getResultText(),
                        ((InviteMembersIQ) packet).getFrom());
                applyResultCondition(result, resultCode, resultText);
                if (listeners != null) {
                    for (GroupChatEventListener listener : listeners) {
                        if (listener != null) {
                            listener.onInviteMemberResult(result);
                        }
                    }
                }
            }
            if (packet instanceof LeaveGroupIQ) {
                LeaveGroupResponse result = new LeaveGroupResponse(((LeaveGroupIQ) packet).getResultCode(),
                        ((LeaveGroupIQ) packet).getResultText(),
                        ((LeaveGroupIQ) packet).getFrom());
                applyResultCondition(result, resultCode, resultText);
                if (listeners != null) {
                    for (GroupChatEventListener listener : listeners) {
                        if (listener != null) {
                            listener.onLeaveGroupResult(result);
                        }
                    }
                }
            }
            if (packet instanceof KickMemberIQ) {
                KickMemberResponse result = new KickMemberResponse(
                        ((KickMemberIQ) packet).getResultCode(),
                        ((KickMemberIQ) packet).getResultText(),
                        ((KickMemberIQ) packet).getFrom());
                applyResultCondition(result, resultCode, resultText);
                if (listeners != null) {
                    for (GroupChatEventListener listener : listeners) {
                        if (listener != null) {
                            listener.onKickMemberResult(result);
                        }
                    }
                }
            }
            Log.d(tag, "===========end packet============");
        }
    }


    //-------------------------
    // Receivers
    //-------------------------

    private class CreateGroupReceiver implements AsyncRequest.Receiver {

        private CreateGroupReceiver() {
        }

        @Override
        public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
            // Only request code 1000, the one createGroup passes, is handled; any other code is
            // dropped without notifying the listeners.
            switch (requestCode) {
                case 1000: {
                    CreateGroupResponse result = null;
                    String response = resultData.getString("response");
                    // Worked cases: an OK code with JSON that parses gives that code, empty text
                    // and the group's id and host; an OK code with empty or unparsable JSON gives
                    // 400; a failing code is passed through with everything else null.
                    if (AsyncRequest.resultOk(resultCode)) {
                        if (!TextUtils.isEmpty(response)) {
                            GroupInfo info = GsonHelper.fromJson(response, GroupInfo.class);
                            if (info != null) {
                                result = new CreateGroupResponse(resultCode, "", info.getGroupID(), info.getHost());
                            } else {
                                result = new CreateGroupResponse(400, null, null, null);
                            }
                        } else {
                            result = new CreateGroupResponse(400, null, null, null);
                        }
                    } else {
                        result = new CreateGroupResponse(resultCode, null, null, null);
                    }
                    if (listeners != null) {
                        for (GroupChatEventListener listener : listeners) {
                            if (listener != null) {
                                listener.onCreateGroupResult(result);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles one page of the group list; it never notifies the listeners, so a failed or empty
     * page simply ends the sync.
     */
    class GroupListReceiver implements EdgeRequest.Receiver {

        private GroupListReceiver() {
        }

        @Override
        public void onReceiveResult(Bundle resultData) {
            if (resultData.getBoolean("is_scs")) {
                String response = resultData.getString("body");
                if (!TextUtils.isEmpty(response)) {
                    GroupListResponse result = GsonHelper.fromJson(response, GroupListResponse.class);
                    if (result != null) {
                        List<GroupInfo> infos = result.getData();
                        // If another sync is running, this page waits for it on the manager's
                        // lock.
                        synchronized (GroupChatManagerImpl.this) {
                            for (GroupInfo info : infos) {
                                // ChatsUtils.getIdOrCreate runs before the group info is stored,
                                // for every group on the page.
                                ChatsUtils.getIdOrCreate(context, info.getGroupID(), 1);
                                ProfilesUtils.updateGroupInfo(context, info);
                            }
                            NextResponse nextResponse = result.getNext();
                            // Paging continues while the server returns an after cursor. Example:
                            // pages fetched with cursors null, a and b stop once the page fetched
                            // with b has no next or a null after.
                            if (nextResponse != null && nextResponse.getAfter() != null) {
                                requestGroupList(result.getNext().getAfter());
                            }
                        }
                    }
                }
            }
        }
    }

    //-------------
    // Internal
    // ------------

    private void applyResultCondition(IQResponse response, int condition, String conditionText) {
        // Only a positive condition overrides the response; processPacket passes -1 when the IQ
        // was not an error, so for example a parsed code of 200 stays 200.
        if (condition > 0) {
            response.setResultText(conditionText);
            response.setResultCode(condition);
        }
    }

    /**
     * Stop request time out timer when response is received
     *
     * @param nameSpace name space of iq
     */
    private void stopTimeOutTimer(String nameSpace) {
        // Works whether or not a task is pending: it cancels only an existing task, and the remove
        // clears the key, so a later reply in this namespace finds nothing to stop.
        Log.d(tag, "stopTimeOutTimer(", nameSpace, ")");
        synchronized (timeoutTasks) {
            IQRequestTimerTask task = timeoutTasks.get(nameSpace);
            if(task != null) {
                task.cancel();
            }
            timeoutTasks.remove(nameSpace);
        }
    }
}
