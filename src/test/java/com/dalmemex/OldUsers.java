package com.dalmemex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalmemex.SharedPrefs;
import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.util.Prefs;

import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.CreateDalmemexIdRequest;
import com.dalmemex.service.xmpp.ChatServer;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Users for the older screens' tests: signed up on the stub server, given a number through the app's Go request. */
public final class OldUsers {
    private static final String EDGE = "http://localhost:18080";
    private static final Gson GSON = new Gson();

    public final String id, chatId, token, phone;

    private OldUsers(Map<?, ?> auth, String phone) {
        id = (String) auth.get("user_id");
        chatId = (String) ((Map<?, ?>) auth.get("chat")).get("id");
        token = (String) auth.get("access_token");
        this.phone = phone;
    }

    /** A new user with the given name and status. */
    public static OldUsers create(String name, String status) throws Exception {
        return create(name, status, newPhone());
    }

    /** A new user that the app is signed in as (TestDriver.signIn), as the main screen needs. */
    public static OldUsers signedIn(String name) throws Exception {
        stubserver.StubServer.ensureRunning();
        com.google.gson.JsonObject auth = TestDriver.signIn(name);
        return new OldUsers(GSON.fromJson(auth, Map.class), auth.get("phone").getAsString());
    }

    public static String newPhone() {
        return "1666" + String.format("%07d", (System.nanoTime() / 1000) % 10000000);
    }

    /** A new user of the given phone number. */
    public static OldUsers create(String name, String status, String phone) throws Exception {
        stubserver.StubServer.ensureRunning();
        call("POST", "/v1/verification/sms", null, "{\"phone_number\":\"" + phone + "\"}");
        List<?> out = GSON.fromJson(new InputStreamReader(new URL(EDGE + "/_test/outbox?phone=" + phone).openStream()), List.class);
        String code = (String) ((Map<?, ?>) out.get(out.size() - 1)).get("code");
        OldUsers user = new OldUsers((Map<?, ?>) call("POST", "/v1/auth/phone", null,
                "{\"phone_number\":\"" + phone + "\",\"otp\":\"" + code + "\"}"), phone);
        call("PUT", "/v1/user", user.token, "{\"display_name\":\"" + name + "\",\"status_message\":\"" + status + "\"}");
        return user;
    }

    public String jid() {
        return chatId + "@" + ChatServer.DOMAIN;
    }

    /** Gives the user the number with the app's CreateDalmemexIdRequest; returns its result code. */
    public int giveNumber(String number) {
        return giveNumber(id, number);
    }

    /** The same with the Dalmemex ID the user chooses. */
    public int giveNumber(String dalmemexId, String number) {
        AsyncRequest.Payload payload = new AsyncRequest.Payload();
        CreateDalmemexIdRequest.start(payload, 1, dalmemexId, number, jid());
        await(10, () -> payload.bundle != null);
        return payload.resultCode;
    }

    /** Makes this user the device's chat account with a number and a Go session, as the older sign-up leaves it. */
    public OldUsers goSession() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("avjvVZkP34KpTupX", Prefs.encrypt(chatId)).putString(SharedPrefs.SERVER, ChatServer.DOMAIN).commit();
        String number = newNumber();
        assertEquals(201, giveNumber(number));
        DalmemexSessionManager.getInstance().updateDalmemexId(id, number);
        DalmemexSessionManager.getInstance().login();
        await(10, () -> DalmemexSessionManager.getInstance().haveLogin());
        return this;
    }

    /** Invites the phone number through the edge API. */
    public void invite(String phoneNumber) throws Exception {
        call("POST", "/v1/invitations", token, "{\"phone_number\":\"" + phoneNumber + "\"}");
    }

    public static String newNumber() {
        return String.format("%010d", System.nanoTime() % 10000000000L);
    }

    /** Runs the main looper until the condition holds (at most the given seconds). */
    public static boolean await(int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    static Object call(String method, String path, String token, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(EDGE + path).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("X-Access-Token", token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return GSON.fromJson(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8), Object.class);
    }
}
