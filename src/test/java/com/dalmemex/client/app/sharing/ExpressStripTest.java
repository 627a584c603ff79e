package com.dalmemex.client.app.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalmemex.AppHost;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.app.info.ProfileTest;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.facebook.FacebookActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The comic strip from the Me tab: written, captured with a watermark and shared. */
@RunWith(RobolectricTestRunner.class)
public class ExpressStripTest {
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
    public void stripIsMadeAndShared() {
        EditExpressStripActivity edit = openEditor();
        DialogFragment tutorial = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("comic_strip_dialog");
        tutorial.getDialog().findViewById(R.id.let_do_it_button).performClick();
        TestDriver.await(() -> edit.getSupportFragmentManager().findFragmentByTag("comic_strip_dialog") == null, 5);

        EditText effect = edit.findViewById(R.id.text_effect_mode_edit_text);
        effect.setText("pow!");
        assertEquals("POW!", effect.getText().toString());
        Menu menu = ((Toolbar) edit.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.next).isEnabled());
        menu.performIdentifierAction(R.id.next, 0);
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(ShareExpressStripActivity.class.getName(), next.getComponent().getClassName());
        File png = new File(next.getData().getPath());
        Bitmap strip = BitmapFactory.decodeFile(png.getPath());
        View container = edit.findViewById(R.id.strip_container);
        assertEquals(container.getWidth(), strip.getWidth());
        // the strip's yellow top panel, and the white watermark in its bottom-right corner
        int margin = (int) edit.getResources().getDimension(R.dimen.express_strip_watermark_margin);
        assertEquals(Color.WHITE, strip.getPixel(strip.getWidth() - margin - 24, strip.getHeight() - margin - 24));
        assertEquals(0xFFFFEE58, strip.getPixel(10, 10));

        ShareExpressStripActivity share = Robolectric.buildActivity(ShareExpressStripActivity.class, next).setup().get();
        assertNotNull(share.findViewById(R.id.image).getBackground());
        // SharedConsts keeps the storage directory of the first test of this JVM
        ShadowEnvironment.setExternalStorageDirectory(png.getParentFile().toPath());
        share.findViewById(R.id.btn_share).performClick();
        Intent send = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue(stream.getPath().endsWith(png.getName()));

        share.findViewById(R.id.btn_facebook).performClick();
        assertEquals(share.getString(R.string.share_express_strip_no_facebook_app), ShadowToast.getTextOfLatestToast());
        // with the Facebook app there, the photo goes to its SDK's share dialog (the stand-in app lacks its share protocol)
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        shadowOf(share.getPackageManager()).installPackage(facebook);
        share.findViewById(R.id.btn_facebook).performClick();
        assertEquals(FacebookActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        share.findViewById(R.id.btn_done).performClick();
        assertEquals(TabFragmentActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        share.findViewById(R.id.btn_new_comic_strip).performClick();
        assertTrue(share.isFinishing());
        shadowOf(edit).receiveResult(next, Activity.RESULT_OK, null);
        assertEquals("", effect.getText().toString());
        assertFalse(menu.findItem(R.id.next).isEnabled());
    }

    @Test
    public void tutorialOnlyTheFirstTimeAndNextOnlyWithTextOfTheShownMode() {
        EditExpressStripActivity first = openEditor();
        assertNotNull(first.getSupportFragmentManager().findFragmentByTag("comic_strip_dialog"));
        EditExpressStripActivity edit = openEditor();
        assertNull(edit.getSupportFragmentManager().findFragmentByTag("comic_strip_dialog"));

        Menu menu = ((Toolbar) edit.findViewById(R.id.toolbar)).getMenu();
        EditText effect = edit.findViewById(R.id.text_effect_mode_edit_text);
        effect.setText("  ");
        assertFalse(menu.findItem(R.id.next).isEnabled());
        effect.setText("caf\u00e9");
        assertEquals("", effect.getText().toString());
        assertEquals(edit.getString(R.string.edit_express_strip_prompt), ShadowToast.getTextOfLatestToast());
        effect.setText("BAM");
        assertTrue(menu.findItem(R.id.next).isEnabled());

        edit.findViewById(R.id.btn_chat_bubble_mode).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.chat_bubble_mode_container).getVisibility());
        assertFalse(menu.findItem(R.id.next).isEnabled());
        ((EditText) edit.findViewById(R.id.chat_bubble_mode_edit_text)).setText("Hi, it's me");
        assertTrue(menu.findItem(R.id.next).isEnabled());
        edit.findViewById(R.id.btn_text_effect_mode).performClick();
        assertEquals("", effect.getText().toString());
        assertFalse(menu.findItem(R.id.next).isEnabled());
    }

    @Test
    public void winkPictureBecomesTheStripsAvatarAndWithoutOneTheStripStillGoes() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, front);
        EditExpressStripActivity edit = openEditor();
        ((EditText) edit.findViewById(R.id.text_effect_mode_edit_text)).setText("HI");
        edit.findViewById(R.id.wink).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.wink_area).getVisibility());

        ((Toolbar) edit.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.next, 0);
        assertEquals(View.GONE, edit.findViewById(R.id.wink_area).getVisibility());
        assertEquals(ShareExpressStripActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        Bitmap selfie = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        selfie.eraseColor(Color.RED);
        edit.onPictureTaken(selfie);
        ImageView pic = edit.findViewById(R.id.profile_pic);
        assertEquals(Color.RED, ((BitmapDrawable) pic.getDrawable()).getBitmap().getPixel(5, 5));
        assertEquals(ShareExpressStripActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paintPicksTheStripColours() {
        EditExpressStripActivity edit = openEditor();
        edit.findViewById(R.id.btn_paint).performClick();
        RadioGroup colours = edit.findViewById(R.id.color_group);
        assertEquals(View.VISIBLE, colours.getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.avatar_bar).getVisibility());
        ((RadioButton) colours.getChildAt(4)).setChecked(true);
        int[] side = edit.getResources().getIntArray(R.array.express_strip_side_bg_colors);
        assertEquals(side[2], ((ColorDrawable) edit.findViewById(R.id.top_view).getBackground()).getColor());
        edit.findViewById(R.id.btn_paint).performClick();
        assertEquals(View.GONE, colours.getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.avatar_bar).getVisibility());
    }

    @Test
    public void profileThumbnailBecomesTheFirstAvatarAndGoesIntoTheStrip() throws Exception {
        JsonObject photo = TestDriver.upload("PUT", "/v1/user/profile_image", TestDriver.token(),
                Files.readAllBytes(ProfileTest.png().toPath()));
        AccountInfo account = AccountManager.getInstance().getAccountInfo();
        account.setThumbnailUrl(photo.get("thumbnail_url").getAsString());
        AccountManager.getInstance().updateAccountInfo(account);

        EditExpressStripActivity edit = openEditor();
        TestDriver.await(() -> avatars().size() == 1, 20);
        RecyclerView list = edit.findViewById(R.id.avatar_list);
        TestDriver.await(() -> list.findViewHolderForAdapterPosition(0) != null, 10);
        ImageView pic = edit.findViewById(R.id.profile_pic);
        Drawable before = pic.getDrawable();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestDriver.await(() -> pic.getDrawable() != null && pic.getDrawable() != before, 20);
    }

    private static JsonArray avatars() {
        try {
            return TestDriver.call("GET", "/v1/user/comic_avatars", TestDriver.token(), null).getAsJsonArray("data");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private EditExpressStripActivity openEditor() {
        tabs.findViewById(R.id.btn_express_strip).performClick();
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertEquals(EditExpressStripActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(EditExpressStripActivity.class, next).setup().get();
    }
}
