package com.dalmemex.client.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.dalmemex.AppHost;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MainScreen;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.image.ImagePickingActivity;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.service.maintain.MaintainServices;
import com.dalmemex.util.GsonHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Random;

/** The profile and the contacts of a sign-up, and the first sync. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private ActivityController<RegistrationActivity> controller;
    private RegistrationActivity reg;
    private ViewPager pager;

    @Before
    public void open() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
    }

    @After
    public void signOut() {
        TestDriver.signOut();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static AccountInfo account() {
        return AccountManager.getInstance().getAccountInfo();
    }

    /** Signs a new Hong Kong number up by its SMS code, up to the profile page. */
    private void toProfilePage() throws Exception {
        String number = "63" + (100000 + new Random().nextInt(899999));
        prefs().edit().putString("pending_country_code", "852").putString("pending_national_number", number).commit();
        controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        reg = controller.get();
        pager = reg.findViewById(R.id.pager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TestDriver.call("POST", "/v1/verification/sms", null, "{\"phone_number\":\"852" + number + "\"}");
        JsonArray sent = GsonHelper.fromJson(TestDriver.request("GET", "/_test/outbox?phone=852" + number, null, null), JsonArray.class);
        ((EditText) reg.findViewById(R.id.verify_et)).setText(sent.get(sent.size() - 1).getAsJsonObject().get("code").getAsString());
        TestDriver.await(() -> pager.getCurrentItem() == 3, 40);
    }

    /** Chooses an existing photo of that size (0: an empty file) from the profile page, through ImagePickingActivity's gallery. */
    private void pickPhoto(int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (size > 0) {
                Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RunTimePermissionHelper.PERMISSION_GROUP_TAKE_PHOTO);
        reg.findViewById(R.id.btn_profile_image).performClick();
        TestDriver.dialogItem(1);
        Intent pick = shadowOf(reg).getNextStartedActivity();
        assertEquals(ImagePickingActivity.SELECT_AND_CROP, pick.getIntExtra(ImagePickingActivity.EXTRA_ACTION, -1));
        ImagePickingActivity picking = Robolectric.buildActivity(ImagePickingActivity.class, pick).setup().get();
        assertEquals(Intent.ACTION_PICK, shadowOf(picking).getNextStartedActivityForResult().intent.getAction());
        shadowOf(reg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Runs the main looper with its clock until the condition holds (the pages wait a second here and there). */
    private static void await(java.util.function.BooleanSupplier condition) {
        TestDriver.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        }, 20);
    }

    @Test
    public void theProfilePageUploadsThePickedPhotoAndSavesTheName() throws Exception {
        toProfilePage();
        pickPhoto(200);
        TestDriver.await(() -> account().getProfileImageUrl() != null, 20);
        assertEquals(TestDriver.call("GET", "/v1/user", TestDriver.token(), null).get("profile_image_url").getAsString(), account().getProfileImageUrl());

        ((EditText) reg.findViewById(R.id.profile_name)).setText("  Lena ");
        reg.findViewById(R.id.btn_next).performClick();
        TestDriver.await(() -> pager.getCurrentItem() == 4, 20);
        assertEquals("Lena", TestDriver.call("GET", "/v1/user", TestDriver.token(), null).get("display_name").getAsString());
        assertEquals("HK", TestDriver.call("GET", "/v1/user", TestDriver.token(), null).get("country_code").getAsString());
    }

    @Test
    public void aRefusedPhotoIsReportedAndTheNameStillGoesThrough() throws Exception {
        toProfilePage();
        pickPhoto(0);
        TestDriver.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20);
        assertNull(account().getProfileImageUrl());

        ((EditText) reg.findViewById(R.id.profile_name)).setText("   ");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reg.findViewById(R.id.btn_next).isEnabled());
        ((EditText) reg.findViewById(R.id.profile_name)).setText("Noor");
        reg.findViewById(R.id.btn_next).performClick();
        TestDriver.await(() -> pager.getCurrentItem() == 4, 20);
        assertEquals("Noor", account().getDisplayName());
    }

    @Test
    public void importUploadsLocalNumbersWithTheDefaultCallingCodeAndTheFirstSyncBringsBlocksGroupsAndSettings() throws Exception {
        String national = "94" + (100000 + new Random().nextInt(899999));
        JsonObject ben = TestDriver.newUser("Ben", "852" + national);
        toProfilePage();
        ((EditText) reg.findViewById(R.id.profile_name)).setText("Ida");
        reg.findViewById(R.id.btn_next).performClick();
        TestDriver.await(() -> pager.getCurrentItem() == 4, 20);

        String token = TestDriver.token();
        String benId = TestDriver.call("GET", "/v1/user", ben.get("access_token").getAsString(), null).get("id").getAsString();
        String blocked = "u" + System.nanoTime();
        TestDriver.call("POST", "/v1/blocked_users/" + blocked, token, null);
        String group = TestDriver.call("POST", "/v1/chat/groups", token, "{\"subject\":\"Hikers\"}").get("group_id").getAsString();
        TestDriver.call("PUT", "/v1/user/settings", token, "{\"search\":{\"searchable\":false}}");
        MainScreen.addressBook("Ben", national);

        reg.findViewById(R.id.btn_import_contact).performClick();
        controller.pause().resume(); // the contacts permission prompt covers the page; coming back, it syncs again
        await(reg::isFinishing);
        assertEquals(TabFragmentActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TestDriver.request("GET", "/v1/may_know_users", token, null).contains(benId));
        assertTrue(MainApplication.getInstance().getBlockingManager().isUserBlocked(blocked));
        assertTrue(ChatsUtils.getId(reg, group) > 0);
        assertFalse(MainApplication.getInstance().getConfig().getBooleanPrefs("privacy_show_in_search", true));
        boolean statsScheduled = false;
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            statsScheduled |= MaintainServices.ACTION_SCHEDULE_UPLOAD_STAT.equals(started.getAction());
        }
        assertTrue(statsScheduled);
    }

    @Test
    public void aRefusedHotLinkedUserInTheContactsBatchKeepsTheContactsAndTheWayOn() throws Exception {
        JsonObject ben = TestDriver.newUser("Ben");
        toProfilePage();
        ((EditText) reg.findViewById(R.id.profile_name)).setText("Ivo");
        reg.findViewById(R.id.btn_next).performClick();
        TestDriver.await(() -> pager.getCurrentItem() == 4, 20);
        MainApplication.getInstance().getProfileManager().setPendingUserID("gone" + System.nanoTime());
        MainScreen.addressBook("Ben", "+" + ben.get("phone").getAsString());

        reg.findViewById(R.id.btn_import_contact).performClick();
        await(reg::isFinishing);
        assertTrue(TestDriver.request("GET", "/v1/may_know_users", TestDriver.token(), null)
                .contains(TestDriver.call("GET", "/v1/user", ben.get("access_token").getAsString(), null).get("id").getAsString()));
        assertEquals(TabFragmentActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
    }
}
