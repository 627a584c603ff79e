/*
 * Identifies one target for sharing by jid, domain and chat type, with a display name that Gson
 * also serializes. Equality and hashing use only jid, domain and chatType, so recipients differing
 * only by name count as duplicates in sets and maps, while toString prints all four fields for
 * logging.
 */
package com.dalmemex.client.model.chat.share;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;

public class Recipient {

    @SerializedName("name")
    private String name;
    @SerializedName("jid")
    private String jid;
    @SerializedName("domain")
    private String domain;
    @SerializedName("chatType")
    private int chatType;

    public Recipient(String name, String jid, String domain, int chatType) {
        this.name = name;
        this.jid = jid;
        this.domain = domain;
        this.chatType = chatType;
    }

    public String getName() {
        return name;
    }

    public String getJid() {
        return jid;
    }

    public String getDomain() {
        return domain;
    }

    public int getChatType() {
        return chatType;
    }


    /**
     * Two recipients with equal jid, domain and chatType are equal even if their names differ.
     */
    @Override
    public boolean equals(Object obj) {
        // Compares exact classes, so an instance of a subclass never equals a plain Recipient.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Recipient that = (Recipient) obj;
        // Objects.equal treats two nulls as equal, so recipients with null jid and domain can
        // still match.
        return Objects.equal(this.jid, that.jid)
                && Objects.equal(this.domain, that.domain)
                && Objects.equal(this.chatType, that.chatType);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, keeping hash and equality consistent; name is left
        // out.
        return Objects.hashCode(jid, domain, chatType);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("jid", jid)
                .add("domain", domain)
                .add("name", name)
                .add("chatType", chatType)
                .toString();
    }
}
