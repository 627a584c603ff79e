/*
 * Gson model of the references JSON in a GCM message, which maps snake_case keys such as
 * message_id and notification_type onto fields. GcmIntentService reads the message id,
 * notification type and group id from it.
 */
package com.dalmemex.service.push.gcm;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.util.Date;

import org.jivesoftware.smack.util.XmppDateTime;

public class PushMessageRefs {

    @SerializedName("message_id")
    private String msgId;

    @SerializedName("sent_at")
    private String sentAt;

    @SerializedName("group_id")
    private String groupId;

    @SerializedName("message_type")
    private String messageType;

    @SerializedName("notification_type")
    private String notificationType;
    public PushMessageRefs() {
    }


    /**
     * Parses sent_at as an XMPP date. On a ParseException it prints the stack trace and returns
     * null.
     */
    public Date getSentAt() {
        Date date = null;
        try {
            date = XmppDateTime.parseDate(sentAt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getGroupId() {
        return groupId;
    }
}
