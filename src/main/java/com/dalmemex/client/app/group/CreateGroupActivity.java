/*
 * Lets the user name a new group, pick its icon and remove chosen members, then creates the group
 * through the service adapter in a chain of asynchronous steps. Tapping create runs createGroup,
 * and the server's reply arrives in groupChatListener. With an icon, uploadIcon writes two cached
 * JPEGs and starts the uploads, whose results come back through handleMessage and lead to setting
 * the group icon. Every path without a failed create reply ends in inviteMembers. A successful
 * invite saves the group locally, opens its chat and finishes, while failed create or invite
 * replies post message 103. members, groupName and groupIconPath are shared by the UI callbacks
 * and this chain, and are handed back on back press.
 */
package com.dalmemex.client.app.group;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.EditTextDialogActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.RequestPermissionActivity;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.app.contact.ContactAdapterRevamp;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.emoji.view.EmojiTextView;
import com.dalmemex.client.image.ImagePickingActivity;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.edge.request.MediasRequest;
import com.dalmemex.edge.response.MediasResponse;
import com.dalmemex.provider.ProfilesContract;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements both click interfaces: the View one for header and footer buttons, and the
 * DialogInterface one for the icon-options and remove-member lists.
 */
public class CreateGroupActivity extends RequestPermissionActivity implements
        DialogInterface.OnClickListener, View.OnClickListener, MyHandler.Callback, GroupMemberAdapter.OnItemLongClickListener {

    private final String logTag = getClass().getSimpleName();
    private ExtendedImageView groupIconView;
    private EmojiTextView groupNameView;
    /**
     * Rounded bitmaps rendered from groupIconPath in uploadIcon; only their JPEG bytes are kept,
     * in the cache files below.
     */
    private Bitmap iconBitmap;
    private Bitmap thumbBitmap;
    /**
     * Written by uploadIcon; iconCacheFile is set back to null when its write fails, which tells
     * handleMessage to skip the full-size upload.
     */
    private File thumbCacheFile;
    private File iconCacheFile;
    private String groupName;
    /**
     * Contacts chosen before this screen; the creator is not in this list, so the stored member
     * ids and the tracked count add the own user separately.
     */
    private ArrayList<ContactAdapterRevamp.ContactItem> members;
    /**
     * Local path of the picked icon; null or empty means no icon, which sends onCreateGroupResult
     * straight to inviteMembers and drops the delete option from the icon menu.
     */
    private String groupIconPath;
    private ServiceManager serviceManager;
    /**
     * Built from the create response as id@host and used by every later step of the chain, so it
     * stays null until onCreateGroupResult succeeds.
     */
    private String groupJid;
    private String profileType;

    /**
     * Receives MediasRequest results, 101 for the thumbnail upload and 102 for the full icon, plus
     * 103 as the failure signal posted from groupChatListener.
     */
    private MyHandler handler = new MyHandler(this);
    /**
     * Set only in handleMessage, after the create reply, so both are still null when
     * requestCreateGroup sends them; requestSetGroupIcon sends them again once the uploads finish.
     */
    private String thumbnailUrl;
    private String groupIconUrl;

    /**
     * Receives server replies for group requests; only the create, invite and set-icon results
     * drive this screen, and the other callbacks do nothing.
     */
    private ServiceManager.GroupChatEventListener groupChatListener = new ServiceManager.GroupChatEventListener() {
        @Override
        public void onCreateGroupResult(CreateGroupResponse result) {
            // Result codes outside 200 to 399 count as failure: 403 or 500 post message 103, while
            // 201 goes on.
            if (result.getResultCode() < 200 || result.getResultCode() >= 400) {
                handler.sendEmptyMessage(103);
                return;
            }

            Log.d(logTag, "groupJid = " + groupJid);
            groupJid = result.getGroupID() + "@" + result.getGroupHost();

            // The icon can only be uploaded after creation, because uploadIcon names its cache
            // files after groupJid.
            if (!TextUtils.isEmpty(groupIconPath)) {
                uploadIcon();
            } else {
                inviteMembers();
            }
        }

        @Override
        public void onInviteMemberResult(InviteMembersResponse result) {
            // Same 200 to 399 success range as the create reply.
            if (result.getResultCode() < 200 || result.getResultCode() >= 400) {
                handler.sendEmptyMessage(103);
            } else {
                // On success the group and its members are written to local storage, then the
                // screen leaves for the new chat.
                saveGroupLocally();
                openChatAndFinish();
            }
        }

        @Override
        public void onSetGroupNameResult(SetGroupNameResponse response) {
        }

        @Override
        public void onSetGroupIconResult(SetGroupIconResponse response) {
            // Whatever the set-icon result, the chain goes on to invitations, so an icon problem
            // never stops the group from being created.
            inviteMembers();
        }

        @Override
        public void onKickMemberResult(KickMemberResponse response) {
        }

        @Override
        public void onLeaveGroupResult(LeaveGroupResponse response) {
        }

        @Override
        public void onGroupInfoChange(String groupJid) {
        }

        @Override
        public void onGetGroupInfoResult(GroupInfoResponse response) {
        }
    };
    /**
     * Kept so the shared dialog click handler can tell the remove-member list from the
     * icon-options list.
     */
    private Dialog removeMemberDialog;
    /**
     * The contact long-pressed most recently; removed if the user picks Remove.
     */
    private ContactAdapterRevamp.ContactItem selectedMember;
    private RecyclerView memberList;
    private GroupMemberAdapter memberAdapter;
    private TextView participantCountView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        members = new ArrayList<>();
        if (getIntent() != null) {
            // The intent's list replaces the empty list created just above.
            members = getIntent().getParcelableArrayListExtra("profile_items");
            groupName = getIntent().getStringExtra("NAME");
            groupIconPath = getIntent().getStringExtra("group_icon_path");
        }

        setContentView(R.layout.activity_create_group);

        /* Setup Action Bar with a back icon */
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        serviceManager = ((MainApplication) getApplication()).getServiceManager();
        serviceManager.setActivity(this);
        // Registered here and removed in onDestroy, so group replies reach this screen while it
        // exists.
        serviceManager.registerGroupEventlistener(groupChatListener);

        View header = getLayoutInflater().inflate(R.layout.list_header_group_info, memberList);
        View footer = getLayoutInflater().inflate(R.layout.list_footer_group_info, memberList);

        memberList = (RecyclerView) ViewUtils.findViewById(this, R.id.rv_member_list);
        memberAdapter = new GroupMemberAdapter();
        // The adapter holds this same list object, so a removal from members needs only setData to
        // refresh the rows.
        memberAdapter.setData(members);
        memberAdapter.setHeaderView(header);
        memberAdapter.setFooterView(footer);
        memberAdapter.setListener(this);
        memberList.setAdapter(memberAdapter);
        memberList.setLayoutManager(new LinearLayoutManager(this));

        groupNameView = (EmojiTextView) header.findViewById(R.id.tv_group_name);
        participantCountView = (TextView) header.findViewById(R.id.group_info_separator_participants);
        groupIconView = (ExtendedImageView) header.findViewById(R.id.group_icon);

        // On this screen the footer shows only the separator and the add-participant button.
        footer.findViewById(R.id.stub_line_separator).setVisibility(View.VISIBLE);
        footer.findViewById(R.id.btn_add_participant).setVisibility(View.VISIBLE);
        footer.findViewById(R.id.btn_change_theme).setVisibility(View.GONE);
        footer.findViewById(R.id.btn_exit_group).setVisibility(View.GONE);

        header.findViewById(R.id.group_icon).setOnClickListener(this);
        header.findViewById(R.id.ic_btn_camera).setOnClickListener(this);
        groupNameView.setOnClickListener(this);

        participantCountView.setText(getString(R.string.group_member_count, members.size()));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the keys written by onSaveInstanceState; the restored name and icon reach the
        // views in onResume, which runs after this.
        this.groupName = savedInstanceState.getString("NAME");
        this.members = savedInstanceState.getParcelableArrayList("profile_items");
        memberAdapter.setData(members);
        participantCountView.setText(getString(R.string.group_member_count, members.size()));
        this.groupIconPath = savedInstanceState.getString("profile_pic");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The name is read from the view rather than from groupName.
        outState.putString("NAME", this.groupNameView.getText().toString());
        outState.putParcelableArrayList("profile_items", this.members);
        outState.putString("profile_pic", this.groupIconPath);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after both onCreate and a restore, so it applies a name or icon from either the
        // intent or the saved state.
        if (groupName != null && !groupName.isEmpty()) {
            groupNameView.setText(groupName);
        }

        if (groupIconPath != null && !groupIconPath.isEmpty()) {
            File groupIconFile = new File(groupIconPath);
            groupIconView.load(groupIconFile);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; group replies are no longer delivered here
        // after this.
        serviceManager.unregisterGroupEventlistener(groupChatListener);

        // flush pending analytics events
        MixPanelHelper.getMixPanel(this).flush();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.homeAsUp:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_create_group:
                // The checks below run independently: a blank name with one member shows two
                // toasts and creates nothing, while "Team" with two members creates the group and
                // shows none.
                groupName = groupNameView.getText().toString();
                if (!groupName.trim().isEmpty() && members.size() >= 2) {
                    createGroup();
                }

                if (groupName.trim().isEmpty()) {
                    Toast.makeText(CreateGroupActivity.this, R.string.toast_input_group_name, Toast.LENGTH_SHORT).show();
                }

                if (members.size() < 2) {
                    Toast.makeText(CreateGroupActivity.this, R.string.group_member_error, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ic_btn_camera:
            case R.id.group_icon_wrapper:
            case R.id.group_icon:
                // The clicked view id is passed through to onRequestPermissionGranted.
                checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO, v.getId());
                break;
            case R.id.btn_add_participant:
                // Goes back to the previous screen, carrying the current state through
                // onBackPressed.
                onBackPressed();
                break;

            case R.id.tv_group_name:
                // The name is edited in a separate dialog activity, and its result comes back
                // under request code 105.
                Intent intent = new Intent(this, EditTextDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("action", EditTextDialogActivity.ACTION_EDIT_GROUP_NAME);
                intent.putExtra("message", groupNameView.getText().toString());
                startActivityForResult(intent, 105);
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Returns the current members, name and icon path with result code 501 before closing.
        Intent resultIntent = new Intent();
        resultIntent.putParcelableArrayListExtra("selected_group_members", members);
        resultIntent.putExtra("NAME", groupNameView.getText().toString());
        resultIntent.putExtra("group_icon_path", groupIconPath);
        setResult(501, resultIntent);
        super.onBackPressed();
    }

    @Override
    public void onItemLongClick(ContactAdapterRevamp.ContactItem contactItem) {
        selectedMember = contactItem;
        showRemoveMemberDialog();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // One handler serves two dialogs; equals tells the remove-member dialog apart from the
        // icon-options dialog built in showIconOptions.
        if (dialog.equals(removeMemberDialog)) {
            switch (which) {
                // Index 0 is the only item, Remove; the list and the participant count are
                // refreshed afterwards.
                case 0:
                    members.remove(selectedMember);
                    memberAdapter.setData(members);
                    participantCountView.setText(getString(R.string.group_member_count, members.size()));
                    break;

                default:
                    break;
            }
        } else {
            // Indices follow the order in showIconOptions: 0 takes a photo, 1 chooses an existing
            // one, 2 deletes, and 2 is only offered when an icon path is set.
            switch (which) {
                case 0:
                    Intent takePhotoIntent = new Intent(getApplicationContext(), ImagePickingActivity.class);
                    takePhotoIntent.putExtra(ImagePickingActivity.EXTRA_ACTION, ImagePickingActivity.CAPTURE_AND_CROP);
                    // Both picking options ask for an 800 by 800 crop and return under request
                    // code 104.
                    takePhotoIntent.putExtra(ImagePickingActivity.EXTRA_CROP_SIZE, new int[]{
                            800, 800
                    });
                    startActivityForResult(takePhotoIntent, 104);
                    break;

                case 1:
                    Intent choosePhotoIntent = new Intent(getApplicationContext(), ImagePickingActivity.class);
                    choosePhotoIntent.putExtra(ImagePickingActivity.EXTRA_ACTION, ImagePickingActivity.SELECT_AND_CROP);
                    choosePhotoIntent.putExtra(ImagePickingActivity.EXTRA_CROP_SIZE, new int[]{
                            800, 800
                    });
                    startActivityForResult(choosePhotoIntent, 104);
                    break;

                case 2:
                    groupIconView.clear();

                    // With the path cleared, a later create skips the upload and goes straight to
                    // invitations.
                    groupIconPath = null;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Any earlier progress dialog is dismissed first so only one is ever shown. It is closed in
     * openChatAndFinish or by message 103.
     */
    private void createGroup() {
        Log.i(logTag, "createGroup()");

        // Without an authenticated service adapter nothing is sent, and the no-network dialog
        // shows instead.
        if (serviceManager != null
                && serviceManager.mAdapter != null
                && serviceManager.mAdapter.isServiceAuthenticated()) {
            tryDismissDialog(DIALOG_ID_IN_PROGRESS);
            Bundle dialogArgs = new Bundle();
            dialogArgs.putCharSequence("message", getText(R.string.grp_dlg_creating_ellipsis));
            showDialog(DIALOG_ID_IN_PROGRESS, dialogArgs);

            requestCreateGroup();
        } else {
            showDialog(DIALOG_ID_NO_NETWORK);
        }
    }

    private void requestCreateGroup() {
        serviceManager.mAdapter.createGroup(groupName, groupIconUrl, thumbnailUrl);
    }

    private void inviteMembers() {
        // Final server step of the chain; its reply arrives in onInviteMemberResult.
        serviceManager.mAdapter.inviteMembers(groupJid, getMemberChatIds());
    }

    private void requestSetGroupIcon() {
        serviceManager.mAdapter.setGroupIcon(groupJid, groupIconUrl, thumbnailUrl);
    }

    /**
     * Members without a chat id are skipped, so the invite list can be shorter than members.
     */
    private ArrayList<String> getMemberChatIds() {
        ArrayList<String> chatIds = new ArrayList<>();
        for (ContactAdapterRevamp.ContactItem item : members) {
            if (!TextUtils.isEmpty(item.chatId)) {
                chatIds.add(item.chatId);
            }
        }
        return chatIds;
    }

    private void saveGroupLocally() {
        // The stored member list starts with the creator's own username, followed by the invited
        // chat ids.
        String username = MainApplication.getInstance().getConfig().username;
        String[] split = XMPPHelper.splitJid(groupJid);
        List<String> memberIds = new ArrayList<>();
        memberIds.add(username);
        memberIds.addAll(getMemberChatIds());
        GroupsUtils.setMembers(getApplicationContext(), split[0], memberIds, username);

        // The chat row is found or created first, and the group name is then written against its
        // id.
        long chatId = ChatsUtils.getIdOrCreate(getApplicationContext(), split[0], 1);
        ProfilesUtils.setGroupName(getApplicationContext(), chatId, split[0], split[1], username, groupName, System.currentTimeMillis());
    }

    private void openChatAndFinish() {
        tryDismissDialog(DIALOG_ID_IN_PROGRESS);

        String[] split = XMPPHelper.splitJid(groupJid);
        NavigationUtils.startChatActivity(this, split[0], split[1], 1, "chat_list");

        // Counts the creator too: three chosen members report four.
        MixPanelHelper.trackCreateGroup(CreateGroupActivity.this, members.size() + 1);

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Renders a large and a small rounded copy of the icon, caches both as JPEG at quality 70
     * under names derived from groupJid, and uploads only the thumbnail here; the full icon
     * follows from message 101 in handleMessage.
     */
    public void uploadIcon() {
        iconBitmap = ImageUtil.createRoundRectBitmap(groupIconPath, 640, 64);
        thumbBitmap = ImageUtil.createRoundRectBitmap(groupIconPath, 160, 16);

        ByteArrayOutputStream iconBaos = new ByteArrayOutputStream();
        ByteArrayOutputStream thumbBaos = new ByteArrayOutputStream();
        iconBitmap.compress(Bitmap.CompressFormat.JPEG, 70, iconBaos);
        thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 70, thumbBaos);

        FileOutputStream profilePicCache = null;
        FileOutputStream profileIconPicCache = null;
        String thumbPath = ProfileMediaUtils.getProfilePicCacheName(this, groupJid);
        String iconPath = ProfileMediaUtils.getProfileIconPicCacheName(this, groupJid);

        iconCacheFile = new File(iconPath);
        FileUtils.createDirsAndNoMedia(iconCacheFile.getParent());
        try {
            iconCacheFile.createNewFile();
            profileIconPicCache = new FileOutputStream(iconCacheFile);
            profileIconPicCache.write(iconBaos.toByteArray());
            profileIconPicCache.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed icon write nulls the file, so handleMessage skips that upload and stores
            // the thumbnail URL for both sizes.
            iconCacheFile = null;
        } finally {
            try {
                if (profileIconPicCache != null) {
                    profileIconPicCache.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        thumbCacheFile = new File(thumbPath);
        FileUtils.createDirsAndNoMedia(thumbCacheFile.getParent());
        try {
            thumbCacheFile.createNewFile();
            profilePicCache = new FileOutputStream(thumbCacheFile);
            profilePicCache.write(thumbBaos.toByteArray());
            profilePicCache.flush();
            // The thumbnail reply, message 101, decides whether the full icon is uploaded next.
            new MediasRequest(handler, 101, thumbCacheFile).sendRequest();
        } catch (IOException e) {
            e.printStackTrace();
            // If the thumbnail cannot be cached, no upload happens and members are invited
            // straight away.
            inviteMembers();
        } finally {
            try {
                if (profilePicCache != null) {
                    profilePicCache.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Result of the full icon upload, which only starts after a successful thumbnail
            // upload.
            case 102:
                Bundle data = msg.getData();
                if (data.getBoolean("is_scs")) {
                    String body = data.getString("body");
                    MediasResponse mediasResponse = GsonHelper.fromJson(body, MediasResponse.class);
                    if (mediasResponse != null) {
                        // A body that does not parse leaves groupIconUrl unchanged.
                        groupIconUrl = mediasResponse.url;
                    }
                    Log.d(logTag, "upload icon:", groupIconUrl);
                    Toast.makeText(getBaseContext(), getString(R.string.toast_upload_completed), Toast.LENGTH_SHORT).show();

                    String[] split = XMPPHelper.splitJid(groupJid);
                    long profileId = ProfilesUtils.getIdOrCreate(this, split[0], split[1], ProfilesContract.Profiles.TYPE_GROUP_ID);
                    ProfilesUtils.setProfilePicURLs(getBaseContext(), profileId, groupIconUrl, thumbnailUrl, System.currentTimeMillis());

                    // Sets the icon on the server; its reply goes on to inviteMembers.
                    requestSetGroupIcon();
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.toast_upload_failed), Toast.LENGTH_SHORT).show();
                    inviteMembers();
                }
                // The picked image file is deleted after each upload result, whether it succeeded
                // or failed.
                ImageUtil.delTempImageFile(groupIconPath);
                break;

            case 101:
                data = msg.getData();
                if (data.getBoolean("is_scs")) {
                    String body = data.getString("body");
                    MediasResponse mediasResponse = GsonHelper.fromJson(body, MediasResponse.class);
                    if (mediasResponse != null) {
                        thumbnailUrl = mediasResponse.url;
                    }
                    Log.d(logTag, "upload thumbnail:", thumbnailUrl);

                    // When the icon cache exists, the chain waits for its upload, message 102,
                    // before inviting.
                    if (iconCacheFile != null) {
                        new MediasRequest(handler, 102, iconCacheFile).sendRequest();
                    } else {
                        Toast.makeText(getBaseContext(), getString(R.string.toast_upload_completed), Toast.LENGTH_SHORT).show();

                        long profileId = ProfilesUtils.getIdOrCreate(this, groupJid, profileType);
                        // With no full icon, the thumbnail URL is stored for both sizes.
                        ProfilesUtils.setProfilePicURLs(getBaseContext(), profileId, thumbnailUrl, thumbnailUrl, System.currentTimeMillis());
                        inviteMembers();
                    }
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.toast_upload_failed), Toast.LENGTH_SHORT).show();
                    inviteMembers();
                }

                ImageUtil.delTempImageFile(groupIconPath);
                break;
            // Failed create or invite replies end here: the progress dialog is closed and dialog
            // 400 is shown.
            case 103:
                tryDismissDialog(DIALOG_ID_IN_PROGRESS);
                showDialog(400);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 104:
                // A picked image is accepted only if its path is readable; otherwise the previous
                // icon stays.
                if (RESULT_OK == resultCode) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        String srcPath = uri.getPath();
                        Log.d(logTag, "File selected " + srcPath);
                        if (!TextUtils.isEmpty(srcPath)) {
                            File imageFile = new File(srcPath);
                            if (imageFile.canRead()) {
                                groupIconView.load(imageFile);
                                groupIconPath = srcPath;
                            }
                        }
                    }
                }
                break;
            case 105:
                if (RESULT_OK == resultCode) {
                    groupName = data.getStringExtra("message");
                    groupNameView.setText(groupName);
                }
                break;
        }
    }

    private void showIconOptions() {
        List<String> options = new ArrayList<>();
        options.add(getString(R.string.take_photo));
        options.add(getString(R.string.choose_existing_photo));
        if (groupIconPath != null && !groupIconPath.isEmpty()) {
            options.add(getString(R.string.delete_photo));
        }
        CharSequence[] items = options.toArray(new CharSequence[options.size()]);
        DialogHelper.getAlertBuilder(this).setItems(items, this).create().show();
    }

    @Override
    public void onRequestPermissionGranted(int requestCode, int viewId) {
        switch (requestCode) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO:
                // Only the icon and the camera button open the options; the view id is the one
                // passed to checkPermission in onClick.
                switch (viewId) {
                    case R.id.group_icon:
                    case R.id.ic_btn_camera:
                        showIconOptions();
                        break;
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int viewId) {

    }

    private void showRemoveMemberDialog() {
        List<String> options = new ArrayList<>();
        options.add(getString(R.string.remove));
        CharSequence[] items = options.toArray(new CharSequence[options.size()]);
        // A new dialog is built on every long press and kept, so the shared click handler can
        // recognise it.
        removeMemberDialog = DialogHelper.getAlertBuilder(this).setItems(items, this).create();
        removeMemberDialog.show();
    }
}
