package com.dalmemex.client.widget;

/** Message codes GridIconAdapter sends to its handler. */
public class Constants {
    public static final int CLICK_CATEGORY = 1;
    public static final int CLICK_ACTION_ICON = 2;
}
