package com.dalmemex.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.dalmemex.ChatUsers;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.wink.WinkFragment;
import com.dalmemex.xmpp.extension.DalmemexPacketExtension;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/** A wink from the chat room: the front camera's selfie goes with the text as its avatar. */
public class ChatWinkTest extends ChatRoomCase {
    @Test
    public void winkSelfieIsUploadedAndSentAsTheTextsAvatar() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(room.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, front);
        EditText input = room.findViewById(R.id.chat_text);
        input.setText("cheese");
        room.findViewById(R.id.wink).performClick();
        // The soft keyboard comes up and the window is laid out again.
        input.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(ChatUsers.await(5, () -> room.getSupportFragmentManager().findFragmentByTag(WinkFragment.TAG) != null));

        // The camera hands over its picture.
        room.onWinkMessageReady(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888));
        Message sent = peer.nextBody(20);
        assertNotNull(sent);
        assertEquals("cheese", sent.getBody());
        String avatar = ((DalmemexPacketExtension) sent.getExtension("cz", "cz:ext")).getValue("avatar");
        assertTrue(avatar, avatar.startsWith("http://localhost:18080/v1/medias/"));
    }

    @Test
    public void theServersFaceListIsAnnouncedToTheRoomsAvatarList() {
        RecyclerView.Adapter<?> faces = ((RecyclerView) room.findViewById(R.id.avatar_list)).getAdapter();
        int[] inserted = TestDriver.insertions(faces);
        int rows = faces.getItemCount();
        // 10101 is the wink layer's face list reply; with no faces it is padded with 15 empty slots.
        android.os.Message reply = android.os.Message.obtain(null, 10101);
        reply.getData().putBoolean("is_scs", true);
        reply.getData().putString("body", "{\"data\":[]}");
        room.handleMessage(reply);
        assertEquals(rows, inserted[0]);
        assertEquals(15, inserted[1]);
    }

    @Test
    public void aWinkTextIsStillSentWhenTheRoomIsLeftBeforeItsSelfieIsUploaded() throws Exception {
        ((EditText) room.findViewById(R.id.chat_text)).setText("cheese");
        room.onWinkMessageReady(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888));
        roomController.pause();

        Message sent = peer.nextBody(20);
        assertNotNull(sent);
        assertEquals("cheese", sent.getBody());
    }
}
