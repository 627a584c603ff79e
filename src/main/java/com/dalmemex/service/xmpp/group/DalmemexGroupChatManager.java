/*
 * Declares the group-chat operations a client can request and the listener through which their
 * outcomes come back. Every operation returns void, so callers learn results only from
 * GroupChatEventListener callbacks added through addGroupChatEventListener. A listener added after
 * a result has been dispatched does not receive that result.
 */
package com.dalmemex.service.xmpp.group;

import com.dalmemex.service.xmpp.iq.response.group.CreateGroupResponse;
import com.dalmemex.service.xmpp.iq.response.group.GroupInfoResponse;
import com.dalmemex.service.xmpp.iq.response.group.InviteMembersResponse;
import com.dalmemex.service.xmpp.iq.response.group.KickMemberResponse;
import com.dalmemex.service.xmpp.iq.response.group.LeaveGroupResponse;
import com.dalmemex.service.xmpp.iq.response.group.SetGroupIconResponse;
import com.dalmemex.service.xmpp.iq.response.group.SetGroupNameResponse;

import java.util.List;

public interface DalmemexGroupChatManager {

    /**
     * One callback per operation, each receiving a response object; in GroupChatManagerImpl,
     * onGroupInfoChange is raised by broadcastGroupInfoChange rather than by a server reply.
     */
    interface GroupChatEventListener {
        void onGroupInfoChange(String groupId);

        void onCreateGroupResult(CreateGroupResponse createGroupResponse);

        void onGetGroupInfoResult(GroupInfoResponse groupInfoResponse);

        void onSetGroupNameResult(SetGroupNameResponse setGroupNameResponse);

        void onSetGroupIconResult(SetGroupIconResponse setGroupIconResponse);

        void onInviteMemberResult(InviteMembersResponse inviteMembersResponse);

        void onLeaveGroupResult(LeaveGroupResponse leaveGroupResponse);

        void onKickMemberResult(KickMemberResponse kickMemberResponse);
    }

    void createGroup(String groupName, String thumbUrl, String imageUrl);

    void getGroupList();

    void getGroupInfo(String groupID);

    void setGroupSubject(String groupID, String subject);

    void setGroupIcon(String groupID, String imageUrl, String thumbnailUrl);

    void inviteMembers(String groupID, List<String> memberIDs);

    void leaveGroup(String groupID);

    /**
     * Unlike inviteMembers, takes the members as one String, which GroupChatManagerImpl passes on
     * unchanged.
     */
    void kickMembers(String groupID, String memberIDs);

    void addGroupChatEventListener(GroupChatEventListener listener);

    void removeGroupChatEventListener(GroupChatEventListener listener);

    /**
     * Notifies the registered listeners locally of a changed group, without sending any server
     * request.
     */
    void broadcastGroupInfoChange(String groupID);
}
