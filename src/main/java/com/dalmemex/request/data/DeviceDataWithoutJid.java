package com.dalmemex.request.data;

import java.util.ArrayList;

/**
 * The device data of a GetJidItem, written by Gson under the field names.
 */
public class DeviceDataWithoutJid {
    private ArrayList<String> imei;
    private ArrayList<String> imsi;
    private String brand;
    private String device_name;
    private String os_name;
    private String os_version;
    private String resolution;
    private String language;
    private String time;

    public void setImei(ArrayList<String> imei) {
        this.imei = imei;
    }

    public void setImsi(ArrayList<String> imsi) {
        this.imsi = imsi;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public void setOs_name(String os_name) {
        this.os_name = os_name;
    }

    public void setOs_version(String os_version) {
        this.os_version = os_version;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
