package com.dalmemex.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmemex.AppHost;
import com.dalmemex.OldUsers;
import com.dalmemex.R;
import com.dalmemex.client.app.dalmemex_point.RedeemPointsActivity;
import com.dalmemex.client.app.dalmemex_point.TelecomActivity;
import com.dalmemex.client.controller.AppConfigManager;
import com.dalmemex.provider.util.WalletUtils;
import com.dalmemex.util.TelecomUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** Wallet: events and credits from the Go batch, redeeming points to a SIM card, the operator list. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS, which trusts the stub's certificate
public class MyWalletActivityTest {
    private OldUsers ann;

    @Before
    public void setUp() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
        ann = OldUsers.create("Ann Wallet", "hi").goSession();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCreditsAndEventsOfTheInvitations() throws Exception {
        String cara = OldUsers.newPhone();
        ann.invite(cara);
        OldUsers.create("Cara Joined", "hi", cara);
        ann.invite(OldUsers.create("Bob Known", "hi").phone);
        ann.invite(OldUsers.newPhone());

        MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        ListView events = wallet.findViewById(R.id.eventList);
        assertTrue(OldUsers.await(10, () -> events.getVisibility() == View.VISIBLE));
        assertEquals("10", ((TextView) wallet.findViewById(R.id.creditsText)).getText().toString());
        assertEquals(2, events.getAdapter().getCount());
        View newest = events.getAdapter().getView(0, null, events);
        assertEquals(wallet.getString(R.string.event_payer_title_not_new), text(newest, R.id.title));
        View joined = events.getAdapter().getView(1, null, events);
        assertEquals("Cara Joined joined from your invitation.", text(joined, R.id.description));
        assertEquals("+", text(joined, R.id.change_text));
        assertEquals("10", text(joined, R.id.amount));
    }

    @Test
    public void anEmptyWalletShowsNoEventsAndRedeemingAsksForAPhoneNumber() {
        MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class).setup().get();
        assertTrue(OldUsers.await(10, () -> wallet.findViewById(R.id.emptyScrollView).getVisibility() == View.VISIBLE));
        assertEquals("0", ((TextView) wallet.findViewById(R.id.creditsText)).getText().toString());

        wallet.findViewById(R.id.reward).performClick();
        Intent next = shadowOf(wallet).getNextStartedActivity();
        assertEquals("com.dalmemex.client.app.account.phonenumber.AddPhoneNumberActivity", next.getComponent().getClassName());
        assertTrue(wallet.isFinishing());
    }

    private static RedeemPointsActivity redeem(double points) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RedeemPointsActivity.class).putExtra("current_points", points);
        return Robolectric.buildActivity(RedeemPointsActivity.class, intent).setup().get();
    }

    @Test
    public void aNewNumberGetsAPageThatRedeemsInStepsOfTenUpToTheCredits() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("default_ccc", "1").commit();
        RedeemPointsActivity activity = redeem(25);
        shadowOf(activity).clickMenuItem(R.id.menu_new_topup);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment add = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(
                "com.dalmemex.client.app.fragment.dialog.recharge.AddNewSimDialogFragment");
        Button submit = add.getDialog().findViewById(R.id.submit_button);
        EditText number = add.getDialog().findViewById(R.id.sim_phone_number_input);
        number.setText("12345");
        assertFalse(submit.isEnabled());
        number.setText("6502530000");
        submit.performClick();
        assertTrue(OldUsers.await(5, () -> activity.findViewById(R.id.recharge_txt_amount) != null));

        TextView amount = activity.findViewById(R.id.recharge_txt_amount);
        assertEquals("20", amount.getText().toString());
        activity.findViewById(R.id.recharge_plus_button).performClick();
        assertEquals("20", amount.getText().toString());
        activity.findViewById(R.id.recharge_minus_buttong).performClick();
        assertEquals("10", amount.getText().toString());
        assertFalse(activity.findViewById(R.id.recharge_minus_buttong).isEnabled());
        assertFalse("no operator yet", activity.findViewById(R.id.recharge_btn_confirm).isEnabled());
        assertEquals("6502530000", WalletUtils.getSimCardProfiles(activity).get(0).getPhoneNumber());
    }

    @Test
    public void tooFewCreditsShowNothingToRedeem() {
        WalletUtils.addNewSimNumber(RuntimeEnvironment.getApplication(), "1", "6502530001", "AT", "prepaid");
        RedeemPointsActivity activity = redeem(5);
        assertTrue(OldUsers.await(5, () -> activity.findViewById(R.id.btn_invite) != null));
        assertEquals(View.GONE, activity.findViewById(R.id.normal_recharge).getVisibility());
    }

    @Test
    public void theRedeemScreenKeepsTheCreditsWhenRecreated() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RedeemPointsActivity.class).putExtra("current_points", 25d);
        RedeemPointsActivity activity = Robolectric.buildActivity(RedeemPointsActivity.class, intent).setup().recreate().get();
        assertEquals(25, activity.getBalance(), 0);
    }

    @Test
    public void confirmingARedeemAsksForTheAmountThenTellsOfTheWait() {
        WalletUtils.addNewSimNumber(RuntimeEnvironment.getApplication(), "1", "6502530002", "VF", "prepaid");
        RedeemPointsActivity activity = redeem(25);
        assertTrue(OldUsers.await(5, () -> activity.findViewById(R.id.recharge_btn_confirm) != null));
        Button confirm = activity.findViewById(R.id.recharge_btn_confirm);
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.wallet_recharge_confirm_message, "20"), text(ask.getWindow().getDecorView(), R.id.message));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog wait = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.warning_waiting_for_next_recharge), text(wait.getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void operatorsComeFromTheAppConfigAndFilterByName() throws Exception {
        java.lang.reflect.Field manager = AppConfigManager.class.getDeclaredField("instance");   // a fresh install has none
        manager.setAccessible(true);
        manager.set(null, null);
        Robolectric.buildActivity(MyWalletActivity.class).setup();   // the wallet asks for the app config
        assertTrue(OldUsers.await(10, () -> AppConfigManager.getInstance().getAppConfig() != null));
        TelecomActivity telecom = Robolectric.buildActivity(TelecomActivity.class).setup().get();
        ListView list = telecom.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        TelecomActivity.getAdapter(telecom).getFilter().filter("voda");
        assertTrue(OldUsers.await(5, () -> list.getAdapter().getCount() == 1));
        TelecomActivity.getAdapter(telecom).getFilter().filter("");
        assertTrue(OldUsers.await(5, () -> list.getAdapter().getCount() == 3));
        list.performItemClick(null, 2, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(telecom).getResultCode());
        assertEquals("Vodafone", TelecomUtils.TELECOM_LIST.get(shadowOf(telecom).getResultIntent().getIntExtra("result", -1)).operator);
    }
}
