package com.dalmemex.request.data;

import java.util.ArrayList;

/**
 * The device part of a VerifyReport, written by Gson under the field names.
 */
public class DeviceInfo {
    private String brand;
    private String name;
    private ArrayList<String> imei;
    private ArrayList<String> imsi;
    private String os_name;
    private String os_version;
    private String resolution;
    private String language;
    private String timezone;
    private String carrier;
    private String model;
    private String user_agent;
    private boolean rooted;
    private boolean is_tablet;

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImei(ArrayList<String> imei) {
        this.imei = imei;
    }

    public void setImsi(ArrayList<String> imsi) {
        this.imsi = imsi;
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

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setUser_agent(String user_agent) {
        this.user_agent = user_agent;
    }

    public void setRooted(boolean rooted) {
        this.rooted = rooted;
    }

    public void setIs_tablet(boolean is_tablet) {
        this.is_tablet = is_tablet;
    }
}
