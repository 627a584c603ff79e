/*
 * Extends the library message with fields for user uuids, phone numbers, the author, the room
 * name, icon and thumbnail, a timestamp and a secret time, each exposed through overridden getters
 * and setters. The fields are plain storage with no checks between them. The setters differ on
 * null: room name and timestamp ignore it, icon and thumbnail store an empty string instead, and
 * the rest store null as given.
 */
package com.dalmemex.xmpp.packet;

import java.util.Date;
import java.util.HashMap;

import org.jivesoftware.smack.packet.Message;

public class DalmemexMessage extends Message {

    private String toUuid                       = null;
    private String fromUuid                     = null;

    private String phone;
    /**
     * Maps a uuid to a phone number. addAffiliatedPhone creates it lazily, and a later add for the
     * same uuid replaces the earlier phone.
     */
    private HashMap<String, String> affiliatedPhones = null;

    private String author;
    private String roomName;
    private String roomIcon;
    private String roomThumbnail;

    private Date timeStamp;

    /**
     * Holds -99 until setSecretTime is called.
     */
    private int secretTime                      = -99;

    @Override
    public String getToUuid() {
        return toUuid;
    }

    @Override
    public void setToUuid(String uuid) {
        toUuid = uuid;
    }

    @Override
    public String getFromUuid() {
        return fromUuid;
    }

    @Override
    public void setFromUuid(String uuid) {
        fromUuid = uuid;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public synchronized String getAffiliatedPhone(String uuid) {
        // Returns null both when no phone was ever added and when the uuid is unknown.
        return this.affiliatedPhones == null ? null : this.affiliatedPhones.get(uuid);
    }

    @Override
    public void addAffiliatedPhone(String uuid, String phone) {
        if (this.affiliatedPhones == null) {
            this.affiliatedPhones = new HashMap<>();
        }

        this.affiliatedPhones.put(uuid, phone);
    }

    @Override
    public String getAuthor() {
        return this.author;
    }

    @Override
    public void setAuthor(String jid) {
        this.author = jid;
    }

    @Override
    public String getRoomName() {
        return roomName;
    }

    @Override
    public void setRoomName(String name) {
        if (name != null) {
            roomName = name;
        }
    }

    @Override
    public String getRoomIcon() {
        return roomIcon;
    }

    @Override
    public void setRoomIcon(String icon) {
        roomIcon = (icon == null) ? "" : icon;
    }

    @Override
    public String getRoomThumbnail() {
        return roomThumbnail;
    }

    @Override
    public void setRoomThumbnail(String thumbnail) {
        roomThumbnail = (thumbnail == null) ? "" : thumbnail;
    }

    @Override
    public Date getTimeStamp() {
        return timeStamp;
    }

    @Override
    public void setTimeStamp(Date timeStamp) {
        if (timeStamp != null) {
            this.timeStamp = timeStamp;
        }
    }

    @Override
    public int getSecretTime() {
        return secretTime;
    }

    @Override
    public void setSecretTime(int secretTime) {
        this.secretTime = secretTime;
    }

}
