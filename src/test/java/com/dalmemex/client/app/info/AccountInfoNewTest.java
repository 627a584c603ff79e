package com.dalmemex.client.app.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dalmemex.AppHost;
import com.dalmemex.DeviceDialogs;
import com.dalmemex.TestDriver;
import com.dalmemex.client.R;
import com.dalmemex.SharedConsts;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.QueryProfileRequest;
import com.dalmemex.service.http.HttpUploadService;
import com.dalmemex.util.BlockingUtils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** An account's older profile page: its block list, kept on the server and in the local table; its voice introduction. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDialogs.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountInfoNewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String phone;
    private AccountInfoActivityNew info;

    @Before
    public void openTheAccount() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
        phone = TestDriver.signIn("Mia").get("phone").getAsString();
        AccountsUtils.addPhoneNumber(app, phone, "852", phone.substring(3));
        AccountsUtils.setProfileName(app, phone, "Mia Phone");
        info = Robolectric.buildActivity(AccountInfoActivityNew.class, new Intent().putExtra("uuid", phone)).setup().get();
    }

    @After
    public void signOut() {
        TestDriver.signOut();
    }

    private boolean blocked(String jid) {
        try {
            return TestDriver.request("GET", "/v1/blocked_users", TestDriver.token(), null).contains("\"" + jid + "\"");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theBlockListBlocksAPickedUserAndUnblocksHim() throws Exception {
        JsonObject alice = TestDriver.newUser("Alice");
        String aliceJid = alice.getAsJsonObject("chat").get("id").getAsString();
        info.findViewById(R.id.account_info_subtitle).performClick();
        Intent start = shadowOf(info).getNextStartedActivity();
        assertEquals(BlockingActivity.class.getName(), start.getComponent().getClassName());
        BlockingActivity list = Robolectric.buildActivity(BlockingActivity.class, start).setup().get();
        View empty = list.findViewById(R.id.empty_text);
        TestDriver.await(() -> empty.getVisibility() == View.VISIBLE, 15);

        ArrayList<String> picked = new ArrayList<>();
        picked.add(aliceJid);
        list.onActivityResult(101, Activity.RESULT_OK, new Intent().putStringArrayListExtra("NEW_MEMBERS", picked));
        ListView rows = list.getListView();
        TestDriver.await(() -> rows.getAdapter().getCount() == 1, 15);
        assertTrue(blocked(aliceJid));
        assertTrue(BlockingUtils.isBlockedUser(app, phone, aliceJid));

        View remove = new View(list);
        remove.setTag(aliceJid);
        list.onDeleteBlockingClick(remove);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDriver.await(() -> rows.getAdapter().getCount() == 0 && empty.getVisibility() == View.VISIBLE, 15);
        assertFalse(blocked(aliceJid));
        assertFalse(BlockingUtils.isBlockedUser(app, phone, aliceJid));
    }

    @Test
    public void donePickingNoOneLeavesTheBlockListUsable() throws Exception {
        info.findViewById(R.id.account_info_subtitle).performClick();
        BlockingActivity list = Robolectric.buildActivity(BlockingActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        View empty = list.findViewById(R.id.empty_text);
        TestDriver.await(() -> empty.getVisibility() == View.VISIBLE, 15);

        list.onActivityResult(101, Activity.RESULT_OK, new Intent().putStringArrayListExtra("NEW_MEMBERS", new ArrayList<String>()));
        Dialog progress = ShadowDialog.getLatestDialog();
        // the progress cannot be cancelled: it must go when the (empty) request is answered
        TestDriver.await(() -> !progress.isShowing(), 15);
        assertEquals(0, list.getListView().getAdapter().getCount());
    }

    /** The upload's own HTTPS connection trusts the stub's certificate, as a device with it installed. */
    private static void trustTheStubsCertificate() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(stubserver.StubServer.class.getResourceAsStream("trust.p12"), "stubserver".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @Test
    public void aRecordedVoiceIntroductionIsUploadedAndSentWithTheProfile() throws Exception {
        info.findViewById(R.id.account_info_voice).performClick();
        Intent start = shadowOf(info).getNextStartedActivity();
        assertEquals(VoiceActivity.class.getName(), start.getComponent().getClassName());
        VoiceActivity voice = Robolectric.buildActivity(VoiceActivity.class, start).setup().get();
        byte[] recorded = "recorded voice".getBytes("UTF-8");
        Files.write(new File(SharedConsts.DEFAULT_VOICE_INTRO_DIRECTORY, "temp.m4a").toPath(), recorded);

        voice.showDialog(1001);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AtomicReference<Intent> upload = new AtomicReference<>();
        TestDriver.await(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getComponent() != null && HttpUploadService.class.getName().equals(i.getComponent().getClassName())) {
                    upload.set(i);
                }
            }
            return upload.get() != null;
        }, 10);
        trustTheStubsCertificate();
        Robolectric.buildIntentService(HttpUploadService.class, upload.get()).create().handleIntent();
        String saved = app.getString(com.dalmemex.R.string.text_f_set_account);
        TestDriver.await(() -> saved.equals(ShadowToast.getTextOfLatestToast()), 15);
        String url = ProfilesUtils.getVoiceUrl(app, phone);
        assertEquals("recorded voice", TestDriver.request("GET", url.substring(TestDriver.EDGE.length()), null, null));
    }

    @Test
    public void theStatusPickedIsKeptAndSentWithTheProfile() {
        info.findViewById(R.id.account_info_status).performClick();
        Intent start = shadowOf(info).getNextStartedActivity();
        assertEquals(AccountStatusActivity.class.getName(), start.getComponent().getClassName());
        AccountStatusActivity status = Robolectric.buildActivity(AccountStatusActivity.class, start).setup().get();
        String[] options = app.getResources().getStringArray(com.dalmemex.R.array.profile_status_list);
        shadowOf((ListView) status.findViewById(android.R.id.list)).performItemClick(1);
        assertTrue(status.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(status).getResultCode());
        assertEquals(options[1], shadowOf(status).getResultIntent().getStringExtra("message"));

        shadowOf(info).receiveResult(start, Activity.RESULT_OK, shadowOf(status).getResultIntent());
        assertEquals(options[1], AccountsUtils.getProfileStatus(app, phone));
        TestDriver.await(() -> shadowOf(info).getResultCode() == Activity.RESULT_OK, 15);
        AsyncRequest.Payload lookup = new AsyncRequest.Payload();
        QueryProfileRequest.start(lookup, 2, phone);
        TestDriver.await(() -> lookup.bundle != null, 10);
        ArrayList<QueryProfileRequest.Item> items = lookup.bundle.getParcelableArrayList("items");
        assertEquals(options[1], items.get(0).profileStatus);
    }
}
