package com.dalmemex.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.dalmemex.ChatUsers;
import com.dalmemex.R;
import com.dalmemex.client.image.ImageEffectActivity;
import com.dalmemex.client.image.ImagePickingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A photo from the chat room: camera, crop, upload, send. */
public class ChatPhotoTest extends ChatRoomCase {
    @Test
    public void photoTakenAndCroppedIsUploadedAndSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(room).clickMenuItem(R.id.action_take_photo);
        Intent pickIntent = shadowOf(room).getNextStartedActivityForResult().intent;
        ImagePickingActivity picker = Robolectric.buildActivity(ImagePickingActivity.class, pickIntent).setup().get();

        // The camera app writes its photo where it was told to.
        Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(Environment.getExternalStorageDirectory(), shot.getPath().substring("/external/".length()));
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);

        Intent effectIntent = shadowOf(picker).getNextStartedActivityForResult().intent;
        ImageEffectActivity effect = Robolectric.buildActivity(ImageEffectActivity.class, effectIntent).setup().get();
        ChatUsers.await(5, () -> effect.findViewById(R.id.progress_bar_container).getVisibility() != View.VISIBLE);
        shadowOf(effect).clickMenuItem(R.id.done);
        assertTrue(ChatUsers.await(10, effect::isFinishing));
        shadowOf(picker).receiveResult(effectIntent, shadowOf(effect).getResultCode(), shadowOf(effect).getResultIntent());
        assertTrue(picker.isFinishing());
        shadowOf(room).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertImageReachesPeer();
    }
}
