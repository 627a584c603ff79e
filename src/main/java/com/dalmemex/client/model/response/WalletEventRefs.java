package com.dalmemex.client.model.response;

import com.google.gson.annotations.SerializedName;

/**
 * The refs of the wallet events: the wallet's credits and the invitation counts.
 */
public class WalletEventRefs {
    @SerializedName("wallet")
    private Wallet wallet;
    @SerializedName("invite_count")
    private int inviteCount;
    @SerializedName("pending_invite")
    private int pendingInvite;

    public static class Wallet {
        @SerializedName("credits")
        private double credits;

        public double getCredits() {
            return credits;
        }
    }

    public Wallet getWallet() {
        return wallet;
    }

    public int getInviteCount() {
        return inviteCount;
    }

    public int getPendingInvite() {
        return pendingInvite;
    }
}
