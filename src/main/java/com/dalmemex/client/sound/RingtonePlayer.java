/*
 * Plays the ringtone whose URI is stored in the default shared preferences under a caller-given
 * key, and caps each playback at thirty seconds. The constructor registers itself as a preference
 * listener and loads the ringtone, so a later change to that key swaps in a fresh Ringtone. play
 * starts the tone unless it is already sounding and schedules a delayed message that stops it.
 */
package com.dalmemex.client.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.dalmemex.util.Log;

/**
 * Player for the users preferred ringer tone.
 */
public class RingtonePlayer implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final long playbackTimeoutMs = 30 * 1000;

    /**
     * Message code 1 is the timeout signal sent by play; it stops whatever ringtone the field
     * holds when the message arrives.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ringtone.stop();
                    break;
            }

            super.handleMessage(msg);
        }
    };

    private Context context;
    private SharedPreferences preferences;
    private Ringtone ringtone;
    private String preferenceKey;

    public RingtonePlayer(Context context, String preferenceKey) {
        this.context = context;
        this.preferenceKey = preferenceKey;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        this.preferences.registerOnSharedPreferenceChangeListener(this);
        loadRingtone();
    }

    @Override
    protected void finalize() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    private void loadRingtone() {
        // With no stored value, the system notification sound URI is used.
        Uri ringtoneUri = Uri.parse(preferences.getString(preferenceKey,
                "content://settings/system/notification_sound"));

        ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
    }

    /**
     * If the preference setting is changed, than immediately load the ringtone.
     *
     * @param sharedPreferences
     * @param key
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.i("RingtonePlayer", "onSharedPreferenceChanged(): ", key);

        if (key.equals(preferenceKey)) {
            loadRingtone();
        }
    }

    public void play() {
        if (ringtone.isPlaying()) {
            return;
        }

        ringtone.play();
        // Clearing pending stops first keeps an earlier timeout from cutting this new playback
        // short.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, playbackTimeoutMs);
    }
}
