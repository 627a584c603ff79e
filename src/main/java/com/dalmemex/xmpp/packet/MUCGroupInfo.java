/*
 * Serializes author, subject, icon and thumbnail as children of the query element, writing each
 * only when non-null and escaping its text. Its setters ignore null, so a field can be changed
 * once set but not cleared.
 */
package com.dalmemex.xmpp.packet;

import java.util.Date;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Group info IQ in the muc#groupinfo namespace. Incoming replies are built by MUCGroupInfoProvider
 * once DalmemexProviderManager registers it.
 */
public class MUCGroupInfo extends IQ {

    private String author;
    private String subject;
    private Date timestamp;
    private String icon;
    private String thumbnail;

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<query xmlns=\"http://jabber.org/protocol/muc#groupinfo\">");
        // Extensions are written before the group fields, so they appear first inside the query
        // element.
        sb.append(getExtensionsXML());

        if (author != null) {
            sb.append("<author>" + StringUtils.escapeForXML(author) + "</author>");
        }

        if (subject != null) {
            sb.append("<subject>" + StringUtils.escapeForXML(subject) + "</subject>");
        }

        if (icon != null) {
            sb.append("<icon>" + StringUtils.escapeForXML(icon) + "</icon>");
        }

        if (thumbnail != null) {
            sb.append("<thumbmail>" + StringUtils.escapeForXML(thumbnail) + "</thumbmail>");
        }

        sb.append("</query>");
        return sb.toString();
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Keeps the previous author when given null. An empty string is stored and later written as an
     * empty author element.
     */
    public void setAuthor(String authorJid) {
        if (authorJid != null) {
            author = authorJid;
        }
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        if (subject != null) {
            this.subject = subject;
        }
    }

    public void setIcon(String icon) {
        if (icon != null) {
            this.icon = icon;
        }
    }

    public String getIcon() {
        return icon;
    }

    public void setThumbnail(String thumbnail) {
        if (thumbnail != null) {
            this.thumbnail = thumbnail;
        }
    }

    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * MUCGroupInfoProvider sets this from a parsed reply, falling back to the epoch when the text
     * cannot be parsed.
     */
    public void setTimestamp(Date ts) {
        if (ts != null) {
            this.timestamp = ts;
        }
    }

    public Date getTimestamp() {
        return this.timestamp;
    }
}
