package com.dalmemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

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
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class),
                service.onBind(new Intent(app, ChatService.class)));
        return service;
    }
}
