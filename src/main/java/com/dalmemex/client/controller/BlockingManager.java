/*
 * Blocks and unblocks users and fetches the block list by sending BlockingRequest calls whose
 * replies come back as handler messages, then mirrors the outcome into the relationship content
 * provider and notifies the registered callbacks. A successful block writes or updates a row for
 * the jid, an unblock deletes it, and a fetched list is synced so the local rows match it. Offline
 * list queries and all errors are posted to the handler, so callbacks always arrive on a later
 * handler turn. release() empties and nulls the callback list; handler paths check it for null
 * before touching callbacks or the database.
 */
package com.dalmemex.client.controller;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.edge.request.BlockingRequest;
import com.dalmemex.edge.response.BlockingListData;
import com.dalmemex.edge.response.BlockingListResponse;
import com.dalmemex.provider.ProfilesContract;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.Network;
import com.dalmemex.util.statics.StaticTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BlockingManager implements MyHandler.Callback {

    /**
     * Bundle keys for results: JID holds the single jid for block and unblock, JIDS the string
     * array for the block list.
     */
    public static final String JIDS = "jids";
    public static final String JID = "jid";

    /**
     * Passed as the cause argument of onBlockError.
     */
    public static final int NO_NETWORK_ERROR = 401;
    public static final int SERVER_ERROR = 400;
    public static final int INVALID_PARAM = 402;

    private Context context;
    /**
     * Becomes null after release, which the posted runnables and handleMessage use as the signal
     * to do nothing.
     */
    private List<Callback> callbacks = new ArrayList<>();
    private MyHandler handler = new MyHandler(this);
    private final String tag = getClass().getSimpleName();
    private final Uri relationshipUri = ProfilesContract.Relationship.CONTENT_URI;
    private final String[] projection = {"jid"};

    public BlockingManager(Context context) {
        this.context = context;
    }

    public void addCallback(Callback callback) {
        // Null and already registered callbacks are ignored, so each callback is notified once per
        // event.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        if (callback != null && callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
    }

    /**
     * Callbacks must not expect results after this; queued work that checks callbacks finds null
     * and stops.
     */
    public void release() {
        if (callbacks != null) {
            callbacks.clear();
            callbacks = null;
        }

        handler = null;
        context = null;
    }

    /**
     * Used both as the request's reply message code and as the what value passed to callbacks.
     */
    public static final int MSG_BLOCK_USER = 1;
    public static final int MSG_UNBLOCK_USER = 2;
    public static final int MSG_GET_BLOCKING_LIST = 3;

    public void blockUser(String jid, BlockingRequest.Source source) {
        Log.d(tag, "blockUser() " + jid);

        // An empty or null jid never reaches the network; the error is still delivered
        // asynchronously through reportError.
        if (TextUtils.isEmpty(jid)) {
            reportError(MSG_BLOCK_USER, INVALID_PARAM);
        } else {
            // The reply returns to handleMessage as MSG_BLOCK_USER, with the Params in msg.obj;
            // the source ends up in the tracked event.
            new BlockingRequest(handler, MSG_BLOCK_USER,
                    new BlockingRequest.Params(
                            0,
                            jid),
                    source)
                    .sendRequest();
        }
    }

    public void unblockUser(String jid) {
        Log.d(tag, "unblockUser() " + jid);

        if (TextUtils.isEmpty(jid)) {
            reportError(MSG_UNBLOCK_USER, INVALID_PARAM);
        } else {
            new BlockingRequest(handler, MSG_UNBLOCK_USER,
                    new BlockingRequest.Params(
                            1,
                            jid),
                    null)
                    .sendRequest();
        }
    }

    public void queryBlockList() {
        Log.d(tag, "queryBlockList()");

        // Offline, the list comes from the local rows instead, so callers get the last synced
        // state rather than an error.
        if (Network.isConnected(context)) {
            new BlockingRequest(handler, MSG_GET_BLOCKING_LIST,
                    new BlockingRequest.Params(
                            2,
                            null),
                    null).sendRequest();
        } else {
            // Posted so the offline result reaches callbacks later, like a network reply.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callbacks != null) {
                        String[] jids = queryDbRecords();

                        Log.d(tag, "onBlockListResult() count=" + jids.length);

                        Bundle data = new Bundle();
                        data.putStringArray(JIDS, jids);

                        for (Callback callback : callbacks) {
                            callback.onBlockResult(MSG_GET_BLOCKING_LIST, data);
                        }
                    }
                }
            });
        }
    }

    public boolean isUserBlocked(String jid) {
        // Reads only the local rows, so the answer reflects the last successful block, unblock or
        // list sync.
        return isRecordExists(jid);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_BLOCK_USER:
            case MSG_UNBLOCK_USER:

                Bundle data = msg.getData();

                // A null reply bundle is treated as a network failure, while a bundle whose
                // "is_scs" flag is false is reported as a server error.
                if (data != null) {
                    if (data.getBoolean("is_scs")) {

                        if (msg.what == MSG_BLOCK_USER) {
                            BlockingRequest.Params param = (BlockingRequest.Params) msg.obj;
                            // These lookups use the jid from the reply bundle, while the tracked
                            // jid comes from the request Params.
                            boolean isFriend = ProfilesUtils.isMayKnowUserByJID(MainApplication.getInstance(), data.getString(JID));
                            boolean isBroadCast = ProfilesUtils.isBroadCastUserByJID(MainApplication.getInstance(), data.getString(JID));
                            StaticTracker.trackBlockUserEvent(context, data.getString("source"), param.jid, isFriend, isBroadCast);
                        }

                        if (callbacks != null) {
                            // The jid reported to callbacks is the one from the request Params
                            // carried in msg.obj.
                            String jid = ((BlockingRequest.Params) msg.obj).jid;
                            Bundle results = new Bundle();
                            results.putString(JID, jid);

                            if (msg.what == MSG_BLOCK_USER) {
                                // The database is updated before callbacks run, so a callback that
                                // calls isUserBlocked sees the new state.
                                replaceDbRecord(jid);

                                for (Callback callback : callbacks) {
                                    callback.onBlockResult(MSG_BLOCK_USER, results);
                                }
                            } else {
                                deleteDbRecord(jid);

                                for (Callback callback : callbacks) {
                                    callback.onBlockResult(MSG_UNBLOCK_USER, results);
                                }
                            }
                        }
                    } else {
                        reportError(msg.what, SERVER_ERROR);
                    }
                } else {
                    reportError(msg.what, NO_NETWORK_ERROR);
                }

                break;

            case MSG_GET_BLOCKING_LIST:

                data = msg.getData();

                if (data.getBoolean("is_scs")) {
                    // The body is parsed as JSON; a null parse result or a null data list is
                    // reported as a server error.
                    BlockingListResponse response = GsonHelper.fromJson(data.getString("body"), BlockingListResponse.class);

                    if (response != null) {
                        List<BlockingListData> list = response.getData();

                        if (list != null) {
                            // The array keeps the server's order, one user id per entry.
                            String[] jids = new String[list.size()];

                            int index = 0;

                            for (BlockingListData listData : list) {
                                jids[index] = listData.getUserId();
                                index++;
                            }

                            Log.d(tag, "onBlockListResult() count=" + jids.length);

                            // After release there is nothing to update or notify.
                            if (callbacks == null) {
                                break;
                            }

                            // Local rows are brought in line before callbacks are told, so lookups
                            // made during the callbacks match the list.
                            syncDbRecords(jids);

                            Bundle results = new Bundle();
                            results.putStringArray(JIDS, jids);

                            for (Callback callback : callbacks) {
                                callback.onBlockResult(MSG_GET_BLOCKING_LIST, results);
                            }

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                            // The synced preference is written only the first time a list is
                            // received successfully.
                            boolean synced = preferences.getBoolean("com.dalmemex.blocklist.synced", false);
                            if (!synced) {
                                preferences.edit().putBoolean("com.dalmemex.blocklist.synced", true).apply();
                            }
                        } else {
                            reportError(msg.what, SERVER_ERROR);
                        }
                    } else {
                        reportError(msg.what, SERVER_ERROR);
                    }
                } else {
                    reportError(msg.what, SERVER_ERROR);
                }
                break;
        }
    }

    public BlockingRequest.Source getBlockListSource(String from) {
        BlockingRequest.Source source;
        // Maps a caller's screen name to a request source; any name not listed here falls back to
        // direct_message, the same as the first group.
        switch (from) {
            case "friends_list":
            case "chat_list":
            case "group_info_member_list":
                source = BlockingRequest.Source.direct_message;
                break;
            case "global_search":
                source = BlockingRequest.Source.search_name;
                break;
            case "explore_local":
                source = BlockingRequest.Source.explore;
                break;
            case "recommended_list":
                source = BlockingRequest.Source.recommended;
                break;
            default:
                source = BlockingRequest.Source.direct_message;
                break;
        }
        return source;
    }

    private void reportError(final int message, final int cause) {
        // Posted so errors reach callbacks on a later handler turn, and skipped if release ran in
        // the meantime.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callbacks != null) {
                    Log.d(tag, "error() message=" + message + " cause=" + cause);

                    for (Callback callback : callbacks) {
                        callback.onBlockError(message, cause);
                    }
                }
            }
        });
    }

    private boolean isRecordExists(String jid) {
        Cursor cursor = context.getContentResolver().query(
                relationshipUri,
                projection,
                "jid=?",
                new String[]{jid},
                null);

        // A null cursor leaves count at 0, so the jid counts as not blocked.
        int count = 0;

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count > 0;
    }

    private boolean replaceDbRecord(String jid) {
        Log.d(tag, "replaceDbRecord() jid=" + jid);

        boolean result = true;

        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("type", 101);
        values.put("status", 0);

        // An existing row is updated in place rather than duplicated; otherwise a new row is
        // inserted with the same values.
        if (isRecordExists(jid)) {
            int rows = context.getContentResolver().update(
                    relationshipUri, values,
                    "jid=?",
                    new String[]{jid});

            Log.d(tag, "Updated: " + rows);

            // Zero updated rows or a null insert Uri make the result false.
            if (rows <= 0) {
                result = false;
            }
        } else {
            Uri record = context.getContentResolver().insert(relationshipUri, values);

            Log.d(tag, "Added: " + record);

            if (record == null) {
                result = false;
            }
        }

        return result;
    }

    private boolean deleteDbRecord(String jid) {
        Log.d(tag, "deleteDbRecord() jid=" + jid);

        boolean result = true;

        int rows = context.getContentResolver().delete(
                relationshipUri,
                "jid=?",
                new String[]{jid});

        Log.d(tag, "Deleted: " + rows);

        // Deleting a jid that has no row affects zero rows and returns false.
        if (rows <= 0) {
            result = false;
        }

        return result;
    }

    private void syncDbRecords(String[] jids) {
        Log.d(tag, "syncDbRecords()");

        // Example: local {a, b} and server {b, c} give intersection {b}; a is deleted and c is
        // added, while b stays. Duplicates in the server list collapse in the set.
        Set<String> dbSet = new HashSet<>(Arrays.asList(queryDbRecords()));
        Set<String> listSet = new HashSet<>(Arrays.asList(jids));

        Set<String> intersection = new HashSet<>(dbSet);
        intersection.retainAll(listSet);

        dbSet.removeAll(intersection);
        listSet.removeAll(intersection);

        Log.d(tag, "Records in common: " + intersection.size() +
                "\nRecords to delete: " + dbSet.size() +
                "\nRecords to add: " + listSet.size());

        // Deletions run before additions; each addition goes through replaceDbRecord, so it still
        // updates if a row appears in between.
        String[] updatedRecords = dbSet.toArray(new String[dbSet.size()]);

        for (String jidFromDb : updatedRecords) {
            deleteDbRecord(jidFromDb);
        }

        updatedRecords = listSet.toArray(new String[listSet.size()]);

        for (String jidFromList : updatedRecords) {
            replaceDbRecord(jidFromList);
        }
    }

    private String[] queryDbRecords() {
        Log.d(tag, "queryDbRecords()");

        String[] jids = new String[0];

        Cursor cursor = context.getContentResolver().query(
                relationshipUri, projection,
                null, null, null);

        if (cursor != null) {
            // Sized from the row count; an empty cursor fails moveToFirst and leaves a zero-length
            // array, as does a null cursor.
            jids = new String[cursor.getCount()];

            if (cursor.moveToFirst()) {
                int index = 0;

                while (!cursor.isAfterLast()) {
                    // The column index is looked up by name and throws if the projection lacks
                    // "jid".
                    String jid = cursor.getString(cursor.getColumnIndexOrThrow("jid"));
                    jids[index] = jid;
                    cursor.moveToNext();
                    index++;
                }
            }

            cursor.close();
        }

        return jids;
    }

    /**
     * what is one of MSG_BLOCK_USER, MSG_UNBLOCK_USER or MSG_GET_BLOCKING_LIST; cause is one of
     * the three error codes.
     */
    public interface Callback {
        void onBlockResult(int what, Bundle result);

        void onBlockError(int what, int cause);
    }
}
