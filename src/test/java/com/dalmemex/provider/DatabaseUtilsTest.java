package com.dalmemex.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.dalmemex.provider.ProfilesContract.Profiles;
import com.dalmemex.provider.util.DatabaseUtils;
import com.dalmemex.provider.util.DbUtils2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The DatabaseUtils rules the *Utils classes rest on, over the profiles provider.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilsTest {
    private Context context;
    private long id;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ProfilesProvider.class, ProfilesContract.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        ContentValues cv = new ContentValues();
        cv.put(Profiles.JID, "alice");
        cv.put(Profiles.TYPE, 0);
        cv.put(Profiles.NAME, "Alice");
        cv.put(Profiles.SYNC_TIME, 42L);
        id = ContentUris.parseId(context.getContentResolver().insert(Profiles.CONTENT_URI, cv));
    }

    @Test
    public void readsByKeyAndMissingRowsReadAsMinusOneOrNull() {
        assertEquals(id, DatabaseUtils.getRowId(context, Profiles.CONTENT_URI, "jid", "alice"));
        assertEquals(-1, DatabaseUtils.getRowId(context, Profiles.CONTENT_URI, "jid", "nobody"));
        assertEquals("Alice", DatabaseUtils.getString(context, Profiles.CONTENT_URI, "name", "jid", "alice"));
        assertEquals(42L, DatabaseUtils.getLong(context, Profiles.CONTENT_URI, "sync_time", id));
        assertNull(DatabaseUtils.getString(context, Profiles.CONTENT_URI, "name", "jid", "nobody"));
        assertEquals(-1, DatabaseUtils.getInt(context, Profiles.CONTENT_URI, "type", id + 1));
    }

    @Test
    public void setTextIfNotEqualsWritesOnlyChangedColumns() {
        assertFalse(DatabaseUtils.setTextIfNotEquals(context, Profiles.CONTENT_URI, id, "name", "Alice"));
        assertTrue(DatabaseUtils.setTextIfNotEquals(context, Profiles.CONTENT_URI, id, "name", "Al"));

        final List<String> seen = new ArrayList<String>();
        DatabaseUtils.DBUpdateOptionalCallBack stamp = new DatabaseUtils.DBUpdateOptionalCallBack() {
            @Override
            public ContentValues onDBColumnUpdate(List<String> columnNames, ContentValues cv) {
                seen.addAll(columnNames);
                cv.put("pic_ts", 7L);
                return cv;
            }
        };
        List<String> changed = DatabaseUtils.setTextIfNotEquals(context, Profiles.CONTENT_URI, id,
                Arrays.asList("name", "pic_url"), Arrays.asList("Al", "http://localhost/p.png"), stamp);
        assertEquals(Collections.singletonList("pic_url"), changed);
        assertEquals(changed, seen);
        assertEquals(7L, DatabaseUtils.getLong(context, Profiles.CONTENT_URI, "pic_ts", id));

        seen.clear();
        assertTrue(DatabaseUtils.setTextIfNotEquals(context, Profiles.CONTENT_URI, id,
                Arrays.asList("name"), Arrays.asList("Al"), stamp).isEmpty());
        assertTrue(seen.isEmpty());
    }

    @Test
    public void clearTabletEmptiesTheNamedTables() {
        DatabaseUtils.clearTablet(new ProfilesDatabase(context), new String[] { "groups", "profiles", "accounts", "relationship" });
        Cursor c = context.getContentResolver().query(Profiles.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void debugDumpOfMissingTableDoesNotThrow() {
        DbUtils2.debug("statistics", new ProfilesDatabase(context).getReadableDatabase());
        DbUtils2.debug("profiles", new ProfilesDatabase(context).getReadableDatabase());
    }
}
