/*
 * Keeps a single Toast built on the application context and reuses it. makeText swaps in a string
 * resource and returns this for chaining, and show then displays it. The instance is created when
 * the class loads, so MainApplication must be available by then.
 */
package com.dalmemex.util;

import android.content.Context;
import android.widget.Toast;

import com.dalmemex.client.app.MainApplication;

public class ToastUtils {

    private static ToastUtils instance = new ToastUtils();

    private Toast toast;

    public static synchronized ToastUtils getInstance() {
        if (instance == null) {
            instance = new ToastUtils();
        }
        return instance;
    }

    private Context getAppContext(){
        return MainApplication.getInstance().getApplicationContext();
    }

    private ToastUtils(){
         // Starts with empty text and a short duration; only the text changes afterwards.
         toast = Toast.makeText(getAppContext(), "", Toast.LENGTH_SHORT);
    }

    public ToastUtils makeText(final int resId){
        toast.setText(resId);
        return this;
    }

    public void show(){
        toast.show();
    }


}
