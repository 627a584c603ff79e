package com.dalmemex.client.app.deprecated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmemex.AppHost;
import com.dalmemex.DeviceDialogs;
import com.dalmemex.OldUsers;
import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.contact.SelectDalmemexNumContactActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** Numbers: the number list, the number picker and the look-up of a number. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDialogs.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS, which trusts the stub's certificate (StubServer.trustStub)
public class NumbersTest {
    @Before
    public void setUp() {
        AppHost.bindChatService();
    }

    private SearchDalmemexNumberActivity search(String number) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchDalmemexNumberActivity.class)
                .putExtra("dalmemex_number", number);
        return Robolectric.buildActivity(SearchDalmemexNumberActivity.class, intent).setup().get();
    }

    @Test
    public void numberListAddsByTypingANumber() {
        DalmemexNumberActivity list = Robolectric.buildActivity(DalmemexNumberActivity.class).setup().get();
        Shadows.shadowOf(list).clickMenuItem(R.id.menu_item_add);
        Intent pick = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(SelectDalmemexNumContactActivity.class.getName(), pick.getComponent().getClassName());

        SelectDalmemexNumContactActivity picker = Robolectric.buildActivity(SelectDalmemexNumContactActivity.class, pick).setup().get();
        EditText input = picker.findViewById(R.id.phone_number_input);
        input.setText("12345");
        picker.findViewById(R.id.dalmemex_num_connect_btn).performClick();
        assertEquals(picker.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(picker).getNextStartedActivity());

        input.setText("1234567890");
        picker.findViewById(R.id.dalmemex_num_connect_btn).performClick();
        Intent search = Shadows.shadowOf(picker).getNextStartedActivity();
        assertEquals(SearchDalmemexNumberActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("1234567890", search.getStringExtra("dalmemex_number"));
    }

    @Test
    public void aClosedNumberPickerIsToldOfNoMoreContactRefreshes() {
        Intent blocking = new Intent(RuntimeEnvironment.getApplication(), SelectDalmemexNumContactActivity.class)
                .putExtra(SelectDalmemexNumContactActivity.ACTION, SelectDalmemexNumContactActivity.ACTION_BLOCKING);
        ActivityController<SelectDalmemexNumContactActivity> picker =
                Robolectric.buildActivity(SelectDalmemexNumContactActivity.class, blocking).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        boolean[] reloaded = { false };
        SelectDalmemexNumContactActivity.getContactAdapter(picker.get()).registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                reloaded[0] = true;
            }
        });
        picker.pause().stop().destroy();
        // With no ids to look up, the manager tells its callbacks at once.
        ((MainApplication) RuntimeEnvironment.getApplication()).getProfileManager().doDalmemexUserQuery(Collections.emptyList(), true);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reloaded[0]);
    }

    @Test
    public void searchShowsTheProfileOfTheNumber() throws Exception {
        OldUsers ann = OldUsers.create("Ann Number", "Hello from Ann");
        String number = OldUsers.newNumber();
        assertEquals(201, ann.giveNumber(number));

        SearchDalmemexNumberActivity activity = search(number);
        TextView name = activity.findViewById(R.id.name);
        assertTrue(OldUsers.await(10, () -> "Ann Number".contentEquals(name.getText())));
        assertEquals("Hello from Ann", ((TextView) activity.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void unknownOrMalformedNumbersAreNotFound() throws Exception {
        stubserver.StubServer.ensureRunning();
        String notFound = RuntimeEnvironment.getApplication().getString(R.string.no_user_found);
        for (String number : new String[] { "12345", OldUsers.newNumber() }) {
            SearchDalmemexNumberActivity activity = search(number);
            assertTrue(number, OldUsers.await(10, () -> message(ShadowDialog.getLatestDialog()).equals(notFound)));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(OldUsers.await(5, activity::isFinishing));
        }
    }

    private static String message(Dialog dialog) {
        TextView view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return view == null ? "" : view.getText().toString();
    }
}
