package com.dalmemex.client.app.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;

import com.dalmemex.AppHost;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.app.canopy.EditCanopyActivity;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.image.ImageActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Editing one's profile from the Me tab and viewing its photo. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private TabFragmentActivity tabs;

    @Before
    public void openMeTab() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
        TestDriver.signIn("Mia");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RunTimePermissionHelper.PERMISSION_GROUP_TAKE_PHOTO);
        tabs = Robolectric.buildActivity(TabFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabFragmentActivity.class).putExtra("page_num", 3)).setup().get();
    }

    @After
    public void signOut() {
        TestDriver.signOut();
    }

    @Test
    public void editNameStatusAndPhoto() throws Exception {
        AccountInfoActivity edit = openAccountInfo();
        RecyclerView rows = edit.findViewById(R.id.recycler_view);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("message", "Mia Nova"));
        TestDriver.await(() -> "Mia Nova".equals(account().getDisplayName()), 10);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("message", "Out hiking"));
        TestDriver.await(() -> "Out hiking".equals(account().getStatusMessage()), 10);
        JsonObject user = me();
        assertEquals("Mia Nova", user.get("display_name").getAsString());
        assertEquals("Out hiking", user.get("status_message").getAsString());

        edit.findViewById(R.id.ic_btn_camera).performClick();
        TestDriver.dialogItem(1);
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        TestDriver.await(() -> account().getProfileImageUrl() != null, 10);
        assertEquals(me().get("profile_image_url").getAsString(), account().getProfileImageUrl());
    }

    @Test
    public void addAndRemoveACanopyPicture() throws Exception {
        AccountInfoActivity edit = openAccountInfo();
        edit.findViewById(R.id.btn_share_moment).performClick();
        Intent next = shadowOf(edit).getNextStartedActivity();
        EditCanopyActivity canopy = Robolectric.buildActivity(EditCanopyActivity.class, next).setup().get();
        GridView grid = canopy.findViewById(R.id.canopy_grid);

        grid.performItemClick(null, 0, 0);
        TestDriver.dialogItem(1);
        shadowOf(canopy).receiveResult(shadowOf(canopy).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        TestDriver.await(() -> account().getCanopyInfos() != null && account().getCanopyInfos().size() == 1, 10);
        assertEquals(me().getAsJsonArray("profile_canopys").get(0).getAsJsonObject().get("url").getAsString(),
                account().getCanopyInfos().get(0).getUrl());
        assertEquals(2, grid.getAdapter().getCount());

        grid.performItemClick(null, 0, 0);
        TestDriver.dialogItem(1);
        TestDriver.await(() -> account().getCanopyInfos().isEmpty(), 10);
        assertEquals(0, me().getAsJsonArray("profile_canopys").size());
    }

    @Test
    public void meTabOpensTheProfilePhotoOnlyWhenThereIsOne() throws Exception {
        tabs.findViewById(R.id.profile_icon).performClick();
        assertNull(shadowOf(tabs).getNextStartedActivity());

        AccountInfo info = account();
        info.setProfileImageUrl(TestDriver.EDGE + "/v1/medias/none/p.png");
        AccountManager.getInstance().updateAccountInfo(info);
        tabs.findViewById(R.id.profile_icon).performClick();
        Intent view = shadowOf(tabs).getNextStartedActivity();
        assertEquals(info.getProfileImageUrl(), view.getStringExtra(ImageActivity.INTENT_EXTRA_IMAGE_PATH));
        assertTrue(Robolectric.buildActivity(ImageActivity.class, view).setup().get().findViewById(R.id.image_activity_layout) != null);
    }

    private AccountInfoActivity openAccountInfo() {
        tabs.findViewById(R.id.update_btn_container).performClick();
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertEquals(AccountInfoActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AccountInfoActivity.class, next).setup().get();
    }

    private static AccountInfo account() {
        return AccountManager.getInstance().getAccountInfo();
    }

    private static JsonObject me() throws IOException {
        return TestDriver.call("GET", "/v1/user", TestDriver.token(), null);
    }

    public static File png() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff66aa33);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
