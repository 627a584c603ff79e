package com.dalmemex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    @Test
    public void encryptedValuesComeBackAndAreStoredOtherwise() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Prefs prefs = new Prefs(sp);
        prefs.putEncryptStringPrefs("com.dalmemex.account_info", "{\"user_id\":\"u1\"}");

        String stored = sp.getString("com.dalmemex.account_info", null);
        assertNotNull(stored);
        assertNotEquals("{\"user_id\":\"u1\"}", stored);
        assertEquals("{\"user_id\":\"u1\"}", prefs.getEncryptStringPrefs("com.dalmemex.account_info", null));

        String secret = Prefs.encrypt("alice");
        assertNotEquals("alice", secret);
        assertEquals("alice", Prefs.decrypt(secret));
    }

    @Test
    public void storedCredentialsFillTheLoginFields() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        sp.edit().putString("avjvVZkP34KpTupX", Prefs.encrypt("alice"))
                .putString("kxQSFf9KCC7LYmnw", Prefs.encrypt("pw"))
                .putString("VuNZei9fP8tjpnaV", "chat.test").commit();
        Prefs prefs = new Prefs(sp);
        assertEquals("alice", prefs.username);
        assertEquals("pw", prefs.password);
        assertEquals(5222, prefs.port);

        prefs.putEncryptStringPrefs("com.dalmemex.xmpp_services", "{\"host\":\"h\",\"id\":\"bob\",\"password\":\"x\"}");
        assertEquals("bob", prefs.username);
        assertEquals("h", prefs.server);
    }
}
