package com.dalmemex.client.app;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.dalmemex.ChatUsers;
import com.dalmemex.R;
import com.dalmemex.client.app.drawing.DoodleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A doodle from the chat room, sent as a photo. */
public class ChatDoodleTest extends ChatRoomCase {
    @Test
    public void doodleIsSentAsAPhoto() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(room).clickMenuItem(R.id.action_doodle);
        Intent doodleIntent = shadowOf(room).getNextStartedActivityForResult().intent;
        DoodleActivity doodle = Robolectric.buildActivity(DoodleActivity.class, doodleIntent).setup().get();
        shadowOf(doodle).clickMenuItem(R.id.save);
        assertTrue(ChatUsers.await(10, doodle::isFinishing));
        shadowOf(room).receiveResult(doodleIntent, shadowOf(doodle).getResultCode(), shadowOf(doodle).getResultIntent());
        assertImageReachesPeer();
    }
}
