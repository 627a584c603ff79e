package com.dalmemex.client.controller.account;

/**
 * A canopy (profile cover) picture: its media key and its url.
 */
public class CanopyInfo {

    protected String key;

    protected String url;

    public CanopyInfo(String key, String url) {
        this.key = key;
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }
}
