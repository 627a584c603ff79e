package com.dalmemex.client.app.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmemex.AppHost;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.ChatActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.app.contact.SelectContactActivity;
import com.dalmemex.client.app.contact.SelectContactActivityRevamp;
import com.dalmemex.client.app.info.GroupInfoActivity;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.provider.util.GroupsUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Groups: create from the contact picker, then manage from the group's info screen. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    private JsonObject alice, bob;

    @Before
    public void signInWithTwoFriends() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
        TestDriver.signIn("Owner");
        alice = TestDriver.newUser("Alice");
        bob = TestDriver.newUser("Bob");
        befriend(alice, bob);
        MainApplication.getInstance().activityOnResume();  // as a screen of the app does when it shows
        TestDriver.await(() -> MainApplication.getInstance().getServiceManager().mAdapter.isServiceAuthenticated(), 20);
    }

    @After
    public void signOut() {
        TestDriver.signOut();
    }

    @Test
    public void createGroupWithNameIconAndMembers() throws Exception {
        CreateGroupActivity create = createGroup("Hikers", true);

        assertEquals(ChatActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        JsonObject group = aliceGroup();
        assertEquals("Hikers", group.get("subject").getAsString());
        assertEquals(3, group.getAsJsonArray("members").size());
        assertTrue(group.get("group_thumbnail_url").getAsString().startsWith(TestDriver.EDGE + "/v1/medias/"));
        String id = group.get("group_id").getAsString();
        assertEquals("Hikers", ProfilesUtils.getGroupName(RuntimeEnvironment.getApplication(), id));
        assertEquals(3, GroupsUtils.getMembers(RuntimeEnvironment.getApplication(), id).size());
    }

    @Test
    public void renameInviteKickAndLeaveFromGroupInfo() throws Exception {
        createGroup("Cooks", false);
        String id = aliceGroup().get("group_id").getAsString();
        JsonObject carol = TestDriver.newUser("Carol");
        befriend(carol);
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                new Intent().putExtra("jid", id).putExtra("type", 1)).setup().get();

        info.findViewById(R.id.tv_group_name).performClick();
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("message", "Bakers"));
        TestDriver.await(() -> aliceGroup().get("subject").getAsString().equals("Bakers"), 15);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RunTimePermissionHelper.PERMISSION_GROUP_TAKE_PHOTO);
        info.findViewById(R.id.group_icon).performClick();
        TestDriver.dialogItem(1);
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        TestDriver.await(() -> aliceGroup().has("group_thumbnail_url"), 30);
        assertTrue(aliceGroup().get("group_image_url").getAsString().startsWith(TestDriver.EDGE + "/v1/medias/"));

        info.findViewById(R.id.btn_add_participant).performClick();
        Intent pick = shadowOf(info).getNextStartedActivity();
        assertEquals(SelectContactActivity.ACTION_ADD_MEMBER, pick.getIntExtra("action", 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity picker = Robolectric.buildActivity(SelectContactActivity.class, pick).setup().get();
        ListView contacts = picker.findViewById(android.R.id.list);
        assertEquals("Carol", ((ProfileItem) contacts.getAdapter().getItem(0)).getProfileName());
        contacts.performItemClick(null, 0, 0);
        TestDriver.dialogButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(info).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestDriver.await(() -> members().contains(carol.getAsJsonObject("chat").get("id").getAsString()), 15);

        ListView list = info.findViewById(android.R.id.list);
        int bobAt = 1 + GroupsUtils.getMembers(info, id).indexOf(bob.getAsJsonObject("chat").get("id").getAsString());
        list.performItemClick(null, bobAt, 0);
        TestDriver.dialogItem(1);
        TestDriver.await(() -> !members().contains(bob.getAsJsonObject("chat").get("id").getAsString()), 15);

        info.findViewById(R.id.btn_exit_group).performClick();
        TestDriver.dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestDriver.await(() -> members().size() == 2, 15);
        TestDriver.await(info::isFinishing, 10);
        assertTrue(!GroupsUtils.isMember(info, id, MainApplication.getInstance().getConfig().username));
    }

    @Test
    public void uncheckingASearchedContactKeepsTheOneCheckedBefore() throws Exception {
        Activity picker = Robolectric.buildActivity(SelectContactActivityRevamp.class).setup().get();
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.contact_item_wrapper).performClick();
        MenuItem search = ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Bob", false);
        TestDriver.await(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(1) != null
                && "Bob".contentEquals(((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.contact_title)).getText()), 5);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.contact_item_wrapper).performClick();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.contact_item_wrapper).performClick();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView bar = picker.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("the bar once Bob is unchecked, Alice still checked", picker.getString(R.string.chat_with_person, "Alice"),
                bar == null ? "no bar" : bar.getText().toString());
        picker.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent chat = shadowOf(picker).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(alice.getAsJsonObject("chat").get("id").getAsString(), chat.getStringExtra("jid"));
    }

    /** Picks Alice and Bob in the contact picker, names the group (and gives it an icon), creates it. */
    private CreateGroupActivity createGroup(String name, boolean icon) throws Exception {
        Activity picker = Robolectric.buildActivity(SelectContactActivityRevamp.class).setup().get();
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.contact_item_wrapper).performClick();
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.contact_item_wrapper).performClick();
        TestDriver.await(() -> picker.findViewById(android.support.design.R.id.snackbar_action) != null, 5);
        picker.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent next = shadowOf(picker).getNextStartedActivity();
        CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class, next).setup().get();

        create.findViewById(R.id.tv_group_name).performClick();
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("message", name));
        if (icon) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RunTimePermissionHelper.PERMISSION_GROUP_TAKE_PHOTO);
            create.findViewById(R.id.ic_btn_camera).performClick();
            TestDriver.dialogItem(1);
            shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(png())));
        }
        create.findViewById(R.id.tv_create_group).performClick();
        TestDriver.await(create::isFinishing, 30);
        return create;
    }

    private JsonObject aliceGroup() {
        try {
            return TestDriver.call("GET", "/v1/chat/groups", alice.get("access_token").getAsString(), null)
                    .getAsJsonArray("data").get(0).getAsJsonObject();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private List<String> members() {
        List<String> out = new ArrayList<>();
        aliceGroup().getAsJsonArray("members").forEach(m -> out.add(m.getAsString()));
        return out;
    }

    private static void befriend(JsonObject... friends) throws IOException {
        int known = ProfilesUtils.getMayKnowContactCursor(RuntimeEnvironment.getApplication()).size();
        for (JsonObject friend : friends) {
            TestDriver.call("POST", "/v1/may_know_users/" + friend.get("user_id").getAsString(), TestDriver.token(), "{}");
        }
        MainApplication.getInstance().getProfileManager().getMayKnowList(null);
        TestDriver.await(() -> ProfilesUtils.getMayKnowContactCursor(RuntimeEnvironment.getApplication()).size() == known + friends.length, 20);
    }

    private static File png() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "icon.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
