/*
 * Callback receiving the ids of users whose last-seen value changed.
 */
package com.dalmemex.client.app.fragment;

import java.util.List;

public interface OnLastSeenUpdatedListener {
    void onLastSeenUpdated(List<String> updatedUsersId);
}
