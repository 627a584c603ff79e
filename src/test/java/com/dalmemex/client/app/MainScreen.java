package com.dalmemex.client.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.dalmemex.AppHost;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.edge.request.PhoneAuthRequest;
import com.dalmemex.edge.request.VerificationSmsRequest;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** What the main-screen tests start from: accounts on the stub server, a device address book, polling. */
public final class MainScreen {
    static final String EDGE = "http://localhost:18080";
    private static final Gson GSON = new Gson();
    private static final List<String[]> CONTACTS = new ArrayList<>();

    private MainScreen() {
    }

    /** Another person's account, made over REST: its id, chat id, phone, token and display name. */
    public static Map<String, Object> otherUser(String name) throws Exception {
        StubServer.ensureRunning();
        String phone = newPhone("1");
        rest("POST", "/v1/verification/sms", Map.of("phone_number", phone), null);
        Map<String, Object> auth = rest("POST", "/v1/auth/phone", Map.of("phone_number", phone, "otp", code(phone), "country_code", "US"), null);
        String token = (String) auth.get("access_token");
        rest("PUT", "/v1/user", Map.of("display_name", name), token);
        Map<String, Object> user = rest("GET", "/v1/user", null, token);
        user.put("phone", phone);
        user.put("token", token);
        return user;
    }

    /** Signs the app up with a new number of the country prefix given, through the app's own requests. */
    public static String signIn(String countryPrefix) throws Exception {
        StubServer.ensureRunning();
        AppHost.bindChatService();
        String phone = newPhone(countryPrefix);
        Bundle[] result = new Bundle[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result[0] = msg.getData();
            }
        };
        new VerificationSmsRequest(handler, 1, phone).sendRequest();
        until(() -> result[0] != null);
        result[0] = null;
        new PhoneAuthRequest(handler, 2, "91".equals(countryPrefix) ? "IN" : "US", phone, code(phone), null).sendRequest();
        until(() -> result[0] != null);
        result[0] = null;
        AccountManager.getInstance().getMyProfile(handler, 3, true);
        until(() -> result[0] != null && AccountManager.getInstance().havePhoneNumber());
        return phone;
    }

    /** Signs the app out again, so the next test's app starts without an account (the account is process-wide). */
    public static void signOut() {
        AccountManager.getInstance().updateAccountInfo(new AccountInfo());
    }

    /** The device's address book holds these (name, number) pairs, readable by the app. */
    public static void addressBook(String... nameAndNumber) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        CONTACTS.clear();
        for (int i = 0; i < nameAndNumber.length; i += 2) {
            CONTACTS.add(new String[]{nameAndNumber[i + 1], nameAndNumber[i]});
        }
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] contact : CONTACTS) {
                cursor.addRow(projection.length == 2 ? contact : ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[0])
                        ? new Object[] {contact[0]} : new Object[projection.length]);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> rest(String method, String path, Object body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(EDGE + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("X-Access-Token", token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
        }
        assertTrue(method + " " + path + ": " + c.getResponseCode(), c.getResponseCode() < 300);
        try (InputStream in = c.getInputStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.startsWith("{") ? GSON.fromJson(text, Map.class) : Map.of("list", GSON.fromJson(text, List.class));
        }
    }

    private static String code(String phone) throws Exception {
        List<Map<String, Object>> sent = (List<Map<String, Object>>) rest("GET", "/_test/outbox?phone=" + phone, null, null).get("list");
        return (String) sent.get(sent.size() - 1).get("code");
    }

    private static String newPhone(String prefix) {
        return prefix + (5550000000L + new Random().nextInt(999999999));
    }

    /** Runs the main looper until the condition holds, failing after 30 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Clicks the list row that shows this text, or the view of the given id in that row. */
    public static void click(Activity activity, String text, int idInRow) {
        View row = find(activity.getWindow().getDecorView(), text);
        while (!(row.getParent() instanceof RecyclerView) && !(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        if (idInRow != 0) {
            row.findViewById(idInRow).performClick();
        } else if (row.getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            row.performClick();
        }
    }

    /** Whether the screen shows a view with this text. */
    public static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** The shown view with this text, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && !(view instanceof android.widget.EditText) && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
