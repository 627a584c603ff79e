package com.dalmemex.request.data;

/**
 * Body of the request for a new device JID (cz_plugin/reg), written by Gson under the field names.
 */
public class GetJidItem {
    private String secret;
    private String channel;
    private DeviceDataWithoutJid device_data;

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setDevice_data(DeviceDataWithoutJid device_data) {
        this.device_data = device_data;
    }
}
