/*
 * Builds the POST to /v1/chat/groups that creates a chat group, with name, description and icon
 * URL packed into one body object.
 */
package com.dalmemex.edge.request.group;

import com.dalmemex.client.model.request.group.CreateGroupRequestBody;
import com.dalmemex.edge.request.EdgeRequest;

public class CreateGroupRequest extends EdgeRequest {

    private CreateGroupRequestBody requestBody;

    public CreateGroupRequest(Receiver receiver, String name, String description, String iconUrl) {
        super(receiver);
        // The body is built once here, so every call to newBuilder posts the same values.
        requestBody = new CreateGroupRequestBody(name, description, iconUrl);
    }

    @Override
    protected Builder newBuilder() {
        return new Builder().relativeUrl("/v1/chat/groups").post(requestBody);
    }
}
