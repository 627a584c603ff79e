package com.dalmemex.service.xmpp;

import com.dalmemex.service.xmpp.IQResponse;

interface IGroupChatCallback {
    void onCreateGroupResult(in IQResponse response);
    void onInviteMemberResult(in IQResponse response);
    void onSetGroupNameResult(in IQResponse response);
    void onSetGroupIconResult(in IQResponse response);
    void onKickMemberResult(in IQResponse response);
    void onLeaveGroupResult(in IQResponse response);
    void onGroupInfoChange(String groupJid);
    void onGetGroupInfoResult(in IQResponse response);
}
