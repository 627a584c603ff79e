/*
 * Maps dictionary words to numeric row ids and back. Both directions are kept in in-memory sorted
 * maps, filled on first use either through the content provider or directly from an open database.
 * After that first load, lookups read only the cache. getIdOrCreate inserts a missing word through
 * the same channel and then adds the new pair to both maps, so later lookups find it without going
 * to the store.
 */
package com.dalmemex.provider.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.dalmemex.provider.ChatsContract;

import java.util.concurrent.ConcurrentSkipListMap;

public final class DictionaryUtils extends DatabaseUtils {

    /**
     * Id-to-word cache, null until the first lookup triggers a load. It is volatile so that a map
     * published by fillCache on one thread is visible to readers on other threads.
     */
    private static volatile ConcurrentSkipListMap<Long, String> idToWord = null;
    /**
     * Reverse of idToWord, filled from the same rows. If a word occurs on several rows, the last
     * row read wins.
     */
    private static volatile ConcurrentSkipListMap<String, Long> wordToId = null;

    private static void loadFromProvider(Context context) {
        Cursor cursor = context.getContentResolver().query(ChatsContract.Dictionary.CONTENT_URI, null, null, null, null);
        fillCache(cursor);
    }

    private static void loadFromDatabase(SQLiteDatabase db) {
        Cursor cursor = db.query("dictionary", null, null, null, null, null, null);
        fillCache(cursor);
    }

    /**
     * Builds complete replacement maps aside and only then swaps the references, so a concurrent
     * reader sees either the old maps or fully filled new ones. A null or empty cursor still
     * installs empty maps, which marks the cache as loaded and stops later null checks from
     * reloading it. The cursor it is given is closed here.
     */
    private static synchronized void fillCache(Cursor cursor) {
        ConcurrentSkipListMap<Long, String> newIdToWord = new ConcurrentSkipListMap<>();
        ConcurrentSkipListMap<String, Long> newWordToId = new ConcurrentSkipListMap<>();

        if (null != cursor) {
            if (cursor.moveToFirst()) {
                // Throws IllegalArgumentException if the rows lack an _id or word column.
                int idIndex = cursor.getColumnIndexOrThrow("_id");
                int wordIndex = cursor.getColumnIndexOrThrow("word");
                do {
                    long id = cursor.getLong(idIndex);
                    String word = cursor.getString(wordIndex);
                    newIdToWord.put(id, word);
                    newWordToId.put(word, id);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        idToWord = newIdToWord;
        wordToId = newWordToId;
    }

    /**
     * @param context Application context.
     * @param id      word id (&gt;0).
     * @return the word stored under this id.
     */
    public static String getWord(Context context, long id) {

        // The cache is loaded before the id is range-checked, so even an invalid id triggers the
        // first load.
        if (null == idToWord) {
            loadFromProvider(context);
        }

        // Ids start at 1. Zero and negative values, such as the -1 that getId returns for unknown
        // words, give null without a map lookup.
        if (id < 1) {
            return null;
        }

        return idToWord.get(id);
    }

    /**
     * Same contract as the Context variant, but loads the cache straight from the dictionary table
     * of the given database.
     */
    public static String getWord(SQLiteDatabase db, long id) {

        if (null == idToWord) {
            loadFromDatabase(db);
        }

        if (id < 1) {
            return null;
        }

        return idToWord.get(id);
    }

    /**
     * @param context  Application context.
     * @param mimeType word to look up.
     * @return specific id.
     */
    public static long getId(Context context, String mimeType) {
        // -1 is the not-found result, for a null or empty word as well as for one missing from the
        // cache. A miss does not reload, so the cache holds only rows present at load time plus
        // those added by getIdOrCreate.
        long id = -1;

        if (!TextUtils.isEmpty(mimeType)) {
            if (null == wordToId) {
                loadFromProvider(context);
            }

            Long result = wordToId.get(mimeType);
            id = null != result ? result : -1;
        }

        return id;
    }

    public static long getId(SQLiteDatabase db, String word) {
        long id = -1;

        if (!TextUtils.isEmpty(word)) {
            if (null == wordToId) {
                loadFromDatabase(db);
            }

            Long result = wordToId.get(word);
            id = null != result ? result : -1;
        }

        return id;
    }

    /**
     * @param context  Application context.
     * @param mimeType word to look up or insert.
     * @return specific id.
     */
    public static long getIdOrCreate(Context context, String mimeType) {
        // The word is inserted only when getId reports no id (below 1). The new row id is parsed
        // from the returned URI; a null URI leaves id at -1.
        long id = -1L;

        if (!TextUtils.isEmpty(mimeType)) {
            id = getId(context, mimeType);

            if (id < 1) {
                ContentValues values = new ContentValues();
                values.put("word", mimeType);
                Uri uri = context.getContentResolver().insert(ChatsContract.Dictionary.CONTENT_URI, values);

                if (null != uri) {
                    id = ContentUris.parseId(uri);
                }

                // getId has already run for this non-empty word, so fillCache has installed both
                // maps and these puts cannot hit null. Ids not above 0 are not cached.
                if (id > 0) {
                    idToWord.put(id, mimeType);
                    wordToId.put(mimeType, id);
                }
            }
        }

        return id;
    }

    public static long getIdOrCreate(SQLiteDatabase db, String word) {
        long id = -1;

        if (!TextUtils.isEmpty(word)) {
            id = getId(db, word);

            if (id < 1) {
                ContentValues values = new ContentValues();
                values.put("word", word);
                // SQLiteDatabase.insert returns -1 on failure; that value goes back to the caller
                // and skips the cache update.
                id = db.insert("dictionary", null, values);

                if (id > 0) {
                    idToWord.put(id, word);
                    wordToId.put(word, id);
                }
            }
        }

        return id;
    }
}
