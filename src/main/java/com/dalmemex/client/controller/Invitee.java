/*
 * Value object for a contact that can be invited, with substring search and value-based equality
 * over all three fields.
 */
package com.dalmemex.client.controller;

import android.text.TextUtils;

import java.util.Arrays;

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
     * False for a null or empty query; otherwise true when name or rawNumber contains it,
     * case-sensitively. phoneNumber is not searched, so a query of 555 matches a rawNumber of +1
     * 555.
     */
    public boolean match(String query) {
        return !TextUtils.isEmpty(query)
                && ((!TextUtils.isEmpty(name) && name.contains(query))
                || (!TextUtils.isEmpty(rawNumber) && rawNumber.contains(query)));
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Invitee
                && TextUtils.equals(rawNumber, ((Invitee) object).rawNumber)
                && TextUtils.equals(phoneNumber, ((Invitee) object).phoneNumber)
                && TextUtils.equals(name, ((Invitee) object).name);
    }

    /**
     * Hashes the same three fields that equals compares, so equal invitees hash alike; nulls are
     * allowed.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{rawNumber, phoneNumber, name});
    }
}
