package com.dalmemex.client.widget.share;

/**
 * chatId and type identify the chat whose checkbox changed.
 */
public interface OnProfileItemToggleListener {
    /**
     * Called when the checkbox of a profile item is toggled.
     */
    void onProfileItemToggle(final int position, boolean isChecked, String chatId, int type);

}
