package com.dalmemex.client.app.coupon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.edge.request.MyProfileRequest;
import com.dalmemex.edge.request.PhoneAuthRequest;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.GsonHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Signs a new user in on the stub server through the app's own auth and profile requests. */
public final class StubAccount {
    private StubAccount() {
    }

    /** A fresh number under the country code given, e.g. "91" for India. */
    public static String signIn(String countryCode) throws Exception {
        StubServer.ensureRunning();
        String phone = newPhone(countryCode);
        String code = code(phone);
        AtomicReference<Bundle> auth = new AtomicReference<>();
        new PhoneAuthRequest(auth::set, countryCode, phone, code, "device-1").sendRequest();
        await(() -> auth.get() != null);
        assertTrue(auth.get().getBoolean("is_scs"));
        AtomicReference<Bundle> profile = new AtomicReference<>();
        new MyProfileRequest(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                profile.set(msg.getData());
            }
        }, 1, true).sendRequest();
        await(() -> profile.get() != null);
        assertTrue(AccountManager.getInstance().getAccountInfo().getPhoneNumber().contains(phone));
        return phone;
    }

    /** Another user on the stub server with the name given (not signed in here); returns its user id. */
    public static String otherUser(String countryCode, String name) throws Exception {
        StubServer.ensureRunning();
        String phone = newPhone(countryCode);
        Map<?, ?> auth = GsonHelper.fromJson(http("POST", "/v1/auth/phone",
                "{\"phone_number\":\"" + phone + "\",\"otp\":\"" + code(phone) + "\"}", null), Map.class);
        http("PUT", "/v1/user", "{\"display_name\":\"" + name + "\"}", (String) auth.get("access_token"));
        return (String) auth.get("user_id");
    }

    private static String newPhone(String countryCode) {
        return countryCode + (9000000000L + (long) (Math.random() * 999999999L));
    }

    private static String code(String phone) throws Exception {
        http("POST", "/v1/verification/sms", "{\"phone_number\":\"" + phone + "\"}");
        List<?> outbox = GsonHelper.fromJson(http("GET", "/_test/outbox?phone=" + phone, null), List.class);
        return (String) ((Map<?, ?>) outbox.get(outbox.size() - 1)).get("code");
    }

    /** Runs the main looper (its clock 10 ms a step) until the condition holds, for at most 15 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.yield();
        }
    }

    public static String http(String method, String path, String json) throws Exception {
        return http(method, path, json, null);
    }

    static String http(String method, String path, String json, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ChatServer.EDGE_URL + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("X-Access-Token", token);
        }
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
