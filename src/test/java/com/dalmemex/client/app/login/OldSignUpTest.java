package com.dalmemex.client.app.login;

import static com.dalmemex.TestDriver.message;
import static com.dalmemex.TestDriver.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmemex.AppHost;
import com.dalmemex.DeviceDialogs;
import com.dalmemex.OldUsers;
import com.dalmemex.SharedPrefs;
import com.dalmemex.client.R;
import com.dalmemex.client.app.MainActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MainScreen;
import com.dalmemex.client.app.WelcomeActivity;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.client.app.account.chaatznumber.AutoRegDalmemexNumberActivity;
import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.client.app.account.phonenumber.ActivatePhoneNumberActivityNew;
import com.dalmemex.client.app.account.phonenumber.AddPhoneByDropCallActivity;
import com.dalmemex.provider.ProfilesContract;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.QueryProfileRequest;
import com.dalmemex.request.SubmitSmsgwAndRawDeviceDataRequest;
import com.dalmemex.security.AES;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Prefs;
import com.dalmemex.provider.util.WalletUtils;
import com.facebook.AccessToken;
import com.facebook.login.FacebookLoginStandIn;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Old sign-up and phone activation: the login page's number, the SMS code, the call. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDialogs.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS, which trusts the stub's certificate
public class OldSignUpTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
    }

    private static String lastCode(String phone) throws Exception {
        List<?> out = new Gson().fromJson(new InputStreamReader(new URL("http://localhost:18080/_test/outbox?phone=" + phone).openStream()), List.class);
        return out.isEmpty() ? null : (String) ((Map<?, ?>) out.get(out.size() - 1)).get("code");
    }

    @Test
    public void loginPageGivesTheOnlyPhoneANumberAndRegistersItsProfile() throws Exception {
        OldUsers ann = OldUsers.create("Ann Login", "hi");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("avjvVZkP34KpTupX", Prefs.encrypt(ann.chatId)).putString(SharedPrefs.SERVER, ChatServer.DOMAIN).commit();
        String own = OldUsers.newNumber();
        assertEquals(201, ann.giveNumber(own));
        DalmemexSessionManager.getInstance().updateDalmemexId(ann.id, "*" + own);
        AccountsUtils.addPhoneNumber(app, ann.phone, "1", ann.phone);
        AccountsUtils.setProfileName(app, ann.phone, "Ann Phone");

        LoginPageActivity login = Robolectric.buildActivity(LoginPageActivity.class).setup().get();
        login.findViewById(R.id.button_dalmemex_connect).performClick();
        assertTrue(OldUsers.await(15, () -> shadowOf(login).peekNextStartedActivity() != null));
        Intent reg = shadowOf(login).getNextStartedActivity();
        assertEquals(AutoRegDalmemexNumberActivity.class.getName(), reg.getComponent().getClassName());
        String number = reg.getStringExtra("dalmemex_number");
        assertEquals(ann.phone, reg.getStringExtra("uuid"));

        Robolectric.buildActivity(AutoRegDalmemexNumberActivity.class, reg).setup();
        assertTrue(OldUsers.await(15, () -> "Ann Phone".equals(AccountsUtils.getProfileName(app, number))));
        AsyncRequest.Payload lookup = new AsyncRequest.Payload();
        QueryProfileRequest.start(lookup, 2, number);
        assertTrue(OldUsers.await(10, () -> lookup.bundle != null));
        ArrayList<QueryProfileRequest.Item> items = lookup.bundle.getParcelableArrayList("items");
        assertEquals("Ann Phone", items.get(0).profileName);
    }

    @Test
    public void smsCodeActivatesThePhoneAndWrongCodesAreRefused() throws Exception {
        String national = "666" + String.format("%07d", (System.nanoTime() / 1000) % 10000000);
        AsyncRequest.Payload smsgw = new AsyncRequest.Payload();
        SubmitSmsgwAndRawDeviceDataRequest.start(smsgw, 1, 0, "1", national);
        assertTrue(OldUsers.await(10, () -> smsgw.bundle != null));
        assertTrue(smsgw.bundle.getBoolean("status"));
        String code = lastCode("1" + national);

        Intent start = new Intent(app, ActivatePhoneNumberActivityNew.class).putExtras(smsgw.bundle);
        ActivityController<ActivatePhoneNumberActivityNew> controller = Robolectric.buildActivity(ActivatePhoneNumberActivityNew.class, start).setup();
        ActivatePhoneNumberActivityNew activity = controller.get();
        EditText entry = activity.findViewById(R.id.phone_number_entry);

        entry.setText(code.equals("000000") ? "111111" : "000000");
        activity.findViewById(R.id.menu_submit).performClick();
        String incorrect = app.getString(R.string.msg_verify_code_incorrect);
        assertTrue(OldUsers.await(15, () -> shown() != null && message(shown()).equals(incorrect)));
        shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        entry.setText(code);
        activity.findViewById(R.id.menu_submit).performClick();
        String added = app.getString(R.string.msg_new_account_added);
        assertTrue(OldUsers.await(15, () -> shown() != null && message(shown()).equals(added)));
        assertEquals(ProfilesContract.Accounts.STATUS_ENABLED, AccountsUtils.getStatus(app, "1" + national));
        shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String number = shadowOf(activity).getResultIntent().getStringExtra("dalmemex_number");
        assertTrue(number, number.startsWith("*"));
        assertEquals(ProfilesContract.Accounts.STATUS_ENABLED, AccountsUtils.getStatus(app, number));
    }

    @Test
    public void anActivationLinkFromTheDropCallActivatesThePhone() throws Exception {
        String national = "668" + String.format("%07d", (System.nanoTime() / 1000) % 10000000);
        AsyncRequest.Payload smsgw = new AsyncRequest.Payload();
        SubmitSmsgwAndRawDeviceDataRequest.start(smsgw, 1, 0, "1", national);
        assertTrue(OldUsers.await(10, () -> smsgw.bundle != null));
        String token = new AES(app.getString(R.string.http_security_key)).encrypt("1" + national + ":" + lastCode("1" + national));
        AddPhoneByDropCallActivity drop = Robolectric.buildActivity(AddPhoneByDropCallActivity.class,
                new Intent(app, AddPhoneByDropCallActivity.class).setData(Uri.parse("http://localhost/activation?t=" + token))).setup().get();
        Intent activate = shadowOf(drop).getNextStartedActivity();
        assertEquals("1" + national, activate.getStringExtra("uuid"));
        Robolectric.buildActivity(ActivatePhoneNumberActivityNew.class, activate).setup();
        String added = app.getString(R.string.msg_new_account_added);
        assertTrue(OldUsers.await(15, () -> shown() != null && message(shown()).equals(added)));
        assertEquals(ProfilesContract.Accounts.STATUS_ENABLED, AccountsUtils.getStatus(app, "1" + national));
    }

    @Test
    public void theEarnHintIsPlainTextUntilThePhoneBookHoldsContacts() throws Exception {
        OldUsers ann = OldUsers.create("Ann Earn", "hi");
        MainScreen.addressBook();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("40445");   // India
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        welcome.findViewById(R.id.btn_signup_phone).performClick();
        LoginPageActivity login = Robolectric.buildActivity(LoginPageActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
        TextView hint = login.findViewById(R.id.earn_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(app.getString(R.string.earn_hint_default), hint.getText().toString());

        MainScreen.addressBook("Ann", "+" + ann.phone);
        MainApplication.getInstance().getContactManager().reload(app, true);
        assertTrue(OldUsers.await(10, () -> ProfilesUtils.queryAllPhoneBookUser(app) == 1));
        login = Robolectric.buildActivity(LoginPageActivity.class).setup().get();
        assertEquals(app.getString(R.string.earn_hint, WalletUtils.getCanEarnMoney(app), 1),
                ((TextView) login.findViewById(R.id.earn_hint)).getText().toString());
    }

    @Test
    public void callMeSendsACodeByCall() throws Exception {
        String national = "667" + String.format("%07d", (System.nanoTime() / 1000) % 10000000);
        Intent start = new Intent(app, ActivatePhoneNumberActivityNew.class)
                .putExtra("country_code", "1").putExtra("national_number", national).putExtra("uuid", "1" + national);
        ActivatePhoneNumberActivityNew activity = Robolectric.buildActivity(ActivatePhoneNumberActivityNew.class, start).setup().get();
        activity.findViewById(R.id.resend_btn_container).performClick();
        assertTrue(OldUsers.await(15, () -> {
            try {
                return lastCode("1" + national) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        TextView countdown = activity.findViewById(R.id.countdown_text);
        String twoMinutes = app.getString(R.string.msg_waiting_for_verification_code_called_p1, 120);
        String lessOne = app.getString(R.string.msg_waiting_for_verification_code_called_p1, 119);
        assertTrue(OldUsers.await(5, () -> countdown.getText().toString().equals(twoMinutes) || countdown.getText().toString().equals(lessOne)));
    }

    @Test
    public void facebookSignInOnTheLoginPageBringsItsGraphNameAndPicture() throws Exception {
        FacebookLoginStandIn.pointGraphAtStub();
        LoginPageActivity login = Robolectric.buildActivity(LoginPageActivity.class).setup().get();
        login.findViewById(R.id.fblogin_button).performClick();
        Intent dialog = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(dialog, Activity.RESULT_OK, FacebookLoginStandIn.signIn(dialog));
        assertTrue(OldUsers.await(15, () -> shadowOf(login).peekNextStartedActivity() != null));
        String fbId = AccessToken.getCurrentAccessToken().getUserId();
        Intent reg = shadowOf(login).getNextStartedActivity();
        LoginManager.getInstance().logOut();
        assertEquals("Facebook " + fbId.substring(fbId.length() - 4), reg.getStringExtra("NAME"));
        assertTrue(reg.getStringExtra("THUMBNAIL").endsWith("/" + fbId + "/picture"));
    }

    @Test
    public void facebookSignUpLinksTheAccountAndSavesItsProfile() throws Exception {
        OldUsers ann = OldUsers.create("Ann Device", "hi");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("avjvVZkP34KpTupX", Prefs.encrypt(ann.chatId)).putString(SharedPrefs.SERVER, ChatServer.DOMAIN).commit();
        String fbId = OldUsers.newNumber();
        // the Facebook account was on this device before: its name and country are kept
        AccountsUtils.addDalmemexNumber(app, "*fb" + fbId, "");
        AccountsUtils.setProfileName(app, "*fb" + fbId, "Ann Facebook");
        AccountsUtils.setAccountCountry(app, "*fb" + fbId, "United States");
        LoginPageActivity login = Robolectric.buildActivity(LoginPageActivity.class).setup().get();
        NavigationUtils.startRegFbAccountActivity(login, fbId, "Ann F.", "", "fb-token");
        RegFbAccountActivity reg = Robolectric.buildActivity(RegFbAccountActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("Ann Facebook", ((TextView) reg.findViewById(R.id.reg_form_name)).getText().toString());
        ((EditText) reg.findViewById(R.id.reg_form_dalmemexId)).setText("ann" + fbId);
        shadowOf(reg).clickMenuItem(R.id.menu_submit);

        String welcome = app.getString(R.string.reg_welcome_to);
        assertTrue(OldUsers.await(15, () -> shown() != null && message(shown()).equals(welcome)));
        assertEquals(ProfilesContract.Accounts.STATUS_ENABLED, AccountsUtils.getStatus(app, "fb" + fbId));
        AsyncRequest.Payload lookup = new AsyncRequest.Payload();
        QueryProfileRequest.start(lookup, 2, "fb" + fbId);
        assertTrue(OldUsers.await(10, () -> lookup.bundle != null));
        ArrayList<QueryProfileRequest.Item> items = lookup.bundle.getParcelableArrayList("items");
        assertEquals("Ann Facebook", items.get(0).profileName);
        shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
    }
}
