package com.dalmemex.util;

/**
 * The variants of the invite-friends panel (CustomInviteFriendDialog).
 */
public enum InviteFriendDialogType {
    CONTROL_VERSION,
    OPTION_A,
    OPTION_B,
    OPTION_C
}
