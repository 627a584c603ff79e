package com.dalmemex.client.app;

import static com.dalmemex.client.app.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalmemex.R;
import com.dalmemex.client.app.contact.SelectContactActivityRevamp;
import com.dalmemex.client.app.group.CreateGroupActivity;
import com.dalmemex.client.app.info.ContactInfoActivity;
import com.dalmemex.client.app.info.ProfileTest;
import com.dalmemex.client.widget.ChatsFragmentUserAdapter;
import com.dalmemex.provider.util.AccountsUtils;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

/** The chat list and starting chats. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTabTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        signOut();
    }

    @Test
    public void anAccountRowShowsItsThumbnail() throws Exception {
        AccountsUtils.saveThumbnail(app, "85291234567", Files.readAllBytes(ProfileTest.png().toPath()));
        ChatsFragmentUserAdapter accounts = new ChatsFragmentUserAdapter(app, Collections.singletonList("85291234567"));
        View row = accounts.getView(1, null, new FrameLayout(app));
        assertNotNull(((ImageView) row.findViewById(R.id.account_image)).getDrawable());
    }

    @Test
    public void aReceivedChatIsListedWithItsMenu() throws Exception {
        Map<String, Object> gus = otherUser("Gus Sender");
        signIn("1");
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class,
                new Intent(app, TabFragmentActivity.class).putExtra("page_num", 2)).setup().get();
        Map<?, ?> chat = (Map<?, ?>) gus.get("chat");
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, (String) chat.get("host"));
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPTCPConnection gusPhone = new XMPPTCPConnection(config);
        gusPhone.connect();
        gusPhone.login((String) chat.get("id"), (String) chat.get("password"), "phone");
        until(() -> MainApplication.getServiceManager(app).mAdapter != null
                && MainApplication.getServiceManager(app).mAdapter.isServiceAuthenticated());
        try {
            Message hello = new Message(MainApplication.getInstance().getConfig().username + "@" + chat.get("host"), Message.Type.chat);
            hello.setBody("Hello from Gus");
            hello.addExtension(new com.dalmemex.xmpp.extension.DalmemexPacketExtension("cz", "cz:ext", 0));
            gusPhone.sendPacket(hello);
            until(() -> shows(tabs, "Hello from Gus"));
        } finally {
            gusPhone.disconnect();
        }

        longPress(tabs, "Hello from Gus", app.getString(R.string.action_contact_info));
        Intent info = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ContactInfoActivity.class.getName(), info.getComponent().getClassName());

        longPress(tabs, "Hello from Gus", app.getString(R.string.clear_chat_desc));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !shows(tabs, "Hello from Gus"));
    }

    @Test
    public void newChatWithOneContactOrAGroupWithTwo() throws Exception {
        Map<String, Object> hal = otherUser("Hal Contact");
        Map<String, Object> ida = otherUser("Ida Contact");
        signIn("1");
        addressBook("Hal", "+" + hal.get("phone"), "Ida", "+" + ida.get("phone"));
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        shadowOf(tabs).clickMenuItem(R.id.refresh_friend);
        until(() -> shows(tabs, "Hal Contact") && shows(tabs, "Ida Contact"));
        tabs.goToPage(com.dalmemex.util.NavigationUtils.MainNavigation.chats);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(tabs).clickMenuItem(R.id.new_chat);
        Intent pick = shadowOf(tabs).getNextStartedActivity();
        assertEquals(SelectContactActivityRevamp.class.getName(), pick.getComponent().getClassName());

        Activity one = Robolectric.buildActivity(SelectContactActivityRevamp.class, pick).setup().get();
        click(one, "Hal Contact", R.id.contact_item_wrapper);
        next(one);
        assertEquals(ChatActivity.class.getName(), shadowOf(one).getNextStartedActivity().getComponent().getClassName());

        Activity two = Robolectric.buildActivity(SelectContactActivityRevamp.class, pick).setup().get();
        click(two, "Hal Contact", R.id.contact_item_wrapper);
        click(two, "Ida Contact", R.id.contact_item_wrapper);
        next(two);
        Intent group = shadowOf(two).getNextStartedActivity();
        assertEquals(CreateGroupActivity.class.getName(), group.getComponent().getClassName());
        assertEquals(2, group.getParcelableArrayListExtra("profile_items").size());
    }

    /** Taps the snackbar's "next" once it shows. */
    private void next(Activity activity) {
        until(() -> find(activity.getWindow().getDecorView(), app.getString(R.string.btn_text_next)) != null);
        find(activity.getWindow().getDecorView(), app.getString(R.string.btn_text_next)).performClick();
    }

    /**
     * Long-presses the chat row with this text: as Android does, the list's context-menu listener
     * (the chats tab) builds the menu for the row, and the picked item goes to the tab.
     */
    private static void longPress(TabFragmentActivity tabs, String rowText, String item) {
        View row = find(tabs.getWindow().getDecorView(), rowText);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        RoboMenu items = new RoboMenu(tabs);
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[]{ContextMenu.class},
                (proxy, method, args) -> method.invoke(items, args));
        Fragment chats = tabs.getBaseFragmentAdapter().getFrag(2);
        chats.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row, position, list.getItemIdAtPosition(position)));
        for (int i = 0; i < items.size(); i++) {
            if (item.contentEquals(items.getItem(i).getTitle())) {
                chats.onContextItemSelected(items.getItem(i));
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
