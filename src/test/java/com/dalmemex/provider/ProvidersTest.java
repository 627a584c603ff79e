package com.dalmemex.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The providers as the app reaches them: through the ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ProfilesProvider.class, ProfilesContract.AUTHORITY);
        Robolectric.setupContentProvider(GamesProvider.class, GamesContract.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static String readString(Cursor c, String column) {
        try {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndexOrThrow(column));
        } finally {
            c.close();
        }
    }

    @Test
    public void profileInsertedIsQueriedByJidAndByRowUri() {
        ContentValues cv = new ContentValues();
        cv.put(ProfilesContract.Profiles.JID, "alice");
        cv.put(ProfilesContract.Profiles.TYPE, ProfilesContract.Profiles.TYPE_PHONE_NUMBER);
        cv.put(ProfilesContract.Profiles.NAME, "Alice");
        Uri row = resolver.insert(ProfilesContract.Profiles.CONTENT_URI, cv);
        assertTrue(ContentUris.parseId(row) > 0);

        assertEquals("Alice", readString(resolver.query(ProfilesContract.Profiles.CONTENT_URI, null, "jid=?", new String[] { "alice" }, null), "name"));
        assertEquals("alice", readString(resolver.query(row, null, null, null, null), "jid"));
    }

    @Test
    public void insertWithoutRequiredColumnThrows() {
        ContentValues cv = new ContentValues();
        cv.put(ProfilesContract.Profiles.NAME, "no jid");
        try {
            resolver.insert(ProfilesContract.Profiles.CONTENT_URI, cv);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void jidsUpsertInsertsOnceThenUpdates() {
        ContentValues cv = new ContentValues();
        cv.put("uuid", "u1");
        cv.put("JID", "j1");
        cv.put("sync_time", 1L);
        assertEquals(1, resolver.update(ProfilesContract.Jids.UPSERT_URI, cv, "uuid=?", new String[] { "u1" }));
        cv.put("JID", "j2");
        assertEquals(1, resolver.update(ProfilesContract.Jids.UPSERT_URI, cv, "uuid=?", new String[] { "u1" }));

        Cursor c = resolver.query(ProfilesContract.Jids.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        assertEquals("j2", readString(c, "JID"));
    }

    @Test
    public void blockRowsAreStoredAndRemovedUnderBlocksPath() {
        ContentValues cv = new ContentValues();
        cv.put(ProfilesContract.Relationship.TYPE, ProfilesContract.Relationship.TYPE_BLOCK);
        cv.put(ProfilesContract.Relationship.JID, "bob");
        cv.put(ProfilesContract.Relationship.STATUS, ProfilesContract.Relationship.STATUS_NONE);
        assertNotNull(resolver.insert(ProfilesContract.Relationship.CONTENT_URI, cv));
        assertEquals(1, resolver.delete(ProfilesContract.Relationship.CONTENT_URI, "jid=?", new String[] { "bob" }));
    }

    @Test
    public void gameAndSessionInsertedAreQueried() {
        ContentValues game = new ContentValues();
        game.put(GamesContract.Games.GID, "g1");
        game.put(GamesContract.Games.NAME, "Chess");
        game.put(GamesContract.Games.URL, "http://localhost/chess");
        Uri row = resolver.insert(GamesContract.Games.CONTENT_URI, game);
        assertEquals("Chess", readString(resolver.query(row, null, null, null, null), "name"));

        ContentValues session = new ContentValues();
        session.put(GamesContract.Sessions.YO_UID, "bob");
        session.put(GamesContract.Sessions.GID, "g1");
        resolver.insert(GamesContract.Sessions.CONTENT_URI, session);
        assertEquals("g1", readString(resolver.query(GamesContract.Sessions.CONTENT_URI, null, "yo_uid=?", new String[] { "bob" }, null), "gid"));
    }
}
