package com.dalmemex.service.xmpp;

/**
 * Integer codes for group operations, 1 to 11 with no gaps. An int alone identifies the action, so
 * two actions must never share a value.
 */
public class GroupAction {
    /**
     * Action to create chat room
     */
    public static final int CREATE_ROOM = 1;
    /**
     * Action to join chat room
     */
    public static final int JOIN_ROOM = 2;
    /**
     * Action to leave chat room
     */
    public static final int LEAVE_ROOM = 3;

    /**
     * Action to get subject
     */
    public static final int GET_SUBJECT = 4;

    /**
     * Action to update subject
     */
    public static final int SET_SUBJECT = 5;

    /**
     * Action to get icon
     */
    public static final int GET_ICON = 6;

    /**
     * Action to set icon
     */
    public static final int SET_ICON = 7;

    /**
     * Action to get Participants
     */
    public static final int GET_PARTICIPANTS = 8;

    /**
     * Action to resign owner from admin
     */
    public static final int RESIGN_ADMIN = 9;

    /**
     * Action to add members to group
     */
    public static final int ADD_MEMBERS = 10;

    /**
     * Action to remove a member
     */
    public static final int REMOVE_MEMBER = 11;

}
