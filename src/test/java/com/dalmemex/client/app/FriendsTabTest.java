package com.dalmemex.client.app;

import static com.dalmemex.client.app.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.ContactsContract;

import com.dalmemex.R;
import com.dalmemex.client.app.share.ShareFriendsActivity;
import com.dalmemex.client.controller.Invitee;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.controller.account.AccountManager;
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;
import java.util.Map;

/** The friends tab and search. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTabTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        signOut();
    }

    @Test
    public void friendsComeFromTheAddressBook() throws Exception {
        Map<String, Object> bea = otherUser("Bea Friend");
        signIn("1");
        addressBook("Bea", "+" + bea.get("phone"));
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        assertTrue(shadowOf(tabs).clickMenuItem(R.id.refresh_friend));
        until(() -> shows(tabs, "Bea Friend"));
        assertEquals(app.getString(R.string.toast_friends_refreshed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFindsSomeoneAndOpensTheChat() throws Exception {
        String name = "Zed " + Long.toString(System.nanoTime(), 36).replaceAll("[0-9]", "q");
        otherUser(name);
        signIn("1");
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        tabs.findViewById(R.id.tab_search).performClick();
        Activity search = Robolectric.buildActivity(SearchEveryoneActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        ((android.widget.EditText) search.findViewById(R.id.search_text)).setText(name);
        until(() -> shows(search, name));
        click(search, name, 0);
        until(() -> shadowOf(search).peekNextStartedActivity() != null);
        Intent chat = shadowOf(search).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    }

    @Test
    public void recommendedFriendsSeeAllAndAdd() throws Exception {
        String phone = signIn("1");
        Map<String, Object> cy = otherUser("Cy Knows You");
        rest("POST", "/v1/contacts", Map.of("contacts", List.of(Map.of("phone_number", phone, "name", "You"))), (String) cy.get("token"));
        ActivityController<TabFragmentActivity> tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup();
        until(() -> MainApplication.getInstance().getConfig().getEncryptStringPrefs("may_know_users_list", null) != null);
        tabs.pause().resume();
        until(() -> shows(tabs.get(), "Cy Knows You"));
        tabs.get().findViewById(R.id.may_know_all).performClick();
        Activity all = Robolectric.buildActivity(RecommendedFriendsAllActivity.class, shadowOf(tabs.get()).getNextStartedActivity()).setup().get();
        until(() -> shows(all, "Cy Knows You"));
        click(all, "Cy Knows You", R.id.btn_add_subscribe);
        String token = AccountManager.getInstance().getAccountInfo().getUserToken().getAccessToken();
        until(() -> mayKnow(token).contains(cy.get("id")));
    }

    @Test
    public void inviteAContactBySms() throws Exception {
        signIn("1");
        String number = "1555" + (1000000 + System.nanoTime() % 8999999);
        addressBook("Dan Invitee", "+" + number);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo sms = new PackageInfo();
        sms.packageName = "com.android.mms";
        packages.installPackage(sms);
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        until(() -> shows(tabs, "Dan Invitee"));
        click(tabs, "Dan Invitee", R.id.btn_invite);
        Intent share = shadowOf(tabs).getNextStartedActivity();
        assertEquals(number, share.getStringArrayExtra(ShareFriendsActivity.KEY_SHARE_PHONE_NUMBERS)[0]);

        ActivityController<ShareFriendsActivity> sheet = Robolectric.buildActivity(ShareFriendsActivity.class, share).setup();
        sheet.get().findViewById(R.id.share_item_1).performClick();
        until(() -> shadowOf(sheet.get()).peekNextStartedActivity() != null);
        Intent smsIntent = shadowOf(sheet.get()).getNextStartedActivity();
        assertEquals("sms:" + number, smsIntent.getDataString());
        assertTrue(smsIntent.getStringExtra("sms_body").contains("http"));
        shadowOf(sheet.get()).receiveResult(smsIntent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(sheet.get()).getResultCode());

        shadowOf(tabs).receiveResult(share, Activity.RESULT_OK, null);
        String token = AccountManager.getInstance().getAccountInfo().getUserToken().getAccessToken();
        until(() -> invited(token).contains(number));
    }

    @Test
    public void theSameContactReadTwiceGivesEqualInvitees() {
        addressBook("Fay", "+15551234567", "Gus", "+15557654321");
        ProfileManager profiles = MainApplication.getInstance().getProfileManager();
        List<Invitee> invitees = profiles.getSmsInvitees(app);
        Invitee fay = profiles.getSmsInvitees(app).get(0);
        assertTrue(invitees.remove(fay));
        assertFalse(invitees.contains(fay));
        assertFalse(fay.equals(new Invitee(fay.rawNumber, fay.phoneNumber + "1", fay.name)));
    }

    @Test
    public void theShareSheetStillClosesAfterTheScreenIsTurned() throws Exception {
        signIn("1");
        ActivityController<ShareFriendsActivity> sheet = Robolectric.buildActivity(ShareFriendsActivity.class,
                new Intent(app, ShareFriendsActivity.class)).setup();
        sheet.recreate();
        sheet.get().findViewById(R.id.view_close).performClick();
        assertTrue(sheet.get().isFinishing());
    }

    @Test
    public void shareTheAppOnceFacebookIsLinked() throws Exception {
        signIn("1");
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "1000000000000001", "10000000000001",
                null, null, null, null, null, null));
        ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.ShareActivity");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(notes);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        packages.addIntentFilterForActivity(notes, send);
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        until(() -> shows(tabs, app.getString(R.string.share_dalmemex)));
        tabs.findViewById(R.id.btn_share_dalmemex).performClick();
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        android.support.v7.widget.RecyclerView apps = sheet.findViewById(R.id.recycler_view);
        until(() -> apps.getChildCount() == 2); // the notes app and the app's own share-in screen
        apps.getChildAt(find(apps.getChildAt(0), app.getString(R.string.send_to)) == null ? 0 : 1).performClick();
        Intent sent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(notes, sent.getComponent());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
    }

    @Test
    public void addAContactFromTheMenu() throws Exception {
        Map<String, Object> eve = otherUser("Eve Added");
        signIn("1");
        addressBook();
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        assertTrue(shadowOf(tabs).clickMenuItem(R.id.invite_contact));
        Intent insert = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, insert.getType());
        addressBook("Eve", "+" + eve.get("phone"));
        shadowOf(tabs).receiveResult(insert, Activity.RESULT_OK, null);
        until(() -> shows(tabs, "Eve Added"));
    }

    @SuppressWarnings("unchecked")
    private static List<String> mayKnow(String token) {
        try {
            List<Map<String, Object>> data = (List<Map<String, Object>>) rest("GET", "/v1/may_know_users", null, token).get("data");
            return data.stream().map(u -> (String) u.get("id")).collect(java.util.stream.Collectors.toList());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> invited(String token) {
        try {
            List<Map<String, Object>> data = (List<Map<String, Object>>) rest("GET", "/v1/invitations", null, token).get("data");
            return data.stream().map(i -> (String) i.get("phone_number")).collect(java.util.stream.Collectors.toList());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
