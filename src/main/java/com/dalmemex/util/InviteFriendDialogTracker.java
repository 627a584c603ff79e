package com.dalmemex.util;

import android.content.Context;

/**
 * Keeps the application context for the invite-friends panel.
 */
public class InviteFriendDialogTracker {

    private static final InviteFriendDialogTracker instance = new InviteFriendDialogTracker();

    private Context context;

    public static InviteFriendDialogTracker getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }
}
