package com.dalmemex.client.app.wink;

/**
 * One comic avatar slot: the server's avatar key and its image URL. An empty key marks a free
 * slot. Stored as JSON by ComicAvatarList.
 */
public class ComicAvatarInfo {
    private String key;
    private String url;

    public ComicAvatarInfo(String key, String url) {
        this.key = key;
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
