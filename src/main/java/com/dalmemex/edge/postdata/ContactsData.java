package com.dalmemex.edge.postdata;

import java.util.List;

/**
 * Body of POST /v1/contacts: {"contacts":[{"phone_number":..,"name":..}]}.
 */
public class ContactsData {
    private final List<ContactObject> contacts;

    public ContactsData(List<ContactObject> contacts) {
        this.contacts = contacts;
    }

    public static class ContactObject {
        private final String phoneNumber;
        private final String name;

        public ContactObject(String phoneNumber, String name) {
            this.phoneNumber = phoneNumber;
            this.name = name;
        }
    }
}
