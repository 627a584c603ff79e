package com.dalmemex.client.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmemex.AppHost;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.controller.account.AccountManager;

import com.dalmemex.service.xmpp.IChatService;
import com.dalmemex.service.xmpp.ConnectionState;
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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;

/** Registration by phone and SMS code. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private RegistrationActivity reg;
    private ViewPager pager;
    private IChatService chat;

    @Before
    public void open() throws Exception {
        stubserver.StubServer.ensureRunning();
        chat = IChatService.Stub.asInterface(AppHost.bindChatService().onBind(new Intent()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
    }

    private void start() {
        reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        pager = reg.findViewById(R.id.pager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @After
    public void signOut() {
        TestDriver.signOut();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Types a new Hong Kong number on the phone page and asks for its SMS code; returns the national number. */
    private String enterNumber() {
        String number = "63" + (100000 + new Random().nextInt(899999));
        ((TextView) reg.findViewById(R.id.country_code)).setText("852");
        ((EditText) reg.findViewById(R.id.number)).setText(number);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(reg.findViewById(R.id.btn_next).isEnabled());
        reg.findViewById(R.id.btn_next).performClick();
        TestDriver.dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestDriver.await(() -> pager.getCurrentItem() == 2, 10);
        return number;
    }

    private boolean online() {
        try {
            return chat.getConnectionState() == ConnectionState.AUTHENTICATED;
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private static JsonObject sent(String phone) throws Exception {
        JsonArray sent = GsonHelper.fromJson(TestDriver.request("GET", "/_test/outbox?phone=" + phone, null, null), JsonArray.class);
        return sent.get(sent.size() - 1).getAsJsonObject();
    }

    private static String sentCode(String phone) throws Exception {
        return sent(phone).get("code").getAsString();
    }

    @Test
    public void signUpByPhoneAndSmsCodeRefusesAWrongCode() throws Exception {
        start();
        reg.findViewById(R.id.btn_phone_number).performClick();
        TestDriver.await(() -> pager.getCurrentItem() == 1, 5);
        String number = enterNumber();
        String phone = "852" + number;
        assertEquals(number, prefs().getString("pending_national_number", null));

        EditText code = reg.findViewById(R.id.verify_et);
        code.setText("0000".equals(sentCode(phone)) ? "1111" : "0000");
        TestDriver.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 20);
        TestDriver.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, pager.getCurrentItem());

        code.setText(sentCode(phone));
        TestDriver.await(() -> pager.getCurrentItem() == 3, 20);
        assertEquals(phone, AccountManager.getInstance().getAccountInfo().getPhoneNumber().get(0));
        assertEquals("852", prefs().getString("default_ccc", null));
        assertEquals(null, prefs().getString("pending_national_number", null));
        TestDriver.await(() -> online(), 20);

        ((EditText) reg.findViewById(R.id.profile_name)).setText("Rena");
        reg.findViewById(R.id.btn_next).performClick();
        TestDriver.await(() -> pager.getCurrentItem() == 4, 20);
        assertEquals("Rena", TestDriver.call("GET", "/v1/user", TestDriver.token(), null).get("display_name").getAsString());

        reg.findViewById(R.id.tv_stay_alone).performClick();
        TestDriver.await(reg::isFinishing, 5);
        assertTrue(prefs().getBoolean("t_and_c_accepted", false));
        assertEquals(TabFragmentActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callMeRestartsTheWaitAndStopsAtTheCallLimit() throws Exception {
        String number = "94" + (100000 + new Random().nextInt(899999));
        prefs().edit().putString("pending_country_code", "852").putString("pending_national_number", number).commit();
        start();
        assertEquals(2, pager.getCurrentItem());
        TextView callMe = reg.findViewById(R.id.btn_call_now);
        TestDriver.await(callMe::isEnabled, 5);

        callMe.performClick();
        TestDriver.await(() -> !callMe.isEnabled(), 20);
        assertEquals("call", sent("852" + number).get("channel").getAsString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        assertTrue(callMe.isEnabled());

        for (int i = 1; i < 5; i++) {
            TestDriver.call("POST", "/v1/verification/call", null, "{\"phone_number\":\"852" + number + "\"}");
        }
        callMe.performClick();
        TestDriver.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 20);
        assertEquals(reg.getString(R.string.reg_dlg_call_me_request_failed_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(callMe.isEnabled());
    }

    @Test
    public void theMeTabAddsASecondNumberAndRemovesOne() throws Exception {
        JsonObject me = TestDriver.signIn("Ada");
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabFragmentActivity.class).putExtra("page_num", 3)).setup().get();
        tabs.findViewById(R.id.add_new_phone_number).performClick();
        Intent add = shadowOf(tabs).getNextStartedActivity();
        assertEquals(RegistrationActivity.ACTION_ADD_PHONE_NUMBER_ONLY, add.getIntExtra("action", 0));
        reg = Robolectric.buildActivity(RegistrationActivity.class, add).setup().get();
        pager = reg.findViewById(R.id.pager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, pager.getCurrentItem());
        String number = enterNumber();
        ((EditText) reg.findViewById(R.id.verify_et)).setText(sentCode("852" + number));
        TestDriver.await(() -> shadowOf(reg).peekNextStartedActivity() != null, 20);
        assertEquals(TabFragmentActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, AccountManager.getInstance().getAccountInfo().getPhoneNumber().size());

        shadowOf(tabs).receiveResult(add, android.app.Activity.RESULT_OK, null);
        TestDriver.await(() -> row(tabs, "852" + number) != null, 5);
        row(tabs, me.get("phone").getAsString()).performClick();
        TestDriver.dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestDriver.await(() -> row(tabs, me.get("phone").getAsString()) == null, 20);
        assertEquals("[\"852" + number + "\"]", TestDriver.call("GET", "/v1/user", TestDriver.token(), null).get("phone_numbers").toString());
    }

    private static View row(TabFragmentActivity tabs, String phone) {
        ArrayList<View> found = new ArrayList<>();
        tabs.getWindow().getDecorView().findViewsWithText(found, phone, View.FIND_VIEWS_WITH_TEXT);
        View row = found.isEmpty() ? null : found.get(0);
        while (row != null && !(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }
}
