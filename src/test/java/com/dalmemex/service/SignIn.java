package com.dalmemex.service;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.dalmemex.edge.request.PhoneAuthRequest;
import com.dalmemex.service.xmpp.ChatServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Signs a new user in on the stub server the way registration does: an SMS code, then the app's PhoneAuthRequest. */
public final class SignIn {

    private SignIn() {
    }

    public static Bundle newUser() throws IOException {
        stubserver.StubServer.ensureRunning();
        String phone = "1555" + ThreadLocalRandom.current().nextInt(1000000, 9999999);
        http("POST", "/v1/verification/sms", "{\"phone_number\":\"" + phone + "\"}");
        String code = http("GET", "/_test/outbox?phone=" + phone, null).replaceAll("(?s).*\"code\":\"(\\d+)\".*", "$1");
        AtomicReference<Bundle> result = new AtomicReference<>();
        new PhoneAuthRequest(result::set, "1", phone, code, null).sendRequest();
        await(() -> result.get() != null);
        if (!result.get().getBoolean("is_scs")) {
            throw new IOException("sign-in refused: " + result.get());
        }
        return result.get();
    }

    public static String http(String method, String path, String json, String... header) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(ChatServer.EDGE_URL + path).openConnection();
        c.setRequestMethod(method);
        for (int i = 0; i + 1 < header.length; i += 2) {
            c.setRequestProperty(header[i], header[i + 1]);
        }
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 15 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
