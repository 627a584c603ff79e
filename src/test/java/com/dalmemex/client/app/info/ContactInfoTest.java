package com.dalmemex.client.app.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalmemex.AppHost;
import com.dalmemex.DeviceDialogs;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.image.ImageActivity;
import com.dalmemex.client.model.chat.ChatTheme;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;

/** A contact's profile: block and unblock, report, clear the chat, view the photo, the chat's theme. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDialogs.class)
public class ContactInfoTest {
    private String aliceJid;
    private JsonObject alice;
    private ContactInfoActivity info;

    @Before
    public void openAlicesProfile() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
        TestDriver.signIn("Mia");
        alice = TestDriver.newUser("Alice");
        aliceJid = alice.getAsJsonObject("chat").get("id").getAsString();
        TestDriver.call("POST", "/v1/may_know_users/" + alice.get("user_id").getAsString(), TestDriver.token(), "{}");
        MainApplication.getInstance().getProfileManager().getMayKnowList(null);
        TestDriver.await(() -> ProfilesUtils.getMayKnowContactCursor(RuntimeEnvironment.getApplication()).size() == 1, 20);
        ChatsUtils.getIdOrCreate(RuntimeEnvironment.getApplication(), aliceJid, 0);
        info = Robolectric.buildActivity(ContactInfoActivity.class, new Intent().putExtra("jid", aliceJid)).setup().get();
    }

    @After
    public void signOut() {
        TestDriver.signOut();
    }

    @Test
    public void blockShowsInTheBlockListAndUnblock() throws Exception {
        info.findViewById(R.id.block_container).performClick();
        TestDriver.dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestDriver.await(() -> blocked().contains(aliceJid), 10);
        TestDriver.await(() -> MainApplication.getInstance().getBlockingManager().isUserBlocked(aliceJid), 10);

        BlockingListActivity list = Robolectric.buildActivity(BlockingListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.block_list);
        TestDriver.await(() -> rows.getAdapter().getCount() == 1, 10);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_remove).performClick();
        TestDriver.dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestDriver.await(() -> !blocked().contains(aliceJid) && rows.getVisibility() == View.GONE, 10);
        info.findViewById(R.id.block_container).performClick();
        TestDriver.dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestDriver.await(() -> MainApplication.getInstance().getBlockingManager().isUserBlocked(aliceJid), 10);

        info.findViewById(R.id.block_container).performClick();
        TestDriver.dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestDriver.await(() -> !blocked().contains(aliceJid), 10);
        TestDriver.await(() -> !MainApplication.getInstance().getBlockingManager().isUserBlocked(aliceJid), 10);
    }

    @Test
    public void reportWithAReasonThenOfferToBlock() {
        info.findViewById(R.id.report_user_container).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup reasons = dialog.findViewById(R.id.radio_group);
        ((RadioButton) reasons.getChildAt(3)).setChecked(true);
        TestDriver.dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestDriver.await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText()
                .toString().equals(info.getString(R.string.block_dialog_yes)), 10);
    }

    @Test
    public void aFailedReportClosesTheProgressDialog() {
        // The server knows no such user, so it answers the report with 404.
        ContactInfoActivity ghost = Robolectric.buildActivity(ContactInfoActivity.class, new Intent().putExtra("jid", "ghost")).setup().get();
        ghost.findViewById(R.id.report_user_container).performClick();
        TestDriver.dialogButton(DialogInterface.BUTTON_POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        TestDriver.await(() -> !progress.isShowing(), 10);
    }

    @Test
    public void clearChatDeletesIt() {
        info.findViewById(R.id.clear_chat_container).performClick();
        TestDriver.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(info.isFinishing());
        TestDriver.await(() -> ChatsUtils.getId(RuntimeEnvironment.getApplication(), aliceJid) <= 0, 10);
    }

    @Test
    public void photoOpensOnlyOnceTheContactHasOne() throws Exception {
        info.findViewById(R.id.profile_icon).performClick();
        assertNull(shadowOf(info).getNextStartedActivity());

        String url = TestDriver.upload("PUT", "/v1/user/profile_image", alice.get("access_token").getAsString(),
                Files.readAllBytes(ProfileTest.png().toPath())).get("profile_image_url").getAsString();
        MainApplication.getInstance().getProfileManager().getMayKnowList(null);
        TestDriver.await(() -> url.equals(MainApplication.getInstance().getProfileManager()
                .getProfile(aliceJid, ProfileItem.UserIdType.jid).getProfileIconUrl()), 20);
        info.findViewById(R.id.profile_icon).performClick();
        Intent view = shadowOf(info).getNextStartedActivity();
        assertEquals(url, view.getStringExtra(ImageActivity.INTENT_EXTRA_IMAGE_PATH));
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, view).setup().get();
        ImageView shown = (ImageView) ((ViewGroup) image.findViewById(R.id.image_activity_layout)).getChildAt(0);
        TestDriver.await(() -> shown.getDrawable() != null, 20);
    }

    @Test
    public void themeIsSavedForTheChatAndOfferedAgainAfterDiscard() {
        info.findViewById(R.id.change_conversation_theme_container).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(R.id.btn_normal, ((RadioGroup) dialog.findViewById(R.id.comic_style_selector)).getCheckedRadioButtonId());
        ((RadioGroup) dialog.findViewById(R.id.comic_style_selector)).check(R.id.btn_light);
        ((RadioGroup) dialog.findViewById(R.id.comic_color_selector)).check(R.id.btn_color_black);
        TestDriver.dialogButton(DialogInterface.BUTTON_POSITIVE);
        long chatId = ChatsUtils.getId(info, aliceJid);
        ChatTheme theme = ChatsUtils.getChatRoomConfig(info, chatId).getChatTheme();
        assertEquals(ChatTheme.ThemeId.comic_light.name(), theme.getThemeId());
        assertEquals(ChatTheme.ThemeColor.BLACK, theme.getMainThemeColor());

        info.findViewById(R.id.change_conversation_theme_container).performClick();
        TestDriver.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        info.findViewById(R.id.change_conversation_theme_container).performClick();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != dialog);
        assertEquals(R.id.btn_light, ((RadioGroup) again.findViewById(R.id.comic_style_selector)).getCheckedRadioButtonId());
        assertEquals(R.id.btn_color_black, ((RadioGroup) again.findViewById(R.id.comic_color_selector)).getCheckedRadioButtonId());
    }

    @Test
    public void groupInfoLaunchHidesTheTheme() {
        ContactInfoActivity fromGroup = Robolectric.buildActivity(ContactInfoActivity.class, new Intent(ContactInfoActivity.ACTION_GROUP_INFO)
                .putExtra("jid", aliceJid)).setup().get();
        assertEquals(View.GONE, fromGroup.findViewById(R.id.change_conversation_theme_container).getVisibility());
    }

    private String blocked() {
        try {
            return TestDriver.request("GET", "/v1/blocked_users", TestDriver.token(), null);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
