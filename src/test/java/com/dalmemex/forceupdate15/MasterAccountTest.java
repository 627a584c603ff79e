package com.dalmemex.forceupdate15;

import static com.dalmemex.TestDriver.message;
import static com.dalmemex.TestDriver.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmemex.AppHost;
import com.dalmemex.DeviceDialogs;
import com.dalmemex.OldUsers;
import com.dalmemex.SharedPrefs;
import com.dalmemex.client.R;
import com.dalmemex.client.app.ForceUpdateOnlyOneCnActivity;
import com.dalmemex.client.app.GlobalDialogActivity;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.app.account.chaatznumber.AutoRegDalmemexNumberActivity;
import com.dalmemex.provider.ProfilesContract;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.QueryDalmemexNumberJidRequest;
import com.dalmemex.util.DalmemexNumberHelper;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/** Master-account upgrade screens: a Dalmemex ID, the master account, the one-number update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDialogs.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS, which trusts the stub's certificate
public class MasterAccountTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private OldUsers ann;

    @Before
    public void setUp() throws Exception {
        AppHost.bindChatService();
        ann = OldUsers.create("Ann Master", "hi");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("avjvVZkP34KpTupX", Prefs.encrypt(ann.chatId)).putString(SharedPrefs.SERVER, ChatServer.DOMAIN).commit();
        AccountsUtils.addPhoneNumber(app, ann.phone, "1", ann.phone);
    }

    private SetDalmemexIDActivity enterId(String id) {
        SetDalmemexIDActivity activity = Robolectric.buildActivity(SetDalmemexIDActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.chaatzid_input)).setText(id);
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        return activity;
    }

    @Test
    public void freeIdThenMasterAccountGetsANumberAndRegistersIt() {
        String id = "ann" + OldUsers.newNumber();
        SetDalmemexIDActivity setId = enterId(id);
        assertEquals(id, message(shown()));
        shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(OldUsers.await(10, () -> shadowOf(setId).peekNextStartedActivity() != null));
        Intent next = shadowOf(setId).getNextStartedActivity();
        assertEquals(SelectMasterAcActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("dalmemex_id"));

        SelectMasterAcActivity master = Robolectric.buildActivity(SelectMasterAcActivity.class, next).setup().get();
        ListView list = master.findViewById(R.id.listpane);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        assertTrue(OldUsers.await(15, () -> shadowOf(master).peekNextStartedActivity() != null));
        Intent reg = shadowOf(master).getNextStartedActivity();
        assertEquals(AutoRegDalmemexNumberActivity.class.getName(), reg.getComponent().getClassName());
        String number = reg.getStringExtra("dalmemex_number");
        assertTrue(number, number.startsWith("*"));
        assertEquals(ann.phone, reg.getStringExtra("uuid"));
        assertEquals(1, AccountsUtils.getStatus(app, number));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("upgrade_version_15", true));
    }

    @Test
    public void idConfirmedAfterARotationStillGoesToTheMasterAccountScreen() {
        String id = "ann" + OldUsers.newNumber();
        ActivityController<SetDalmemexIDActivity> controller = Robolectric.buildActivity(SetDalmemexIDActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.chaatzid_input)).setText(id);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_done);
        SetDalmemexIDActivity setId = controller.recreate().get();
        assertEquals(id, message(shown()));
        shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(OldUsers.await(10, () -> shadowOf(setId).peekNextStartedActivity() != null));
        assertEquals(id, shadowOf(setId).getNextStartedActivity().getStringExtra("dalmemex_id"));
    }

    @Test
    public void idsTakenOrTooShortAreRefused() throws Exception {
        SetDalmemexIDActivity tooShort = enterId("a!b");
        assertEquals(tooShort.getString(R.string.toast_invalid_dalmemex_id), ShadowToast.getTextOfLatestToast());
        assertNull(shown());

        String taken = "bo" + OldUsers.newNumber();
        assertEquals(201, OldUsers.create("Bo Master", "hi").giveNumber(taken, OldUsers.newNumber()));
        enterId(taken);
        shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String used = app.getString(R.string.dialog_cid_used_message);
        assertTrue(OldUsers.await(10, () -> shown() != null && message(shown()).equals(used)));

        shown().dismiss();   // the ID taken by the time the master account is picked
        SelectMasterAcActivity master = Robolectric.buildActivity(SelectMasterAcActivity.class,
                new Intent(app, SelectMasterAcActivity.class).putExtra("dalmemex_id", taken)).setup().get();
        ListView list = master.findViewById(R.id.listpane);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        assertTrue(OldUsers.await(15, () -> shown() != null && message(shown()).equals(used)));
    }

    @Test
    public void anExpiredPhoneNumberIsNotOfferedAsMasterAccount() {
        String expired = OldUsers.newNumber();
        AccountsUtils.addPhoneNumber(app, expired, "1", expired);
        AccountsUtils.setAccountStatus(app, expired, 3);
        SelectMasterAcActivity master = Robolectric.buildActivity(SelectMasterAcActivity.class,
                new Intent(app, SelectMasterAcActivity.class).putExtra("dalmemex_id", "ann" + OldUsers.newNumber())).setup().get();
        ListView list = master.findViewById(R.id.listpane);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void oneNumberUpdateActivatesThePickedAccount() {
        String old = "*" + OldUsers.newNumber();
        AccountsUtils.addDalmemexNumber(app, old, ann.phone);
        AccountsUtils.setAccountStatus(app, old, 1);
        ForceUpdateOnlyOneCnActivity activity = Robolectric.buildActivity(ForceUpdateOnlyOneCnActivity.class).setup().get();
        assertEquals(3, AccountsUtils.getStatus(app, old));
        assertEquals(app.getString(R.string.new_update_message_msg), message(shown()));
        shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ListView list = activity.getListView();
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        String success = app.getString(R.string.success_msg_desc);
        assertTrue(OldUsers.await(15, () -> shown() != null && message(shown()).equals(success)));
        assertEquals(1, AccountsUtils.getEnabledVisibleDalmemexNum(app).size());
        shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TabFragmentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void transferRequestAcceptedThenSuccessNoticeShown() {
        String number = "*" + OldUsers.newNumber();
        AccountsUtils.addDalmemexNumber(app, number, ann.phone);
        String kept = "*" + OldUsers.newNumber();   // a number this device keeps, not yet bound on the server
        AccountsUtils.addDalmemexNumber(app, kept, ann.phone);
        AccountsUtils.setAccountStatus(app, kept, 1);
        long id = DalmemexNumberHelper.saveRequest(app, "p1", "bob@" + ChatServer.DOMAIN, 1, 201, number, "Pixel", "359", "");
        GlobalDialogActivity.displayTransferDalmemexNumberDialog(app, event(id));
        GlobalDialogActivity activity = Robolectric.buildActivity(GlobalDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.request_dalmemex_number_dialog_message, number, "Pixel", "359"), message(shown()));
        shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(5, AccountsUtils.getStatus(app, number));
        assertEquals(ProfilesContract.Events.STATUS_REPLIED, status(id));
        assertTrue(OldUsers.await(15, () -> ann.jid().equals(jidOf(kept))));   // the device's accounts bound to its JID

        ContentValues cv = new ContentValues();
        cv.put("packet_id", "p2");
        cv.put("date", System.currentTimeMillis());
        cv.put("status", 1);
        cv.put("type", 203);
        cv.put("priority", 1000);
        cv.put("data", "{\"dalmemex_number\":\"" + number + "\",\"message\":\"moved\"}");
        long notice = ContentUris.parseId(app.getContentResolver().insert(ProfilesContract.Events.CONTENT_URI, cv));
        GlobalDialogActivity.displayTransferDalmemexNumberSuccessDialog(app, event(notice));
        assertEquals(ProfilesContract.Events.STATUS_READ, status(notice));
        GlobalDialogActivity done = Robolectric.buildActivity(GlobalDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.transfer_dalmemex_number_success_msg, number), message(shown()));
        shown().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.isFinishing());
    }

    /** The JID that the server's get_chanum_jid answers for the number. */
    private static String jidOf(String number) {
        AsyncRequest.Payload payload = new AsyncRequest.Payload();
        QueryDalmemexNumberJidRequest.start(payload, 1, number);
        OldUsers.await(10, () -> payload.bundle != null);
        return payload.bundle.getString("jid");
    }

    private Cursor event(long id) {
        Cursor c = app.getContentResolver().query(ProfilesContract.Events.CONTENT_URI, null, "_id=?", new String[] { String.valueOf(id) }, null);
        c.moveToFirst();
        return c;
    }

    private int status(long id) {
        try (Cursor c = event(id)) {
            return c.getInt(c.getColumnIndexOrThrow("status"));
        }
    }
}
