package com.dalmemex.client.app.deprecated;

import static com.dalmemex.TestDriver.message;
import static com.dalmemex.TestDriver.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.dalmemex.AppHost;
import com.dalmemex.DeviceDialogs;
import com.dalmemex.OldUsers;
import com.dalmemex.TestDriver;
import com.dalmemex.client.R;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Prefs;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;

/** The older activation screen: after its wait it calls the number with a code; a wrong code is refused, the right one activates. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDialogs.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivatePhoneNumberTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
    }

    private static JsonArray outbox(String phone) throws Exception {
        return GsonHelper.fromJson(TestDriver.request("GET", "/_test/outbox?phone=" + phone, null, null), JsonArray.class);
    }

    @Test
    public void aCalledCodeIsTypedAndVerified() throws Exception {
        String national = "202555" + String.format("%04d", (System.nanoTime() / 1000) % 10000);
        Intent intent = new Intent(app, ActivatePhoneNumberActivity.class).putExtra("country_index", 0)
                .putExtra("country_code", "1").putExtra("national_number", national).putExtra("uuid", "1" + national);
        Bundle waited = new Bundle();
        waited.putLong("call_me_timeout", 0); // recreated after the call-me wait ran out
        ActivatePhoneNumberActivity screen = Robolectric.buildActivity(ActivatePhoneNumberActivity.class, intent).setup(waited).get();
        shadowOf(Looper.getMainLooper()).idle();
        View callMe = screen.findViewById(R.id.btn_call_me);
        assertEquals(View.VISIBLE, callMe.getVisibility());
        callMe.performClick();
        assertTrue(OldUsers.await(15, () -> callMe.getVisibility() == View.GONE
                && screen.findViewById(R.id.call_me_countdown).getVisibility() == View.VISIBLE));
        JsonArray sent = outbox("1" + national);
        String code = sent.get(sent.size() - 1).getAsJsonObject().get("code").getAsString();

        EditText entry = screen.findViewById(R.id.activation_code);
        View verify = screen.findViewById(R.id.btn_verify);
        entry.setText("12345");
        assertFalse(verify.isEnabled());
        entry.setText(code.equals("111111") ? "222222" : "111111");
        verify.performClick();
        String wrong = app.getString(R.string.d_incorrect_verfication_code);
        assertTrue(OldUsers.await(15, () -> shown() != null && message(shown()).equals(wrong)));
        shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        entry.setText(code);
        assertTrue(verify.isEnabled());
        verify.performClick();
        assertTrue(OldUsers.await(15, () -> AccountsUtils.getId(app, "1" + national) > 0));
        String password = PreferenceManager.getDefaultSharedPreferences(app).getString("kxQSFf9KCC7LYmnw", null);
        assertFalse(TextUtils.isEmpty(Prefs.decrypt(password)));
    }

    @Test
    public void aCallAskedForJustBeforeTheScreenTurnsIsShownOnTheTurnedScreen() throws Exception {
        String national = "202555" + String.format("%04d", (System.nanoTime() / 1000) % 10000);
        Intent intent = new Intent(app, ActivatePhoneNumberActivity.class).putExtra("country_index", 0)
                .putExtra("country_code", "1").putExtra("national_number", national).putExtra("uuid", "1" + national);
        Bundle waited = new Bundle();
        waited.putLong("call_me_timeout", 0);
        ActivityController<ActivatePhoneNumberActivity> controller = Robolectric.buildActivity(ActivatePhoneNumberActivity.class, intent).setup(waited);
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(R.id.btn_call_me).performClick();
        ActivatePhoneNumberActivity turned = controller.recreate().get(); // the reply comes back after the turn
        assertTrue(OldUsers.await(15, () -> turned.findViewById(R.id.btn_call_me).getVisibility() == View.GONE
                && turned.findViewById(R.id.call_me_countdown).getVisibility() == View.VISIBLE));
    }
}
