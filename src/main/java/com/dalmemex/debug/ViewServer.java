package com.dalmemex.debug;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Debug registry of the app's open windows: each activity's root view under its name, and the
 * window last brought to the front.
 */
public class ViewServer {
    private static ViewServer instance;

    private final Map<View, String> windows = new LinkedHashMap<>();
    private View focusedWindow;

    private ViewServer() {
    }

    public static synchronized ViewServer get(Context context) {
        if (instance == null) {
            instance = new ViewServer();
        }
        return instance;
    }

    public synchronized void addWindow(Activity activity) {
        String name = activity.getTitle() == null ? "" : activity.getTitle().toString();
        if (name.length() == 0) {
            name = activity.getClass().getCanonicalName() + "/0x" + System.identityHashCode(activity);
        } else {
            name += "(" + activity.getClass().getCanonicalName() + ")";
        }
        windows.put(activity.getWindow().getDecorView(), name);
    }

    public synchronized void removeWindow(Activity activity) {
        View view = activity.getWindow().getDecorView();
        windows.remove(view);
        if (focusedWindow == view) {
            focusedWindow = null;
        }
    }

    public synchronized void setFocusedWindow(Activity activity) {
        View view = activity.getWindow().getDecorView();
        focusedWindow = windows.containsKey(view) ? view : null;
    }
}
