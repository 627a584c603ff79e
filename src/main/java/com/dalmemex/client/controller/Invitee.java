package com.dalmemex.client.controller;

import android.text.TextUtils;

public class Invitee {
    public String rawNumber;
    public String phoneNumber;
    public String name;

    public Invitee(String rawNumber, String phoneNumber, String name) {
        this.rawNumber = rawNumber;
        this.phoneNumber = phoneNumber;
        this.name = name;
    }

    /**
     * Case-sensitive substring match on name or rawNumber. phoneNumber is not searched, and an
     * empty query matches nothing.
     */
    public boolean match(String query) {
        return !TextUtils.isEmpty(query)
                && ((!TextUtils.isEmpty(name) && name.contains(query))
                || (!TextUtils.isEmpty(rawNumber) && rawNumber.contains(query)));
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Invitee
                && hashCode() == object.hashCode();
    }
}
