package com.dalmemex.client.app.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.dalmemex.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** A feature's permissions are asked for and the answer comes back as granted or failed. */
@RunWith(RobolectricTestRunner.class)
public class RequestPermissionActivityTest {

    public static class Screen extends RequestPermissionActivity {
        final List<String> answers = new ArrayList<>();

        @Override
        public void onRequestPermissionGranted(int requestCode, int requestAction) {
            answers.add("granted " + requestCode + " " + requestAction);
        }

        @Override
        public void onRequestPermissionFailed(int requestCode, int requestAction) {
            answers.add("failed " + requestCode + " " + requestAction);
        }
    }

    @Before
    public void bindChatService() {
        AppHost.bindChatService();
    }

    @Test
    public void missingPermissionsAreRequestedAndTheAnswerReported() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO, 7);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(RunTimePermissionHelper.getPermissionsByFeature(RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO), asked.requestedPermissions);

        int[] denied = new int[asked.requestedPermissions.length];
        denied[0] = PackageManager.PERMISSION_DENIED;
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertEquals("failed 100 7", screen.answers.get(0));
        assertEquals(asked.requestedPermissions[0], screen.getDeniedPermissions().get(0));

        shadowOf(screen.getApplication()).grantPermissions(asked.requestedPermissions);
        screen.checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO, 8);
        assertEquals("granted 100 8", screen.answers.get(1));
    }
}
