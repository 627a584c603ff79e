/*
 * Uploads a ContactsData object as the POST body of /v1/contacts. Either constructor stores the
 * object, and newBuilder passes that same object to post.
 */
package com.dalmemex.edge.request.contact;

import android.os.Handler;

import com.dalmemex.edge.postdata.ContactsData;
import com.dalmemex.edge.request.EdgeRequest;

public class UploadContactRequest extends EdgeRequest {
    public static final String RELATIVE_URL = "/v1/contacts";

    /**
     * Kept by reference, not copied.
     */
    private ContactsData contacts;

    public UploadContactRequest(Receiver receiver, ContactsData contacts) {
        super(receiver);

        this.contacts = contacts;
    }

    public UploadContactRequest(Handler target, int msgId, ContactsData contacts) {
        super(target, msgId);

        this.contacts = contacts;
    }

    @Override
    protected Builder newBuilder() {
        return new Builder()
                .relativeUrl(RELATIVE_URL)
                .post(contacts);
    }
}
