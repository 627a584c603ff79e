package com.dalmemex.client.app.fragment.dialog;

/**
 * The action listener will be invoked when user selected the operations.
 * 
 */
public interface AccountChooserDialog$OnItemChooseListener {
    /**
     * The id is PHONE_BTN_ID or FACEBOOK_BTN_ID.
     */
    public void onItemChooseListener(int id);
}
