package com.dalmemex.request.data;

/**
 * Body of the call-gateway request (POST /callgw), written by Gson under the field names.
 */
public class CallgwItem {
    private String number;
    private String secret;
    private long timestamp;
    private String st;
    private String sha;
    private String channel;

    public void setNumber(String number) {
        this.number = number;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }
}
