package com.dalmemex.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dalmemex.provider.util.JidsUtils;
import com.dalmemex.provider.util.ProfileMediaUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.JsonHelper;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryProfileRequestNew extends AsyncRequest {
    private static final String TAG = "QueryProfileRequest";
    /**
     * Lookup endpoint; the request body is a JSON object whose "uids" array holds one {"uid",
     * "ref"} entry per queried id.
     */
    static final String URL = ChatServer.HTTP_PORT_PLUGIN_URL + "cz_plugin/lookup";

    /**
     * Keys of uuids are sent as "uid" and values as "ref". A null or empty map skips the network
     * and goes straight to onResult with a canned 200 body.
     */
    public static void start(Receiver target, int requestCode, HashMap<String, String> uuids) {
        Bundle data = new Bundle();
        if (uuids != null && uuids.size() != 0) {
            startInternal(target, requestCode, data, uuids);
        } else {
            Log.d(TAG, "calling QueryJidRequest with no number");
            onResult(target, requestCode, 200, "[{\"SR\":\"200\"}]", data);
        }
    }

    /**
     * An empty uuid short-circuits to onResult with a canned 200 body. Otherwise the one-element
     * list is built and nothing further happens here.
     */
    public static void start(Payload payload, int requestCode, String uuid) {
        Payload.init(payload, requestCode);
        Bundle data = new Bundle();
        data.putString("uuid", uuid);
        if (TextUtils.isEmpty(uuid)) {
            Log.d(TAG, "calling QueryJidRequest with no number");
            onResult(payload, requestCode, 200, "[{\"SR\":\"200\"}]", data);
            return;
        }
        ArrayList<String> uuids = new ArrayList<>();
        uuids.add(uuid);
    }

    /**
     * Only a null or empty list is answered, through onResult with a canned 200 body.
     */
    public static void start(Payload payload, int requestCode, List<String> uuids) {
        Payload.init(payload, requestCode);
        Bundle bundle = new Bundle();
        if (uuids == null || uuids.size() == 0) {
            Log.d(TAG, "calling QueryJidRequest with no number");
            onResult(payload, requestCode, 200, "[{\"SR\":\"200\"}]", bundle);
        }
    }

    /**
     * Runs the POST on a new thread, so the result always arrives off the caller's thread through
     * onResult.
     */
    private static void startInternal(final Object target, final int requestCode, final Bundle bundle, final HashMap<String, String> uuids) {
        new Thread(new Runnable() {
            public void run() {
                Log.d(QueryProfileRequestNew.TAG, "run(", requestCode, ",# of uuids=", uuids.size(), ") ", QueryProfileRequestNew.URL);
                JSONObject json = new JSONObject();
                JSONArray uids = new JSONArray();
                try {
                    // HashMap iteration order is unspecified, so entry order in "uids" is not the
                    // caller's order.
                    for (String key : uuids.keySet()) {
                        JSONObject entry = new JSONObject();
                        entry.put("uid", key);
                        entry.put("ref", uuids.get(key));
                        uids.put(entry);
                    }
                    json.put("uids", uids);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String body = json.toString();
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) AsyncRequest.setPostRequestConfig(AsyncRequest.getHttpUrlConnection(new URL(QueryProfileRequestNew.URL), "POST"));
                    AsyncRequest.writePostData(conn, body);
                    int code = conn.getResponseCode();
                    // Stays empty for codes from 201 to 399. Only 200 reads the body and 400 or
                    // above reads the error stream.
                    String response = "";
                    if (code == 200) {
                        response = AsyncRequest.getResponseString(conn);
                    } else if (code >= 400) {
                        response = AsyncRequest.getErrorString(conn);
                    }
                    conn.disconnect();
                    QueryProfileRequestNew.onResult(target, requestCode, code, response, bundle);
                } catch (IOException e2) {
                    e2.printStackTrace();
                    if (conn != null) {
                        conn.disconnect();
                    }
                    QueryProfileRequestNew.onResult(target, requestCode, 400, null, bundle);
                }
            }
        }).start();
    }

    /**
     * A 200 counts as success only if the body parses as a JSON object with "resp" equal to 200;
     * otherwise it becomes 404. Other codes pass through unchanged. "success" in data is true only
     * when the final code is 200.
     */
    static void onResult(Object target, int requestCode, int result_code, String response, Bundle data) {
        boolean success = false;
        Log.i(TAG, "onResult(", requestCode, ",", result_code);
        Log.d(TAG, response, ")");
        if (200 == result_code) {
            boolean isOk = false;
            if (TextUtils.isEmpty(response)) {
                isOk = false;
            } else {
                try {
                    JSONObject json = new JSONObject(response);
                    if (200 == JsonHelper.getIntFromJson(json, "resp")) {
                        // Set before the entries are read, so an exception while reading them
                        // still leaves the code at 200, just without "items".
                        isOk = true;
                        JSONArray uids = JsonHelper.getJSONArrayFromJson(json, "uids");
                        if (uids != null) {
                            int length = uids.length();
                            // "items" is added only when the reply has a "uids" array. Each entry
                            // maps "uid", "ref", "name", "status", "icon", "thumbnail", "voice"
                            // and "country".
                            ArrayList<Item> items = new ArrayList(length);
                            for (int i = 0; i < length; i++) {
                                JSONObject entry = (JSONObject) uids.get(i);
                                Item item = new Item();
                                item.uuid = JsonHelper.getStringFromJson(entry, "uid");
                                item.displayNumber = JsonHelper.getStringFromJson(entry, "ref");
                                item.profileName = JsonHelper.getStringFromJson(entry, "NAME".toLowerCase());
                                item.profileStatus = JsonHelper.getStringFromJson(entry, "status");
                                item.profileIconUrl = JsonHelper.getStringFromJson(entry, "icon");
                                item.profileIconTnUrl = JsonHelper.getStringFromJson(entry, "thumbnail");
                                item.voiceUrl = JsonHelper.getStringFromJson(entry, "voice");
                                item.country = JsonHelper.getStringFromJson(entry, "country");
                                items.add(item);
                            }
                            data.putParcelableArrayList("items", items);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!(isOk)) {
                result_code = 404;
            }
        }
        if (200 == result_code) {
            success = true;
        }
        data.putBoolean("success", success);
        data.putInt("result_code", result_code);
        data.putString("response", response);
        sendResult(TAG, target, requestCode, result_code, data);
    }

    /**
     * Same update as saveToDBForPhoneContact, but done on a new thread and without recording the
     * phone-book reference.
     */
    public static void saveToDatabase(final Context context, final Item item) {
        if (item != null) {
            new Thread(new Runnable() {
                public void run() {
                    long contactId = ProfilesUtils.getIdOrCreate(context, item.uuid);
                    // A thumbnail counts as present only when non-empty and not the literal "[]".
                    boolean hasThumbnail = !TextUtils.isEmpty(item.profileIconTnUrl) ? !item.profileIconTnUrl.equals("[]") : false;
                    List<String> updated = ProfilesUtils.updateProfile(context, contactId, item.profileName, item.profileIconTnUrl, item.profileIconUrl, item.country, item.voiceUrl);
                    // The picture changed to none, so an empty thumbnail is stored in place of the
                    // cached one.
                    if (!(hasThumbnail) && updated.contains("pic_url")) {
                        ProfileMediaUtils.saveThumbnail(context, item.uuid, new byte[0]);
                    }
                    Log.d(QueryProfileRequestNew.TAG, "update =", updated.size() > 0);
                    JidsUtils.setJid(context, item.uuid, item.jid);
                }
            }).start();
        }
    }

    /**
     * Runs on the caller's thread and also records displayNumber as the phone-book reference for
     * the uuid.
     */
    public static void saveToDBForPhoneContact(Context context, Item item) {
        if (item != null) {
            long contactId = ProfilesUtils.getIdOrCreate(context, item.uuid);
            ProfilesUtils.updateHavePhoneBookProfiles(context, item.uuid, item.displayNumber);
            boolean hasThumbnail = !TextUtils.isEmpty(item.profileIconTnUrl) ? !item.profileIconTnUrl.equals("[]") : false;
            List<String> updated = ProfilesUtils.updateProfile(context, contactId, item.profileName, item.profileIconTnUrl, item.profileIconUrl, item.country, item.voiceUrl);
            if (!(hasThumbnail) && updated.contains("pic_url")) {
                ProfileMediaUtils.saveThumbnail(context, item.uuid, new byte[0]);
            }
            Log.d(TAG, "update =", updated.size() > 0);
            JidsUtils.setJid(context, item.uuid, item.jid);
        }
    }

    /**
     * Parcel fields are read in exactly the order they are written; both methods must change
     * together.
     */
    public static class Item implements Parcelable {
        public static final Creator<Item> CREATOR = new Creator<Item>() {
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
        private static final String EMPTY = "";
        public String country;
        public String displayNumber;
        public String jid;
        public String profileIconTnUrl;
        public String profileIconUrl;
        public String profileName;
        public String profileStatus;
        public String uuid;
        public String voiceUrl;

        public Item() {
        }

        public Item(Parcel in) {
            readFromParcel(in);
        }

        public int describeContents() {
            return 0;
        }

        public void readFromParcel(Parcel in) {
            Log.d("Parcel", QueryProfileRequestNew.TAG, ".readFromParcel()");
            this.uuid = in.readString();
            this.jid = in.readString();
            this.profileName = in.readString();
            this.profileStatus = in.readString();
            this.profileIconUrl = in.readString();
            this.profileIconTnUrl = in.readString();
            this.country = in.readString();
            this.voiceUrl = in.readString();
            this.displayNumber = in.readString();
        }

        /**
         * Null fields are written as "", so after a parcel round trip they read back as "" rather
         * than null.
         */
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(getStringOrEmpty(this.uuid));
            out.writeString(getStringOrEmpty(this.jid));
            out.writeString(getStringOrEmpty(this.profileName));
            out.writeString(getStringOrEmpty(this.profileStatus));
            out.writeString(getStringOrEmpty(this.profileIconUrl));
            out.writeString(getStringOrEmpty(this.profileIconTnUrl));
            out.writeString(getStringOrEmpty(this.country));
            out.writeString(getStringOrEmpty(this.voiceUrl));
            out.writeString(getStringOrEmpty(this.displayNumber));
        }


        private String getStringOrEmpty(String str) {
            return str == null ? "" : str;
        }
    }
}
