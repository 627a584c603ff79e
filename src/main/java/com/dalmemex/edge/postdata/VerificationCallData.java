package com.dalmemex.edge.postdata;

/**
 * Body of POST /v1/verification/call: {"phone_number":..}.
 */
public class VerificationCallData {
    private final String phoneNumber;

    public VerificationCallData(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
