package com.dalmemex.edge.postdata;

/**
 * Body of POST /v1/auth/phone: the number, its ISO country code, the one-time password and the
 * push device id.
 */
public class PhoneAuthData {
    private final String phoneNumber;
    private final String countryCode;
    private final String otp;
    private final String deviceId;

    public PhoneAuthData(String phoneNumber, String countryCode, String otp, String deviceId) {
        this.phoneNumber = phoneNumber;
        this.countryCode = countryCode;
        this.otp = otp;
        this.deviceId = deviceId;
    }
}
