package com.dalmemex.edge.postdata;

/**
 * Body of PUT /v1/user. The country goes out as country_code, the key the profile reply uses.
 */
public class UserProfileData {
    private final String displayName;
    private final String statusMessage;
    private final String language;
    private final int timezone;
    private final String countryCode;

    public UserProfileData(String displayName, String statusMessage, String language, int timezone, String country) {
        this.displayName = displayName;
        this.statusMessage = statusMessage;
        this.language = language;
        this.timezone = timezone;
        this.countryCode = country;
    }
}
