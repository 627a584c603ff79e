package com.dalmemex.edge.postdata;

/**
 * Body of POST /v1/verification/sms: {"phone_number":..}.
 */
public class VerificationSmsData {
    private final String phoneNumber;

    public VerificationSmsData(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
