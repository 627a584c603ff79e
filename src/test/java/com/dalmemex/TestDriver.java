package com.dalmemex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.edge.request.MyProfileRequest;
import com.dalmemex.edge.request.PhoneAuthRequest;
import com.dalmemex.util.GsonHelper;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** For tests: users of the stub server (others made over its REST API, the app's own signed in through the app), waiting, dialogs. */
public final class TestDriver {
    public static final String EDGE = "http://localhost:18080";
    private static final Random RANDOM = new Random();

    private TestDriver() {
    }

    /** A new user with a fresh phone number and the given name; returns /v1/auth/phone's reply plus "phone". */
    public static JsonObject newUser(String name) throws IOException {
        return newUser(name, "85" + (100000000 + RANDOM.nextInt(899999999)));
    }

    /** A new user with that phone number (country code and number, no "+") and the given name. */
    public static JsonObject newUser(String name, String phone) throws IOException {
        JsonObject auth = call("POST", "/v1/auth/phone", null,
                "{\"phone_number\":\"" + phone + "\",\"otp\":\"" + code(phone) + "\",\"country_code\":\"HK\"}");
        call("PUT", "/v1/user", auth.get("access_token").getAsString(), "{\"display_name\":\"" + name + "\"}");
        auth.addProperty("phone", phone);
        return auth;
    }

    /** Signs the app in as a new user through PhoneAuthRequest and loads its profile into the account; returns the auth reply. */
    public static JsonObject signIn(String name) throws IOException {
        JsonObject other = newUser(name);
        String phone = other.get("phone").getAsString();
        AtomicReference<Bundle> result = new AtomicReference<>();
        new PhoneAuthRequest(result::set, "HK", phone, code(phone), null).sendRequest();
        await(() -> result.get() != null, 20);
        AtomicReference<Bundle> profile = new AtomicReference<>();
        new MyProfileRequest(null, 0, true) {
            @Override
            protected void sendResult(Bundle bundle) {
                super.sendResult(bundle);
                profile.set(bundle);
            }
        }.sendRequest();
        await(() -> profile.get() != null, 20);
        JsonObject auth = GsonHelper.fromJson(result.get().getString("body"), JsonObject.class);
        auth.addProperty("phone", phone);
        return auth;
    }

    /** Forgets the signed-in account, which the process keeps beyond one test. */
    public static void signOut() {
        AccountManager.getInstance().updateAccountInfo(new AccountInfo());
    }

    /** The current user's access token. */
    public static String token() {
        return AccountManager.getInstance().getAccountInfo().getUserToken().getAccessToken();
    }

    /** Runs the main looper until the condition holds, at most the given seconds. */
    public static void await(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + seconds + " s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Clicks the item of the list in the dialog shown last. */
    public static void dialogItem(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The platform alert dialog shown last, if it is still showing. */
    public static android.app.AlertDialog shown() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof android.app.AlertDialog && d.isShowing() ? (android.app.AlertDialog) d : null;
    }

    /** The message text of a dialog. */
    public static String message(android.app.Dialog d) {
        return ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    public static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first row of a RecyclerView under root that shows the text, or null. */
    public static View row(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View row : found) {
            while (row != null && !(row.getParent() instanceof RecyclerView)) {
                row = row.getParent() instanceof View ? (View) row.getParent() : null;
            }
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    /** Filled with the start and count of the adapter's latest announced insertion. */
    public static int[] insertions(RecyclerView.Adapter<?> adapter) {
        int[] inserted = new int[2];
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
                inserted[1] = itemCount;
            }
        });
        return inserted;
    }

    private static String code(String phone) throws IOException {
        call("POST", "/v1/verification/sms", null, "{\"phone_number\":\"" + phone + "\"}");
        String outbox = request("GET", "/_test/outbox?phone=" + phone, null, null);
        com.google.gson.JsonArray sent = GsonHelper.fromJson(outbox, com.google.gson.JsonArray.class);
        return sent.get(sent.size() - 1).getAsJsonObject().get("code").getAsString();
    }

    /** A JSON call to the stub server as the user with that token (or none). */
    public static JsonObject call(String method, String path, String token, String body) throws IOException {
        return GsonHelper.fromJson(request(method, path, token, body), JsonObject.class);
    }

    public static String request(String method, String path, String token, String body) throws IOException {
        return send(method, path, token, body == null ? null : body.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /** Sends one file as the multipart part "file" (as the app's image uploads do); returns the JSON reply. */
    public static JsonObject upload(String method, String path, String token, byte[] data) throws IOException {
        String head = "--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f.png\"\r\nContent-Type: image/png\r\n\r\n";
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.write(head.getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
        return GsonHelper.fromJson(send(method, path, token, body.toByteArray(), "multipart/form-data; boundary=b0"), JsonObject.class);
    }

    private static String send(String method, String path, String token, byte[] body, String type) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(EDGE + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("X-Access-Token", token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) {
                throw new IOException(method + " " + path + ": " + status + " " + reply);
            }
            return reply;
        }
    }
}
