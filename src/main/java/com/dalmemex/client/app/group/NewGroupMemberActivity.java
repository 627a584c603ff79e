/*
 * Collects the members for a new group chat and drives its creation through a chain of service
 * callbacks and handler messages. It keeps the chosen ProfileItem list in an adapter-backed
 * ListView and across activity recreation. On confirm it asks the service to create the group;
 * once the server answers, it builds the group JID. If an icon path came in the intent, it writes
 * and uploads a thumbnail (message 104), then the full icon (105), then sets the group icon, and
 * only then invites members. Otherwise it invites straight away. A successful invite saves the
 * group locally and opens its chat; any failure code reaches the handler as MSG_CREATE_FAILED and
 * shows an error dialog.
 */
package com.dalmemex.client.app.group;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.RequestPermissionActivity;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.app.contact.SelectContactActivity;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.widget.NewGroupMemberAdapter;
import com.dalmemex.edge.request.MediasRequest;
import com.dalmemex.edge.response.MediasResponse;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.provider.util.GroupsUtils;
import com.dalmemex.provider.util.ProfileMediaUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.service.xmpp.iq.response.group.CreateGroupResponse;
import com.dalmemex.service.xmpp.iq.response.group.GroupInfoResponse;
import com.dalmemex.service.xmpp.iq.response.group.InviteMembersResponse;
import com.dalmemex.service.xmpp.iq.response.group.KickMemberResponse;
import com.dalmemex.service.xmpp.iq.response.group.LeaveGroupResponse;
import com.dalmemex.service.xmpp.iq.response.group.SetGroupIconResponse;
import com.dalmemex.service.xmpp.iq.response.group.SetGroupNameResponse;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.FileUtils;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.XMPPHelper;
import com.dalmemex.util.statics.MixPanelHelper;
import com.dalmemex.util.statics.StaticTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NewGroupMemberActivity extends RequestPermissionActivity implements
        MyHandler.Callback {

    /**
     * Request code for the contact picker; onActivityResult matches on it to append the returned
     * members.
     */
    public static final int EVENT_SELECT_NEW_MEMBERS = 101;
    /**
     * Intent extra keys read in onCreate: the group name and the local path of the chosen icon
     * image.
     */
    public static final String ICON = "ICON", NAME = "NAME";
    private NewGroupMemberAdapter adapter;
    private ListView listView;
    private ProfileManager profileManager;
    /**
     * groupJid stays empty until onCreateGroupResult fills it as id@host, and the icon cache paths
     * and later requests all depend on it. iconUrl and thumbnailUrl are filled only by the upload
     * results in handleMessage.
     */
    private String groupName, iconPath = null, iconUrl, thumbnailUrl,
            sourceJid = "", groupJid = "";
    private Bitmap iconBitmap, smallIconBitmap;
    /**
     * Cache files holding the encoded icon and thumbnail. iconFile is set to null when its write
     * fails, which tells handleMessage to skip the full-size upload.
     */
    private File iconFile, thumbnailFile;
    private ServiceManager serviceManager;
    /**
     * Members picked so far, excluding the current user; the adapter shows this same list, so
     * every change must be followed by notifyDataSetChanged.
     */
    private ArrayList<ProfileItem> selectedMembers = new ArrayList<ProfileItem>();
    private int status;
    /**
     * Receives the upload results (104, 105) and the create-failed message (106) and routes them
     * to handleMessage on this activity.
     */
    private final MyHandler handler = new MyHandler(this);

    /**
     * Reads the group name and icon path from the intent and registers the group event listener,
     * which onDestroy removes again. The adapter is built here before any state restore, so
     * onRestoreInstanceState can notify it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group_member);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        profileManager = ((MainApplication) getApplication())
                .getProfileManager();
        listView = (ListView) findViewById(android.R.id.list);
        adapter = new NewGroupMemberAdapter(this, selectedMembers);
        listView.setAdapter(adapter);
        Intent intent = getIntent();
        if (intent != null) {
            groupName = intent.getStringExtra(NAME);
            iconPath = intent.getStringExtra(ICON);
        }
        serviceManager = MainApplication.getServiceManager(this);
        serviceManager.setActivity(this);
        serviceManager.registerGroupEventlistener(groupEventListener);
    }

    /**
     * Runs after onCreate, replacing the member list with the saved one; a missing "items" entry
     * leaves the list empty.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d("NewGroupMemberActivity", "onRestoreInstanceState(", savedInstanceState, ")");
        super.onRestoreInstanceState(savedInstanceState);
        status = savedInstanceState.getInt("status", 0);
        selectedMembers.clear();
        ArrayList<ProfileItem> items = savedInstanceState
                .getParcelableArrayList("items");
        if (items != null)
            selectedMembers.addAll(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Unregisters the listener added in onCreate and flushes queued analytics events.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        serviceManager.unregisterGroupEventlistener(groupEventListener);
        MixPanelHelper.getMixPanel(this).flush();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("status", status);
        outState.putParcelableArrayList("items", selectedMembers);
    }

    /**
     * Removes the row whose view was tapped. The adapter position maps one-to-one onto
     * selectedMembers because the adapter is backed by that list.
     */
    public void onDeleteBlockingClick(View view) {
        int position = listView.getPositionForView(view);
        Log.d("NewGroupMemberActivity", "Remove position=", position);
        selectedMembers.remove(position);
        adapter.notifyDataSetChanged();
    }

    /**
     * The OK button creates the group as soon as one member is chosen. The menu's create item asks
     * for at least two, though both show the same toast.
     */
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                if (selectedMembers.size() == 0) {
                    Toast.makeText(
                            this,
                            getString(R.string.toast_add_at_least_2_member),
                            Toast.LENGTH_SHORT).show();
                } else
                    createGroup();
                break;
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_remove: {
                int position = listView.getPositionForView(view);
                Log.d("NewGroupMemberActivity", "Remove position=", position);
                selectedMembers.remove(position);
                adapter.notifyDataSetChanged();
            }
                break;
            case R.id.btn_add_participant:
                // The contacts permission is matched in onRequestPermissionGranted and
                // onRequestPermissionFailed.
                checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_ACCESS_CONTACT, view.getId());
                break;
        }
    }

    /**
     * The create item uses a custom action view, which does not route clicks to
     * onOptionsItemSelected by itself. Forwarding the click through performIdentifierAction makes
     * it reach the R.id.create case below.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.create_with_icon, menu);
        final MenuItem item = menu.findItem(R.id.create);
        if (item != null) {
            item.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.performIdentifierAction(item.getItemId(), 0);
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.homeAsUp:
                onBackPressed();
                handled = true;
                break;
            case R.id.create:
                // Requires more than one chosen member; with the creator this means at least three
                // in the group.
                if (selectedMembers.size() <= 1) {
                    Toast.makeText(
                            this,
                            getString(R.string.toast_add_at_least_2_member),
                            Toast.LENGTH_SHORT).show();
                } else
                    createGroup();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Builds the create-failed alert; every other id, including the creating and offline dialogs,
     * is left to the base class.
     */
    @Deprecated
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_CREATE_GROUP_FAILED:
                dialog = DialogHelper
                        .getAlertBuilder(this)
                        .setTitle(R.string.grp_dlg_title_create_group)
                        .setMessage(R.string.grp_dlg_cannot_create_group)
                        .setPositiveButton(R.string.ok, null).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Deprecated
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);

        // The message is reset on every show: the "message" argument if present, else the default
        // text. MSG_CREATE_FAILED shows the dialog without arguments, so it gets the default.
        switch (id) {
            case DIALOG_CREATE_GROUP_FAILED:
                CharSequence message = null;
                if (args != null) {
                    message = args.getCharSequence("message");
                }
                ((AlertDialog) dialog)
                        .setMessage(TextUtils.isEmpty(message) ? getText(R.string.grp_dlg_cannot_create_group)
                                : message);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("NewGroupMemberActivity", "onActivityResult(", requestCode, ",", resultCode, ")");

        super.onActivityResult(requestCode, resultCode, data);

        // The picker returns JIDs under NEW_MEMBERS. Each one is resolved to a profile; JIDs with
        // no known profile are skipped. Matches are appended to the current list, not replacing
        // it.
        switch (requestCode) {
            case EVENT_SELECT_NEW_MEMBERS: {
                if (resultCode == RESULT_OK) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra("NEW_MEMBERS");
                    if (result != null) {
                        Log.i("NewGroupMemberActivity", "count=", result.size());
                        for (String jid : result) {
                            ProfileItem profile = profileManager.getProfile(jid,
                                    ProfileItem.UserIdType.jid);
                            if (profile != null) {
                                selectedMembers.add(profile);
                            }
                        }
                    }
                    Log.i("NewGroupMemberActivity", "mSelectedList.count=", selectedMembers.size());
                    adapter.notifyDataSetChanged();
                }
            }
                break;
        }
    }

    /**
     * Server replies for group operations. Only create, set-icon and invite take part in this
     * screen's flow; the other callbacks are empty.
     */
    private ServiceManager.GroupChatEventListener groupEventListener = new ServiceManager.GroupChatEventListener() {
        @Override
        public void onCreateGroupResult(CreateGroupResponse createGroupResponse) {
            // Codes from 200 through 399 count as success. For example, 201 continues the flow,
            // while 404 or 199 posts MSG_CREATE_FAILED.
            if (createGroupResponse.getResultCode() < 200
                    || createGroupResponse.getResultCode() >= 400) {
                handler.sendEmptyMessage(NewGroupMemberActivity.MSG_CREATE_FAILED);
            } else {
                // The group JID must be known before uploadIcon runs, since the cache file names
                // are derived from it.
                groupJid = createGroupResponse.getGroupID() + "@"
                        + createGroupResponse.getGroupHost();
                if (!TextUtils.isEmpty(iconPath)) {
                    uploadIcon();
                } else
                    sendInviteMembersRequest();
            }
        }

        @Override
        public void onSetGroupNameResult(
                SetGroupNameResponse setGroupNameResponse) {
        }

        // Reached after sendSetGroupIconRequest; the response is not inspected, so inviting
        // proceeds whether or not the icon was set.
        @Override
        public void onSetGroupIconResult(
                SetGroupIconResponse setGroupIconResponse) {

            sendInviteMembersRequest();
        }

        @Override
        public void onInviteMemberResult(
                InviteMembersResponse inviteMembersResponse) {
            if (inviteMembersResponse.getResultCode() < 200
                    || inviteMembersResponse.getResultCode() >= 400) {
                handler.sendEmptyMessage(NewGroupMemberActivity.MSG_CREATE_FAILED);
            } else {
                // The local group record is written before the chat is opened, so the chat screen
                // can find the members and name.
                saveGroupToLocal();
                openNewGroupChat();
            }
        }

        @Override
        public void onKickMemberResult(KickMemberResponse kickMemberResponse) {
        }

        @Override
        public void onLeaveGroupResult(LeaveGroupResponse leaveGroupResponse) {
        }

        @Override
        public void onGetGroupInfoResult(GroupInfoResponse groupInfoResponse) {

        }

        @Override
        public void onGroupInfoChange(String action) {
        }
    };

    /**
     * Closes the progress dialog, opens the new group's chat from the two parts of groupJid, and
     * records a group size that counts the creator. For example, 3 picked members gives 4. It then
     * finishes with RESULT_OK.
     */
    private void openNewGroupChat() {
        tryDismissDialog(DIALOG_CREATING);
        String[] jidParts = XMPPHelper.splitJid(groupJid);
        NavigationUtils.startChatActivity(NewGroupMemberActivity.this, jidParts[0],
                jidParts[1], 1, "chat_list");
        StaticTracker.trackCreateGroup(this, this.selectedMembers.size() + 1);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Encodes the icon image as two JPEGs at quality 70, at two sizes, into cache files named
     * after groupJid. It writes the full icon first, then the thumbnail, and starts uploading only
     * the thumbnail. Its result arrives as message 104.
     */
    public void uploadIcon() {
        iconBitmap = ImageUtil.createRoundRectBitmap(iconPath, 640, 64);
        smallIconBitmap = ImageUtil.createRoundRectBitmap(iconPath, 160, 16);
        ByteArrayOutputStream iconStream = new ByteArrayOutputStream();
        ByteArrayOutputStream thumbnailStream = new ByteArrayOutputStream();
        iconBitmap.compress(Bitmap.CompressFormat.JPEG, 70, iconStream);
        smallIconBitmap.compress(Bitmap.CompressFormat.JPEG, 70, thumbnailStream);
        String thumbnailCachePath = ProfileMediaUtils.getProfilePicCacheName(this,
                groupJid);
        String iconCachePath = ProfileMediaUtils.getProfileIconPicCacheName(
                this, groupJid);
        FileOutputStream fos = null;
        iconFile = new File(iconCachePath);
        FileUtils.createDirsAndNoMedia(iconFile.getParent());
        try {
            iconFile.createNewFile();
            fos = new FileOutputStream(iconFile);
            fos.write(iconStream.toByteArray());
            fos.flush();

        } catch (IOException e) {
            e.printStackTrace();
            iconFile = null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        thumbnailFile = new File(thumbnailCachePath);
        FileUtils.createDirsAndNoMedia(thumbnailFile.getParent());
        try {
            thumbnailFile.createNewFile();
            fos = new FileOutputStream(thumbnailFile);
            fos.write(thumbnailStream.toByteArray());
            fos.flush();
            // upload
            MediasRequest request = new MediasRequest(this.handler,
                    104,
                    thumbnailFile);
            request.sendRequest();

        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(104);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Continues the upload chain. A thumbnail success leads to the icon upload, or straight to the
     * invite if there is no icon file. An icon success stores both URLs on the group profile and
     * sets the group icon; its callback then invites. Any upload failure shows a toast and goes
     * straight to inviting, so the group is still created without a picture.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 104: {
                Bundle data = msg.getData();
                if (data.getBoolean("is_scs")) {
                    MediasResponse response = GsonHelper.fromJson(
                            data.getString("body"),
                            MediasResponse.class);
                    if (response != null)
                        thumbnailUrl = response.url;
                    Log.d("NewGroupMemberActivity", "upload thumbnail:", thumbnailUrl);
                    if (iconFile != null) {
                        MediasRequest request = new MediasRequest(this.handler,
                                105,
                                iconFile);
                        request.sendRequest();
                    } else {
                        Toast.makeText(getBaseContext(),
                                getString(R.string.toast_upload_completed),
                                Toast.LENGTH_SHORT).show();
                        long profileId = ProfilesUtils.getIdOrCreate(this,
                                groupJid, sourceJid);
                        ProfilesUtils.setProfilePicURLs(this.getBaseContext(),
                                profileId, thumbnailUrl, thumbnailUrl,
                                System.currentTimeMillis());
                        sendInviteMembersRequest();
                    }
                } else {
                    Toast.makeText(getBaseContext(),
                            getString(R.string.toast_upload_failed),
                            Toast.LENGTH_SHORT).show();
                    sendInviteMembersRequest();
                }
                // The source image at iconPath is deleted after the first upload result. Both
                // JPEGs are already in the cache files by then, so the second upload does not need
                // it.
                ImageUtil.delTempImageFile(iconPath);
            }
                break;
            case 105: {
                Bundle data = msg.getData();
                if (data.getBoolean("is_scs")) {
                    MediasResponse response = GsonHelper.fromJson(
                            data.getString("body"), MediasResponse.class);
                    if (response != null)
                        iconUrl = response.url;
                    Log.d("NewGroupMemberActivity", "upload icon:", iconUrl);
                    Toast.makeText(getBaseContext(),
                            getString(R.string.toast_upload_completed),
                            Toast.LENGTH_SHORT).show();
                    String[] jidParts = XMPPHelper.splitJid(groupJid);
                    long profileId = ProfilesUtils.getIdOrCreate(this, jidParts[0],
                            jidParts[1], 1);
                    ProfilesUtils.setProfilePicURLs(this.getBaseContext(),
                            profileId, iconUrl, thumbnailUrl,
                            System.currentTimeMillis());
                    sendSetGroupIconRequest();
                } else {
                    Toast.makeText(getBaseContext(),
                            getString(R.string.toast_upload_failed),
                            Toast.LENGTH_SHORT).show();
                    sendInviteMembersRequest();
                }
                ImageUtil.delTempImageFile(iconPath);
            }
                break;
            case NewGroupMemberActivity.MSG_CREATE_FAILED: {
                tryDismissDialog(DIALOG_CREATING);
                showDialog(DIALOG_CREATE_GROUP_FAILED);
            }
                break;
            default:
                break;
        }
    }

    /**
     * Dialog ids for the deprecated showDialog API and the handler code for a failed create or
     * invite.
     */
    static final int DIALOG_CREATING = 1100, DIALOG_USER_OFFLINE = 1101,
            DIALOG_CREATE_GROUP_FAILED = 1002;
    static final int MSG_CREATE_FAILED = 106;

    /**
     * When the service adapter reports it is not authenticated, only the offline dialog is shown
     * and no request is sent. Otherwise a progress dialog is shown and kept open until
     * openNewGroupChat or the failure message dismisses it.
     */
    private void createGroup() {
        Log.i("NewGroupMemberActivity", "createGroup( )");
        if (serviceManager != null && serviceManager.mAdapter != null
                && !serviceManager.mAdapter.isServiceAuthenticated()) {
            showDialog(DIALOG_USER_OFFLINE);
            return;
        }
        tryDismissDialog(DIALOG_CREATING);
        Bundle args = new Bundle();
        args.putCharSequence("message", getText(R.string.grp_dlg_creating_ellipsis));
        showDialog(DIALOG_CREATING, args);
        sendCreateGroupRequest();
    }

    /**
     * The URLs are still null at this point, because the upload path runs only after the group
     * exists.
     */
    private void sendCreateGroupRequest() {
        serviceManager.mAdapter.createGroup(groupName, iconUrl, thumbnailUrl);
    }

    private void sendInviteMembersRequest() {
        serviceManager.mAdapter.inviteMembers(groupJid, getSelectedChatIds());
    }

    private void sendSetGroupIconRequest() {
        serviceManager.mAdapter.setGroupIcon(groupJid, iconUrl, thumbnailUrl);
    }

    /**
     * Members whose chatId is null or empty are left out, so the invite list can be shorter than
     * selectedMembers.
     */
    private ArrayList<String> getSelectedChatIds() {
        ArrayList<String> result = new ArrayList<String>();
        for (ProfileItem item : selectedMembers) {
            if (!TextUtils.isEmpty(item.chatId)) {
                result.add(item.chatId);
            }
        }
        return result;
    }

    /**
     * Stores the member list with the current user first, then the group's chat row and name.
     * These come from the two parts of groupJid.
     */
    private void saveGroupToLocal() {

        String userJid = MainApplication.getInstance().getConfig().username;

        String[] jidParts = XMPPHelper.splitJid(groupJid);
        List<String> result = new ArrayList<String>();
        result.add(userJid);
        result.addAll(getSelectedChatIds());

        GroupsUtils.setMembers(getApplicationContext(), jidParts[0], result, userJid);
        long chatId = ChatsUtils.getIdOrCreate(getApplicationContext(), jidParts[0], 1);
        ProfilesUtils.setGroupName(getApplicationContext(), chatId, jidParts[0], jidParts[1],
                userJid, groupName, System.currentTimeMillis());
    }

    /**
     * The cap of 48 already picked, with the creator, makes 49. MAX is the room left: for example,
     * with 10 picked, 49 - 10 - 1 = 38. EXCLUDE lists the picked members' chat ids plus the user's
     * own name, so the picker cannot offer them again.
     */
    @Override
    public void onRequestPermissionGranted(int requestCode, int viewId) {
        if(requestCode == RunTimePermissionHelper.PERMISSION_REQUEST_ACCESS_CONTACT){
            if (viewId == R.id.btn_add_participant) {
                if (selectedMembers.size() >= 48) {
                    Toast.makeText(this, getString(R.string.group_is_full),
                            Toast.LENGTH_SHORT).show();
                } else {
                    ArrayList<String> result = new ArrayList<String>();
                    for (ProfileItem member : selectedMembers) {
                        result.add(member.chatId);
                    }
                    result.add(MainApplication.getInstance().getConfig().username);

                    Intent intent = new Intent(getBaseContext(),
                            SelectContactActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("action", SelectContactActivity.ACTION_SELECT_MEMBERS);
                    intent.putExtra("MAX", 49
                            - selectedMembers.size() - 1);
                    intent.putExtra("OLD_MEMBERS", selectedMembers.size());
                    intent.putStringArrayListExtra("EXCLUDE", result);
                    startActivityForResult(intent,
                            EVENT_SELECT_NEW_MEMBERS);
                }
            }
        }
    }

    /**
     * Only a denied contacts request from the add-participant button gets a toast; other denials
     * are ignored here.
     */
    @Override
    public void onRequestPermissionFailed(int requestCode, int viewId) {
        if(requestCode == RunTimePermissionHelper.PERMISSION_REQUEST_ACCESS_CONTACT) {
            if (viewId == R.id.btn_add_participant) {
                Toast.makeText(getApplicationContext(), R.string.permission_denied_find_friends,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

}
