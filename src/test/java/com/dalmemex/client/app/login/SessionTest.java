package com.dalmemex.client.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dalmemex.AppHost;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** Keeping the session valid and a disabled account, as the main screen checks them on resume. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private JsonObject me;

    @Before
    public void signIn() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
        me = TestDriver.signIn("Sam");
    }

    @After
    public void signOut() {
        TestDriver.signOut();
    }

    @Test
    public void aTokenNearExpiryOrRefusedWithA401IsRefreshed() throws Exception {
        AccountInfo account = AccountManager.getInstance().getAccountInfo();
        account.getUserToken().setAccessTokenExpriesAt(new Date());
        AccountManager.getInstance().updateAccountInfo(account);
        String first = TestDriver.token();
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        TestDriver.await(() -> !first.equals(TestDriver.token()), 20);
        tabs.finish();

        account.getUserToken().setAccessToken("revoked");
        account.getUserToken().setAccessTokenExpriesAt(new Date(System.currentTimeMillis() + 30L * 86400000));
        AccountManager.getInstance().updateAccountInfo(account);
        Robolectric.buildActivity(TabFragmentActivity.class).setup();
        TestDriver.await(() -> !"revoked".equals(TestDriver.token()), 20);
        assertEquals("Sam", TestDriver.call("GET", "/v1/user", TestDriver.token(), null).get("display_name").getAsString());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anAccountWithNoLinkedNumberIsDeletedAfterDialog1005() throws Exception {
        TestDriver.call("DELETE", "/v1/auth/phone/" + me.get("phone").getAsString(), TestDriver.token(), null);
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        TestDriver.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 20);
        assertEquals(tabs.getString(R.string.chat_number_in_used_by_other_phone_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        TestDriver.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(tabs.isFinishing());
        assertFalse(AccountManager.getInstance().isValidUser());
    }
}
