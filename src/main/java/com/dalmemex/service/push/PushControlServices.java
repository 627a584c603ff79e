/*
 * Registers the device for GCM push and reports the token to the server. An
 * ACTION_INIT_GCM_SERVICES start first checks for Google Play services and a stored registration
 * ID. Only when services are present and no ID is stored does it fetch the instance ID on a
 * single-thread executor and submit it through SubmitRefreshPushTokeRequest; otherwise it stops
 * itself. The payload hands the request this service's handler, and handleMessage stops the
 * service on the matching code.
 */
package com.dalmemex.service.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.dalmemex.client.app.MyHandler;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.SubmitRefreshPushTokeRequest;
import com.dalmemex.util.GcmUtils;
import com.dalmemex.util.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushControlServices extends Service implements MyHandler.Callback {

    public static final String ACTION_INIT_GCM_SERVICES = "com.dalmemex.init_gcm";
    private static final String className = "PushControlServices";
    /**
     * The same value is the request's timeout and the message code that handleMessage stops on.
     */
    private final int timeoutMillis = 20000;
    private MyHandler handler;
    private String registrationId;
    /**
     * With one thread, repeated starts queue their registrations rather than running them at once.
     * onDestroy shuts the executor down.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);


    public PushControlServices() {
        handler = new MyHandler(this);
        // The worker thread reads payload; onDestroy nulls it so that a late worker skips the
        // submit.
        payload = new AsyncRequest.Payload();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_INIT_GCM_SERVICES.equals(action)) {
                if (isGooglePlayAvailable()) {
                    if (TextUtils.isEmpty(GcmUtils.getRegistrationId(getApplicationContext()))) {
                        Log.d(className, "registerInBackground()");
                        registerInBackground();
                    } else {
                        Log.d(className, "already register no need to upload again");
                        stopSelf();
                    }
                } else {
                    Log.d(className, "device not support gcm stop process");
                    stopSelf();
                }
            }
        }

        // After a sticky restart the intent is null, and this method then does nothing.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
        payload.handler = null;
        payload = null;
        handler = null;
    }

    private boolean isGooglePlayAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    private AsyncRequest.Payload payload;

    /**
     * Fetches the instance ID in the background and submits it to the server.
     */
    private void registerInBackground() {

        // The Thread serves only as a Runnable: the executor calls run on its pool thread and the
        // thread is never started itself.
        Thread thread = new Thread() {
            @Override
            public void run() {
                registrationId = GcmUtils.getInstanceID(getApplicationContext());

                String msg = "Device registered, registration ID=" + registrationId;
                Log.d(className, msg);

                // Reading the field once into a local keeps a concurrent onDestroy from nulling it
                // between the check and its use.
                AsyncRequest.Payload current = payload;
                if (current == null) {
                    return;
                }
                current.handler = handler;
                if (!TextUtils.isEmpty(registrationId)) {
                    SubmitRefreshPushTokeRequest.start(current, timeoutMillis, registrationId);
                } else {
                    // With no instance ID nothing is submitted, so the service stops at once;
                    // after a submit it stays up until handleMessage stops it.
                    stopSelf();
                }
            }


        };
        executor.execute(thread);
    }


    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Only msg.what equal to timeoutMillis (20000) stops the service; other codes are
            // ignored.
            case timeoutMillis:
                stopSelf();
                break;

            default:
                break;
        }
    }
}
