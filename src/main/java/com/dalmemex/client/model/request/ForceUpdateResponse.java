/*
 * Holds the minimum and latest app version details that decide whether an update is required or
 * offered. Each side is a VersionInfo read by Gson from "minimum_version" and "latest_version".
 */
package com.dalmemex.client.model.request;

import com.google.gson.annotations.SerializedName;

public class ForceUpdateResponse {

    @SerializedName("minimum_version")
    public VersionInfo miniInfo;
    @SerializedName("latest_version")
    public VersionInfo latestInfo;

    /**
     * Gson uses this no-argument constructor, so a response missing either key keeps an empty
     * VersionInfo instead of null.
     */
    public ForceUpdateResponse() {
        miniInfo = new VersionInfo();
        latestInfo = new VersionInfo();
    }

    public VersionInfo getMiniVersionInfo() {
        return miniInfo;
    }

    public VersionInfo getLatestVersionInfo() {
        return latestInfo;
    }

    public static class VersionInfo {
        @SerializedName("version")
        private String version;
        @SerializedName("url")
        private String url;
        @SerializedName("minimum_os_version")
        private String miniOsVersion;
        /**
         * Stays 0 when the key is absent.
         */
        @SerializedName("minimum_api_level")
        private int miniApiLevel;

        public String getVersion() {
            return version;
        }

        public String getUrl() {
            return url;
        }

        public String getMiniOsVersion() {
            return miniOsVersion;
        }

        public int getMiniApiLevel() {
            return miniApiLevel;
        }
    }
}
