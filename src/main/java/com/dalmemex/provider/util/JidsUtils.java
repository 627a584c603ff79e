/*
 * Caches the mapping from a uuid to its JID, read from the jids table of the profiles content
 * provider. A lookup whose uuid is not cached reloads from the provider. getJid reloads only that
 * uuid, while hasJidUuid and getJidWithDomain reload the whole table. Each reload replaces the
 * whole cache, so after a single-uuid reload only that uuid's row remains until the next full
 * reload. setJid upserts through the provider and then patches the cache.
 */
package com.dalmemex.provider.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.dalmemex.provider.ProfilesContract;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;

import java.util.TreeMap;

public final class JidsUtils extends DatabaseUtils {

    private final static String[] columns = {"uuid", "JID"};
    /**
     * Null until the first reload and replaced whole by fillCache, which holds the class lock.
     * getJid and setJid also lock the class around their cache access.
     */
    private static TreeMap<String, String> uuidToJid = null;

    public static void reload(Context context) {
        Log.v("com.dalmemex.provider.util", "JidsUtils.r(context)");
        Cursor cursor = context.getContentResolver().query(ProfilesContract.Jids.CONTENT_URI, columns, null, null, null);
        fillCache(cursor);
    }

    public static void reload(Context context, String uuid) {
        Log.v("com.dalmemex.provider.util", "JidsUtils.load(", uuid, ")");
        Cursor cursor = context.getContentResolver().query(ProfilesContract.Jids.CONTENT_URI, columns, "uuid=?",
                new String[]{uuid}, null);

        fillCache(cursor);

        Log.v("com.dalmemex.provider.util", "JidsUtils.loaded(", uuid, ")");
    }

    /**
     * Clears the old map before replacing it, so any code still holding a reference to that map
     * sees it empty. Rows with a null or empty uuid are skipped, but a null JID is stored. A null
     * cursor leaves an empty map.
     */
    private synchronized static void fillCache(Cursor cursor) {
        if (null != uuidToJid) {
            uuidToJid.clear();
        }
        uuidToJid = new TreeMap<>();

        if (null != cursor) {
            if (cursor.moveToFirst()) {
                int uuidIndex = cursor.getColumnIndexOrThrow("uuid");
                int jidIndex = cursor.getColumnIndexOrThrow("JID");
                do {
                    String uuid = cursor.getString(uuidIndex);
                    String jid = cursor.getString(jidIndex);

                    Log.d("com.dalmemex.provider.util", "privateReload : uuid=", uuid, " jid=", jid);

                    if (!TextUtils.isEmpty(uuid)) {
                        uuidToJid.put(uuid, jid);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    public static boolean hasJidUuid(Context context, String uuid) {
        Log.v("com.dalmemex.provider.util", "JidsUtils.hasJid");
        if (TextUtils.isEmpty(uuid)) {
            // An empty uuid is rejected with NullPointerException instead of being looked up; the
            // other lookups and setJid do the same.
            throw new NullPointerException();
        }

        // A miss triggers a full reload, so an unknown uuid costs one full-table query on every
        // call.
        if (null == uuidToJid || !uuidToJid.containsKey(uuid)) {
            reload(context);
        }

        return uuidToJid.containsKey(uuid);
    }

    public static String getJid(Context context, String uuid) {
        Log.v("com.dalmemex.provider.util", "JidsUtils.getJid(context," + uuid + ")");
        if (TextUtils.isEmpty(uuid)) {
            throw new NullPointerException();
        }

        // Holding the class lock across the check, the single-uuid reload and the read keeps
        // another thread's reload from swapping the map in between. Because fillCache rebuilds the
        // map, this reload drops every other cached uuid.
        synchronized (JidsUtils.class) {
            if (null == uuidToJid || !uuidToJid.containsKey(uuid)) {
                reload(context, uuid);
            }

            return uuidToJid.get(uuid);
        }
    }

    public static String getJidWithDomain(Context context, String uuid) {
        Log.v("com.dalmemex.provider.util", "JidsUtils.getJid(context," + uuid + ")");
        if (TextUtils.isEmpty(uuid)) {
            throw new NullPointerException();
        }

        if (null == uuidToJid || !uuidToJid.containsKey(uuid)) {
            reload(context);
        }

        String jid = uuidToJid.get(uuid);
        // Covers both a uuid that is still missing after the reload and one stored with a null or
        // empty JID.
        if (TextUtils.isEmpty(jid)) {
            return null;
        }

        // Appends @ and ChatServer.DOMAIN, so a stored JID user1 becomes user1@ followed by the
        // domain.
        return jid + "@" + ChatServer.DOMAIN;
    }

    public static boolean setJid(Context context, String uuid, String jid) {
        Log.v("com.dalmemex.provider.util", "JidsUtils.setJid(context," + uuid + "," + jid + ")");
        boolean ok = true;

        if (TextUtils.isEmpty(uuid)) {
            throw new NullPointerException();
        }

        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("JID", jid);
        values.put("sync_time", System.currentTimeMillis());
        // Writes through the provider's UPSERT_URI, matching on uuid. The returned count decides
        // both the cache update and the result.
        int count = context.getContentResolver().update(ProfilesContract.Jids.UPSERT_URI, values, "uuid=?", new String[]{uuid});

        if (count > 0) {
            synchronized (JidsUtils.class) {
                // With no cache yet, a full reload runs instead of creating a map that holds only
                // this entry.
                if (null == uuidToJid) {
                    reload(context);
                } else {
                    uuidToJid.put(uuid, jid);
                }
            }
        }

        if (count <= 0) {
            ok = false;
        }

        return ok;
    }

}
