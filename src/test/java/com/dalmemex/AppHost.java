package com.dalmemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.service.xmpp.ChatService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Robolectric as the app's host: it hands the app ChatService's binder when the app binds, as Android does. */
public final class AppHost {

    private AppHost() {
    }

    public static ChatService bindChatService() {
        Application app = RuntimeEnvironment.getApplication();
        ChatService service = Robolectric.buildService(ChatService.class).create().get();
        // A thread of the app may have made its ServiceManager, and bound, before the binder is set here;
        // Robolectric hands that bind no binder, so it binds again once the binder is set.
        ServiceManager early;
        try {
            java.lang.reflect.Field made = MainApplication.class.getDeclaredField("serviceManager");
            made.setAccessible(true);
            early = (ServiceManager) made.get(app);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class),
                service.onBind(new Intent(app, ChatService.class)));
        if (early != null) {
            early.bindService();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return service;
    }
}
