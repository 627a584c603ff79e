/*
 * Looks up profile data for one or more uuids: jid, name, status, icon URLs, country and voice
 * intro. It POSTs them to a plugin endpoint on a worker thread, parses the reply into Parcelable
 * Item objects, and offers two ways to store an Item. The three start overloads build a Bundle and
 * send empty input straight to onResult with a canned [{"SR":"200"}] reply. Otherwise they hand
 * the list to startInternal, which builds the JSON body, sends it and forwards the status and body
 * to onResult. onResult fills "items", "success", "result_code" and "response" and delivers them
 * through sendResult.
 */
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
import com.dalmemex.util.Helper;
import com.dalmemex.util.Log;
import com.dalmemex.util.XMPPHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryProfileRequest extends AsyncRequest {
    private static final String TAG = "QueryProfileRequest";

    static final String URL =  ChatServer.HTTP_PORT_PLUGIN_URL + "cz_plugin/jidlookup";

    /**
     * Unlike the Payload overloads, this one does not call Payload.init before starting.
     */
    public static void start(Receiver receiver, int requestCode, List<String> uuids) {

        Bundle data = new Bundle();

        if (uuids == null || uuids.size() == 0) {
            Log.d(TAG, "calling QueryJidRequest with no number");
            // The canned reply is handled on the caller's thread; onResult matches it exactly, so
            // an empty list reports success with an empty "items" list.
            onResult(receiver, requestCode, HttpURLConnection.HTTP_OK, "[{\"SR\":\"200\"}]", data);
            return;
        }

        startInternal(receiver, requestCode, data, uuids);
    }

    public static void start(Payload payload, int requestCode, String uuid) {
        Payload.init(payload, requestCode);

        Bundle data = new Bundle();
        // The single-uuid overload stores the uuid in the Bundle so the caller can relate the
        // reply to its request.
        data.putString("uuid", uuid);

        if (TextUtils.isEmpty(uuid)) {
            Log.d(TAG, "calling QueryJidRequest with no number");
            onResult(payload, requestCode, HttpURLConnection.HTTP_OK, "[{\"SR\":\"200\"}]", data);
        } else {
            // One uuid is wrapped in a list so the same body builder handles it.
            List<String> uuids = new ArrayList<String>();
            uuids.add(uuid);

            startInternal(payload, requestCode, data, uuids);
        }
    }

    public static void start(Payload payload, int requestCode, List<String> uuids) {
        Payload.init(payload, requestCode);

        Bundle data = new Bundle();

        if (uuids == null || uuids.size() == 0) {
            Log.d(TAG, "calling QueryJidRequest with no number");
            onResult(payload, requestCode, HttpURLConnection.HTTP_OK, "[{\"SR\":\"200\"}]", data);
            return;
        }

        startInternal(payload, requestCode, data, uuids);
    }

    private static void startInternal(final Object target, final int requestCode, final Bundle data,
                                      final List<String> uuids) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // uuids is non-null here because every start overload returns early on null or
                // empty lists.
                Log.d(TAG, "run(", requestCode, ",# of uuids=", uuids.size(), ") ", URL);

                StringBuilder param = new StringBuilder();
                param.append("[{");
                boolean firstUUID = true;
                for (String myuuid : uuids) {
                    // Each uuid is normalised by Helper.getValidUuid unless it starts with "fb" or
                    // "*", in which case it is kept as given.
                    String uuid = Helper.getValidUuid(myuuid);
                    if (myuuid.startsWith("fb") || myuuid.startsWith("*")) {
                        uuid = myuuid; // ids with these prefixes are sent unchanged
                    }

                    // A uuid that normalises to empty is logged and left out of the body.
                    if (TextUtils.isEmpty(uuid)) {
                        Log.w(TAG, "malformat number: ", myuuid);
                        continue;
                    }
                    // All uuids go into one object as repeated MSISDN keys; ["a","b"] gives
                    // [{"MSISDN":"a","MSISDN":"b"}]. If every uuid is rejected, the body is [{}].
                    param.append(firstUUID ? "\"MSISDN\":\"" : ",\"MSISDN\":\"").append(uuid).append("\"");

                    firstUUID = false;
                }
                param.append("}]");

                String response = "";
                HttpURLConnection conn = null;
                try {
                    // create connection

                    conn = (HttpURLConnection)
                            setPostRequestConfig((HttpURLConnection) getHttpUrlConnection(new URL(URL), "POST"));
                    writePostData(conn, param.toString());
                    // wait for respond
                    int resultCode = conn.getResponseCode();
                    // Only a 200 reads the body; any other status leaves response as the empty
                    // string.
                    if (resultCode == HttpURLConnection.HTTP_OK) {
                        response = getResponseString(conn);
                    }
                    conn.disconnect();

                    onResult(target, requestCode, resultCode, response, data);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // An IOException is reported as status 400 with a null response.
                    onResult(target, requestCode, 400, null, data);
                }
            }
        }).start();
    }

    static void onResult(Object target, int requestCode, int resultCode, String response, Bundle data) {
        Log.i(TAG, "onResult(", requestCode, ",", resultCode);
        Log.d(TAG, response, ")");

        if (HttpURLConnection.HTTP_OK == resultCode) {
            boolean success = false;
            if (!TextUtils.isEmpty(response)) {
                // The canned empty-input reply is matched ignoring case and counts as success even
                // though it holds no MSISDN entry.
                if ("[{\"SR\":\"200\"}]".equalsIgnoreCase(response)) {
                    success = true;
                }
                try {
                    JSONArray jArray = new JSONArray(response);
                    int len = jArray.length();
                    ArrayList<Item> items = new ArrayList<Item>(len);
                    for (int i = 0; i < len; i++) {
                        JSONObject jObject = jArray.getJSONObject(i);

                        if (jObject.has("MSISDN")) {
                            // success is set as soon as an entry has an MSISDN key, even when that
                            // entry is then skipped for an empty value.
                            success = true;

                            Item item = new Item();

                            item.uuid = jObject.getString("MSISDN");
                            if (TextUtils.isEmpty(item.uuid)) {
                                continue;
                            }

                            if (jObject.has("JID")) {
                                item.jid = jObject.getString("JID");
                            }
                            if (jObject.has("NAME")) {
                                item.profileName = jObject.getString("NAME");
                            }
                            if (jObject.has("STATUS")) {
                                item.profileStatus = jObject.getString("STATUS");
                            }
                            if (jObject.has("ICON")) {
                                item.profileIconUrl = jObject.getString("ICON");
                            }
                            if (jObject.has("THUMBNAIL")) {
                                item.profileIconTnUrl = jObject.getString("THUMBNAIL");
                            }
                            if (jObject.has("COUNTRY")) {
                                item.country = jObject.getString("COUNTRY");
                            }

                            if (jObject.has("V_INTRO")) {
                                item.voiceUrl = jObject.getString("V_INTRO");
                            }

                            // A valid JID is replaced by what XMPPHelper.getUuidFromJid returns;
                            // an invalid or absent one becomes null.
                            if (XMPPHelper.validJid(item.jid)) {
                                item.jid = XMPPHelper.getUuidFromJid(item.jid);
                            }else{
                                item.jid = null;
                            }

                            // The name is decoded once, while both icon URLs pass through
                            // Helper.decodeURL twice.
                            item.profileName = Helper.decodeURL(item.profileName);
                            item.profileIconUrl = Helper.decodeURL(Helper.decodeURL(item.profileIconUrl));
                            item.profileIconTnUrl = Helper.decodeURL(Helper.decodeURL(item.profileIconTnUrl));

                            items.add(item);
                        }
                    }
                    // "items" is stored only when parsing finishes. After a parse error the Bundle
                    // has no "items", and success keeps whatever value it had reached before the
                    // exception.
                    data.putParcelableArrayList("items", items);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!success) {
                // A 200 with no MSISDN entry that is not the canned reply becomes 404.
                resultCode = HttpURLConnection.HTTP_NOT_FOUND;
            }
        }

        // success is taken from the final code, after any change to 404.
        data.putBoolean("success", HttpURLConnection.HTTP_OK == resultCode);
        data.putInt("result_code", resultCode);
        data.putString("response", response);

        sendResult(TAG, target, requestCode, resultCode, data);
    }

    public static void saveToDatabase(final Context context, final Item item) {
        if (item == null) {
            return;
        }

        // The write runs on a new thread so the caller returns at once; the Context is held until
        // the thread finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getIdOrCreate yields the profile row id and creates a row for the uuid when
                // there is none.
                long id = ProfilesUtils.getIdOrCreate(context, item.uuid);

                // updateProfile returns the names of the columns it changed, which drive the
                // thumbnail step below.
                List<String> updateColumns = ProfilesUtils.updateProfile(context, id,
                        item.profileName, item.profileIconTnUrl, item.profileIconUrl, item.country, item.voiceUrl);

                // An empty or "[]" thumbnail URL means there is no photo. An empty thumbnail is
                // saved only when "pic_url" was among the changed columns.
                boolean removePhotosDone = TextUtils.isEmpty(item.profileIconTnUrl) ||
                        item.profileIconTnUrl.equals("[]");
                if (removePhotosDone && updateColumns.contains("pic_url")) {
                    ProfileMediaUtils.saveThumbnail(context, item.uuid, new byte[] {});
                }

                // The changed-column count is only logged; it does not affect what is written.
                boolean update = updateColumns.size() > 0;
                Log.d(TAG, "update =", update);

                // The jid may be null when onResult found it invalid.
                JidsUtils.setJid(context, item.uuid, item.jid);
            }
        }).start();
    }
    /*Saves the profile to the Database*/
    public static void saveToDBForPhoneContact(final Context context, final Item item) {
        if (item == null) {
            return;
        }
        long id = ProfilesUtils.getIdOrCreate(context, item.uuid);
        ProfilesUtils.markHaveContactRecord(context,item.uuid,true);//Mark that the profile has a contact record

        List<String> updateColumns = ProfilesUtils.updateProfile(context, id,
                item.profileName, item.profileIconTnUrl, item.profileIconUrl, item.country, item.voiceUrl);

        boolean removePhotosDone = TextUtils.isEmpty(item.profileIconTnUrl) ||
                item.profileIconTnUrl.equals("[]");
        if(removePhotosDone && updateColumns.contains("pic_url")){
            ProfileMediaUtils.saveThumbnail(context, item.uuid, new byte[] {});
        }
        boolean update = updateColumns.size() > 0;
        Log.d(TAG, "update =", update);
        JidsUtils.setJid(context, item.uuid, item.jid);
    }
    /**
     * Holds one parsed profile. Every field is public and may be null until the Item passes
     * through a Parcel.
     */
    public static class Item implements Parcelable {
        private static final String EMPTY = "";

        public String uuid;

        public String jid;
        public String profileName;
        public String profileStatus;
        public String profileIconUrl;
        public String profileIconTnUrl;
        public String country;
        public String voiceUrl;

        public Item() {
        }

        public Item(Parcel in) {
            readFromParcel(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Fields must be read in exactly the order writeToParcel writes them, or values land in
         * the wrong fields.
         */
        public void readFromParcel(Parcel in) {
            Log.d("Parcel", TAG, ".readFromParcel()");
            uuid = in.readString();
            jid = in.readString();
            profileName = in.readString();
            profileStatus = in.readString();
            profileIconUrl = in.readString();
            profileIconTnUrl = in.readString();
            country = in.readString();
            voiceUrl = in.readString();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Null fields are written as "", so after a parcel round trip a null comes back as an
            // empty string and only isEmpty checks still treat it as missing.
            parcel.writeString(getStringOrEmpty(uuid));
            parcel.writeString(getStringOrEmpty(jid));
            parcel.writeString(getStringOrEmpty(profileName));
            parcel.writeString(getStringOrEmpty(profileStatus));
            parcel.writeString(getStringOrEmpty(profileIconUrl));
            parcel.writeString(getStringOrEmpty(profileIconTnUrl));
            parcel.writeString(getStringOrEmpty(country));
            parcel.writeString(getStringOrEmpty(voiceUrl));
        }

        private String getStringOrEmpty(String s) {
            return s == null ? EMPTY : s;
        }

        /**
         * The Parcelable contract needs this to rebuild Items, such as those in the "items" list,
         * when a Bundle is read back.
         */
        public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel source) {
                return new Item(source);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }
}
