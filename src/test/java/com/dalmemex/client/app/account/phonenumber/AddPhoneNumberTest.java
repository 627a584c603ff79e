package com.dalmemex.client.app.account.phonenumber;

import static com.dalmemex.TestDriver.message;
import static com.dalmemex.TestDriver.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dalmemex.AppHost;
import com.dalmemex.DeviceDialogs;
import com.dalmemex.OldUsers;
import com.dalmemex.TestDriver;
import com.dalmemex.client.R;
import com.dalmemex.client.app.account.chaatznumber.AutoRegDalmemexNumberActivity;
import com.dalmemex.client.app.info.AccountInfoActivityNew;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.wallet.MyWalletActivity;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.NavigationUtils;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** The older add-phone-number page: number, SMS code, the new account's profile, its Dalmemex number. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDialogs.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AddPhoneNumberTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
    }

    /** Opens the page from the wallet and types the number in, not yet submitted. */
    private AddPhoneNumberActivity open(String countryCode, String national) {
        MyWalletActivity from = Robolectric.buildActivity(MyWalletActivity.class).get();
        NavigationUtils.finishAllstartAddPhoneNumberActivity(from);
        AddPhoneNumberActivity add = Robolectric.buildActivity(AddPhoneNumberActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.country_code_input)).setText(countryCode);
        ((EditText) add.findViewById(R.id.phone_number_input)).setText(national);
        return add;
    }

    @Test
    public void aNewNumberIsActivatedAndGetsItsProfileAndDalmemexNumber() throws Exception {
        String national = "791112" + String.format("%04d", (System.nanoTime() / 1000) % 10000);
        AddPhoneNumberActivity add = open("+44", national);
        assertTrue(add.findViewById(R.id.done_button).isEnabled());
        add.findViewById(R.id.done_button).performClick();
        assertTrue(message(shown()).contains(national.substring(6)));
        shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(OldUsers.await(15, () -> shadowOf(add).peekNextStartedActivity() != null));
        Intent activate = shadowOf(add).getNextStartedActivity();
        assertEquals(ActivatePhoneNumberActivityNew.class.getName(), activate.getComponent().getClassName());

        ActivatePhoneNumberActivityNew code = Robolectric.buildActivity(ActivatePhoneNumberActivityNew.class, activate).setup().get();
        JsonArray sent = GsonHelper.fromJson(TestDriver.request("GET", "/_test/outbox?phone=44" + national, null, null), JsonArray.class);
        ((EditText) code.findViewById(R.id.phone_number_entry)).setText(sent.get(sent.size() - 1).getAsJsonObject().get("code").getAsString());
        code.findViewById(R.id.menu_submit).performClick();
        String added = app.getString(R.string.msg_new_account_added);
        assertTrue(OldUsers.await(15, () -> shown() != null && message(shown()).equals(added)));
        shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(add).receiveResult(activate, Activity.RESULT_OK, shadowOf(code).getResultIntent());

        Intent profile = shadowOf(add).getNextStartedActivity();
        assertEquals(AccountInfoActivityNew.class.getName(), profile.getComponent().getClassName());
        assertEquals("44" + national, profile.getStringExtra("uuid"));
        String number = profile.getStringExtra("dalmemex_number");
        AccountInfoActivityNew info = Robolectric.buildActivity(AccountInfoActivityNew.class, profile).setup().get();
        assertFalse(info.isFinishing());

        shadowOf(add).receiveResult(profile, Activity.RESULT_OK, new Intent().putExtra("uuid", "44" + national));
        Intent reg = shadowOf(add).getNextStartedActivity();
        assertEquals(AutoRegDalmemexNumberActivity.class.getName(), reg.getComponent().getClassName());
        assertEquals(number, reg.getStringExtra("dalmemex_number"));
        assertTrue(add.isFinishing());
    }

    @Test
    public void aDropCallCodeIsVerifiedAndItsProgressGoes() throws Exception {
        String national = "791113" + String.format("%04d", (System.nanoTime() / 1000) % 10000);
        AddPhoneNumberActivity add = open("+44", national);
        add.findViewById(R.id.done_button).performClick();
        shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(OldUsers.await(15, () -> shadowOf(add).peekNextStartedActivity() != null));
        Intent activate = shadowOf(add).getNextStartedActivity();
        JsonArray sent = GsonHelper.fromJson(TestDriver.request("GET", "/_test/outbox?phone=44" + national, null, null), JsonArray.class);
        activate.setAction(ActivatePhoneNumberActivityNew.ACTION_ACTIVATE_DROPCALL)
                .putExtra("pass", sent.get(sent.size() - 1).getAsJsonObject().get("code").getAsString());

        Robolectric.buildActivity(ActivatePhoneNumberActivityNew.class, activate).setup();
        String added = app.getString(R.string.msg_new_account_added);
        assertTrue(OldUsers.await(15, () -> shown() != null && message(shown()).equals(added)));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void aCodeTheServerDoesNotSendIsShownAsAnError() throws Exception {
        String national = "791114" + String.format("%04d", (System.nanoTime() / 1000) % 10000);
        AddPhoneNumberActivity add = open("+44", national);
        add.findViewById(R.id.done_button).performClick();
        // The stub sends no code once a number reaches its limit of sends, here none.
        System.setProperty("stub.verify.limit", "0");
        try {
            shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String notSent = app.getString(R.string.add_phone_number_index_error_SMS);
            assertTrue(OldUsers.await(15, () -> shown() != null && notSent.equals(message(shown()))));
        } finally {
            System.clearProperty("stub.verify.limit");
        }
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void aNumberAlreadyAddedIsRefused() {
        AccountsUtils.addPhoneNumber(app, "12025550143", "1", "2025550143");
        AccountsUtils.setAccountStatus(app, "12025550143", 1);
        AddPhoneNumberActivity add = open("1", "2025550143");
        add.findViewById(R.id.done_button).performClick();
        assertEquals(app.getString(R.string.add_phone_number_error_phone_number_exist), message(shown()));
    }
}
