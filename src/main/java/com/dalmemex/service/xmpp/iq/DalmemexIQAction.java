package com.dalmemex.service.xmpp.iq;

/**
 * The action use of the 'add' or 'del'
 *
 */
public class DalmemexIQAction {
    /**
     * Wire values for the add and delete actions.
     */
    public static final String ADD = "add";
    public static final String DEL = "del";
}
