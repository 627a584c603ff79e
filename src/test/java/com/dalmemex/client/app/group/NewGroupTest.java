package com.dalmemex.client.app.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmemex.AppHost;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.ChatActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.app.contact.SelectContactActivity;
import com.dalmemex.client.image.ImagePickingActivity;
import com.dalmemex.provider.util.GroupsUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Old group creation: name and icon, then members from the contact picker, then the group's chat. */
@RunWith(RobolectricTestRunner.class)
public class NewGroupTest {
    @After
    public void signOut() {
        TestDriver.signOut();
    }

    @Test
    public void nameIconMembersThenCreate() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
        TestDriver.signIn("Owner");
        JsonObject alice = TestDriver.newUser("Alice"), bob = TestDriver.newUser("Bob");
        for (JsonObject friend : new JsonObject[] {alice, bob}) {
            TestDriver.call("POST", "/v1/may_know_users/" + friend.get("user_id").getAsString(), TestDriver.token(), "{}");
        }
        MainApplication.getInstance().getProfileManager().getMayKnowList(null);
        TestDriver.await(() -> ProfilesUtils.getMayKnowContactCursor(RuntimeEnvironment.getApplication()).size() == 2, 20);
        MainApplication.getInstance().activityOnResume();
        TestDriver.await(() -> MainApplication.getInstance().getServiceManager().mAdapter.isServiceAuthenticated(), 20);

        NewGroupActivity name = Robolectric.buildActivity(NewGroupActivity.class).setup().get();
        name.findViewById(R.id.btn_ok).performClick();
        assertEquals(null, shadowOf(name).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RunTimePermissionHelper.PERMISSION_GROUP_TAKE_PHOTO);
        name.findViewById(R.id.icon).performClick();
        TestDriver.dialogItem(1);
        shadowOf(name).receiveResult(shadowOf(name).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        ((EditText) name.findViewById(R.id.name_edit)).setText("  Walkers ");
        name.findViewById(R.id.btn_ok).performClick();
        Intent next = shadowOf(name).getNextStartedActivity();
        assertEquals("Walkers", next.getStringExtra("NAME"));

        NewGroupMemberActivity members = Robolectric.buildActivity(NewGroupMemberActivity.class, next).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RunTimePermissionHelper.PERMISSION_GROUP_ACCESS_CONTACT);
        members.findViewById(R.id.btn_add_participant).performClick();
        Intent pick = shadowOf(members).getNextStartedActivity();
        SelectContactActivity picker = Robolectric.buildActivity(SelectContactActivity.class, pick).setup().get();
        ListView contacts = picker.findViewById(android.R.id.list);
        contacts.getChildAt(0).performClick();
        contacts.getChildAt(1).performClick();
        shadowOf(picker).clickMenuItem(R.id.done);
        shadowOf(members).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ListView list = members.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        members.findViewById(R.id.btn_ok).performClick();
        TestDriver.await(members::isFinishing, 30);
        assertEquals(ChatActivity.class.getName(), shadowOf(members).getNextStartedActivity().getComponent().getClassName());
        JsonObject group = TestDriver.call("GET", "/v1/chat/groups", alice.get("access_token").getAsString(), null)
                .getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("Walkers", group.get("subject").getAsString());
        assertEquals(3, group.getAsJsonArray("members").size());
        assertTrue(group.get("group_thumbnail_url").getAsString().startsWith(TestDriver.EDGE + "/v1/medias/"));
        String id = group.get("group_id").getAsString();
        assertEquals("Walkers", ProfilesUtils.getGroupName(RuntimeEnvironment.getApplication(), id));
        assertEquals(3, GroupsUtils.getMembers(RuntimeEnvironment.getApplication(), id).size());

        shadowOf(name).receiveResult(next, shadowOf(members).getResultCode(), null);
        assertTrue(name.isFinishing());
    }

    @Test
    public void nameScreenCutsLongNamesAndPicksAnImage() {
        GroupCreateNameActivity screen = Robolectric.buildActivity(GroupCreateNameActivity.class).setup().get();
        EditText name = screen.findViewById(R.id.group_name);
        name.setText("abcdefghijklmnopqrstuvwxyz0123");
        assertEquals(screen.getResources().getInteger(R.integer.group_name_max_length), name.getText().length());
        screen.findViewById(R.id.group_image).performClick();
        assertEquals(ImagePickingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private static File png() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "icon.png");
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
