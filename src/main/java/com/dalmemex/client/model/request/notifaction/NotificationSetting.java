/*
 * Immutable holder of three notification flags that Gson writes under the preview_allow,
 * push_allow and group_allow keys; the values are fixed in the constructor and only read through
 * getters.
 */
package com.dalmemex.client.model.request.notifaction;

import com.google.gson.annotations.SerializedName;

@Deprecated
public class NotificationSetting {

    @SerializedName("preview_allow")
    private boolean previewAllow;
    @SerializedName("push_allow")
    private boolean pushAllow;
    @SerializedName("group_allow")
    private boolean groupAllow;

    /**
     * Arguments map in order to preview, push and group.
     */
    public NotificationSetting(boolean previewAllow, boolean pushAllow, boolean groupAllow) {
        this.previewAllow = previewAllow;
        this.pushAllow = pushAllow;
        this.groupAllow = groupAllow;
    }

    public boolean isPreviewAllow() {
        return previewAllow;
    }

    public boolean isPushAllow() {
        return pushAllow;
    }

    public boolean isGroupAllow() {
        return groupAllow;
    }
}
