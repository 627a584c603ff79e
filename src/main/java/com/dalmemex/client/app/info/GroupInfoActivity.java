/*
 * Shows one group chat's name, icon, member list and member count, and lets the user rename the
 * group, change its icon and chat theme, invite or remove members, and leave. Group data is read
 * from the local providers in refreshGroupInfo, which runs again on any change under the groups
 * content URI and after a successful kick. Changes go to the server through serviceManager's
 * adapter while dialog 1100 is shown. Replies come back through groupEventListener, which either
 * dismisses that dialog or posts a failure to the handler. Handler message codes link the steps:
 * 123 and 124 for the two media uploads, 143 and 144 for leaving, 118 for refreshes, 135 for a
 * kick, and 100 or 134 for failures.
 */
package com.dalmemex.client.app.info;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.EditTextDialogActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.RequestPermissionActivity;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.app.contact.SelectContactActivity;
import com.dalmemex.client.app.fragment.dialog.ChatThemeDialogBuilder;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.emoji.view.EmojiTextView;
import com.dalmemex.client.image.ImagePickingActivity;
import com.dalmemex.client.model.chat.ChatRoomConfig;
import com.dalmemex.client.model.chat.ChatTheme;
import com.dalmemex.client.model.chat.ThemeBuilder;
import com.dalmemex.client.widget.GroupInfoAdapter;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.edge.request.MediasRequest;
import com.dalmemex.edge.response.MediasResponse;
import com.dalmemex.provider.ChatsContract;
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
import com.dalmemex.util.statics.StaticTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the view, item and dialog click interfaces itself, and MyHandler.Callback so that
 * handleMessage can serve the messages posted to handler, including those posted from background
 * threads and from groupEventListener.
 */
public class GroupInfoActivity extends RequestPermissionActivity
        implements DialogInterface.OnClickListener, View.OnClickListener, AdapterView.OnItemClickListener,
        MyHandler.Callback {
    private static final String logTag = "GroupInfoActivity";
    /**
     * Ids for showDialog. The activity caches each managed dialog by id, so onCreateDialog builds
     * it once and onPrepareDialog adjusts it on each later show.
     */
    private final int failedDialogId = 1001;
    private final int exitGroupDialogId = 1003;
    private final int chatThemeDialogId = 1004;
    private final int memberMenuDialogId = 1005;
    /**
     * Group id from the "jid" extra, without a domain; getFullGroupJid adds the domain whenever
     * the server is called.
     */
    private String groupJid = null;
    private String groupDomain = null;
    private String adminId = null;      // The AdminId could be one of the chatId
    /**
     * Current user's name from the app config; every admin and member check on this screen uses
     * it.
     */
    private String selfUsername = null;

    private ServiceManager serviceManager;
    private ProfileManager profileManager;
    /**
     * Shared by uploads, background threads, groupEventListener and GroupObserver, so all their
     * results are handled in handleMessage.
     */
    private final MyHandler handler = new MyHandler(this);
    private Dialog actionDialog;
    /**
     * List position of the last tapped row with the header counted, so the matching memberProfiles
     * index is selectedPos - 1.
     */
    private int selectedPos = 0;

    private GroupInfoAdapter memberAdapter;
    /**
     * Backing list shared with memberAdapter. refreshGroupInfo clears and refills it in place, and
     * openMemberInfo and kickMemberAt index into it.
     */
    private ArrayList<ProfileItem> memberProfiles = new ArrayList<>();
    private EmojiTextView groupNameView;
    private TextView participantsSeparator;
    private ExtendedImageView groupIconView;
    private String newGroupName;
    private ListView listView;
    /**
     * Either the thumbnail URL of the stored icon or the path of a newly picked image.
     * showIconChooser offers the delete item only when it is non-empty.
     */
    private String iconPath;
    private String iconUrl;
    /**
     * thumbnailUrl and iconUrl carry upload results from message 123 to message 124, where both
     * are stored locally and sent to the server.
     */
    private String thumbnailUrl;

    private Bitmap smallIcon;
    private Bitmap largeIcon;
    /**
     * Cache files for the large and small encoded icons. iconFile is set to null if writing it
     * fails, and message 123 then reuses the thumbnail URL as the icon URL.
     */
    private File iconFile;
    private File profilePicFile;

    /**
     * Jids from the latest invite request; onInviteMemberResult reads them once the server
     * accepts, to add them as local members.
     */
    private ArrayList<String> invitedJids = new ArrayList<>();
    /**
     * Jid of the member being removed; message 135 reads it after the server confirms the kick.
     */
    private String kickedJid = null;
    private ContentObserver groupObserver = new GroupObserver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        profileManager = ((MainApplication) getApplication()).getProfileManager();
        Intent intent = getIntent();
        if (intent != null) {
            groupJid = intent.getStringExtra("jid");
            selfUsername = MainApplication.getInstance().getConfig().username;
            // The domain is the host of the group's stored profile; getFullGroupJid joins it to
            // groupJid to form the address sent to the server.
            groupDomain = profileManager.getProfile(groupJid, ProfileItem.UserIdType.jid).host;
        }

        if (TextUtils.isEmpty(groupJid)) {
            // no group jid was given
            finish();
            return;
        }

        listView = (ListView) findViewById(android.R.id.list);

        View headerView = getLayoutInflater().inflate(R.layout.list_header_group_info, null);
        View footerView = getLayoutInflater().inflate(R.layout.list_footer_group_info, null);

        // Passing false keeps the header and footer from being selected, but they still occupy
        // list positions, so the first member sits at position 1.
        listView.addHeaderView(headerView, null, false);
        listView.addFooterView(footerView, null, false);

        groupIconView = (ExtendedImageView) findViewById(R.id.group_icon);
        groupNameView = (EmojiTextView) headerView.findViewById(R.id.tv_group_name);
        participantsSeparator = (TextView) findViewById(R.id.group_info_separator_participants);

        groupNameView.setOnClickListener(this);
        footerView.findViewById(R.id.stub_line_separator).setVisibility(View.VISIBLE);
        findViewById(R.id.group_icon_wrapper).setOnClickListener(this);
        // Only an admin sees the add-participant button.
        findViewById(R.id.btn_add_participant).setVisibility(
                GroupsUtils.isAdmin(this, groupJid, selfUsername)
                ? View.VISIBLE : View.GONE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index,
                                    long id) {
                // Non-admins get no member menu at all. The raw list position is stored, and the
                // dialog click handler later subtracts 1 for the header.
                if (GroupsUtils.isAdmin(GroupInfoActivity.this, groupJid, selfUsername)) {
                    try {
                        selectedPos = index;
                        Log.d(logTag, "mSelectedPos=", selectedPos);
                        showDialog(memberMenuDialogId);
                    } catch (Exception e) {
                        Log.d(logTag, "Cannot get the selected index");
                    }
                }
            }
        });

        memberAdapter = new GroupInfoAdapter(this, selfUsername, memberProfiles);
        listView.setAdapter(memberAdapter);

        // Views and the adapter must exist before refreshGroupInfo, which writes to them. The observer is
        // registered afterwards, so its refreshes only arrive once the first fill is done.
        refreshGroupInfo();
        // true also reports changes to descendant URIs, so any change under the groups URI reaches
        // GroupObserver.
        getContentResolver().registerContentObserver(ProfilesContract.Groups.CONTENT_URI, true, groupObserver);

        serviceManager = MainApplication.getServiceManager(this);
        serviceManager.setActivity(this);
        // The listener receives the server replies to the requests this screen sends; onDestroy
        // unregisters it.
        serviceManager.registerGroupEventlistener(groupEventListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "onPause. Leave room.");
        // The null check covers the case where onCreate finished early for a missing jid, before
        // serviceManager was set.
        if (serviceManager != null) {
            serviceManager.unregisterGroupEventlistener(groupEventListener);
        }
        getContentResolver().unregisterContentObserver(groupObserver);
    }

    @Override
    public void onRequestPermissionGranted(int requestCode, int resId) {
        // The icon chooser only opens for PERMISSION_REQUEST_TAKE_PHOTO granted for the
        // R.id.group_icon view.
        switch (requestCode) {
        case RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO:
            switch (resId) {
            case R.id.group_icon:
                showIconChooser();
                break;
            }
            break;
        }
    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int resId) {}

    @Override
    public void onClick(View v) {
        // Icon and name edits are open to any member; only adding participants needs admin rights.
        switch (v.getId()) {
        case R.id.ic_btn_camera:
        case R.id.group_icon_wrapper:
        case R.id.group_icon:
            // Check permission for only members instead of admins
            if (GroupsUtils.isMember(this, groupJid, selfUsername)) {
                // The grant comes back in onRequestPermissionGranted, with this view's id as
                // resId.
                checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO, v.getId());
            }
            break;

        /* When add participant button clicked */
        case R.id.btn_add_participant:
            if (GroupsUtils.isAdmin(this, groupJid, selfUsername)) {
                // A group holds at most 49 members. At 49 or more a toast is shown and the picker
                // never opens.
                if (memberProfiles.size() >= 49) {
                    Toast.makeText(this, getString(R.string.group_is_full), Toast.LENGTH_SHORT).show();
                } else {
                    // Members with an empty chat id are left out of both EXCLUDE and the MAX
                    // count. For example, 10 members with chat ids give MAX 49 - 10 = 39. The
                    // picker's result returns under request code 102.
                    ArrayList<String> existUserList = new ArrayList<>();
                    for (ProfileItem item : memberProfiles) {
                        if (!TextUtils.isEmpty(item.chatId)) {
                            existUserList.add(item.chatId);
                        }
                    }

                    // Max count is the remaining room in the group
                    Intent intent = new Intent(this, SelectContactActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("action", SelectContactActivity.ACTION_ADD_MEMBER);
                    intent.putExtra("MAX", 49 - existUserList.size());
                    intent.putExtra("GROUP_NAME", groupNameView.getText().toString());
                    intent.putStringArrayListExtra("EXCLUDE", existUserList);
                    startActivityForResult(intent, 102);
                }
            }
            break;

        case R.id.btn_change_theme:
            showDialog(chatThemeDialogId);
            break;

        case R.id.btn_exit_group:
            showDialog(exitGroupDialogId);
            break;

        /* Click group name */
        case R.id.tv_group_name:
            if (GroupsUtils.isMember(this, groupJid, selfUsername)) {
                Intent intent = new Intent(this, EditTextDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("action", EditTextDialogActivity.ACTION_EDIT_GROUP_NAME);
                intent.putExtra("message", groupNameView.getText().toString());
                // The edited name comes back in onActivityResult under request code 101 and goes
                // to changeGroupName.
                startActivityForResult(intent, 101);
            }
            break;
        }
    }

    // item clicks of the member menu and the icon chooser
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both the member menu and the icon chooser use this listener. The member menu is
        // recognised by equality with actionDialog, and any other dialog is handled as the icon
        // chooser.
        if (dialog.equals(actionDialog)) {
            switch (which) {
            case 0:
                // Subtracting 1 removes the header from the position. For example, tapping the
                // first member gives position 1 and index 0.
                openMemberInfo(selectedPos - 1);
                break;
            case 1:
                kickMemberAt(selectedPos - 1);
                break;
            }
        } else {
            switch (which) {
            case 0:
                // Both pick paths ask ImagePickingActivity for an 800 by 800 crop and return under
                // request code 107. There the path is checked and passed to onSelectIconCompleted.
                Intent takePhotoIntent = new Intent(getApplicationContext(), ImagePickingActivity.class);
                takePhotoIntent.putExtra("action", ImagePickingActivity.CAPTURE_AND_CROP);
                takePhotoIntent.putExtra("crop_size", new int[] {800, 800});
                startActivityForResult(takePhotoIntent, 107);
                break;
            case 1:
                Intent selectPhotoIntent = new Intent(getApplicationContext(), ImagePickingActivity.class);
                selectPhotoIntent.putExtra("action", ImagePickingActivity.SELECT_AND_CROP);
                selectPhotoIntent.putExtra("crop_size", new int[] {800, 800});
                startActivityForResult(selectPhotoIntent, 107);
                break;
            case 2:
                // Item 2 exists only when showIconChooser added the delete entry, that is, when
                // iconPath is non-empty.
                doRemoveIcon();
                break;
            }
        }
    }

    // popup window for group icon
    private void showIconChooser() {
        // The order of items must match the which values handled in onClick: 0 takes a photo, 1
        // chooses a photo, 2 deletes.
        List<CharSequence> items = new ArrayList<>();
        items.add(getString(R.string.take_photo));
        items.add(getString(R.string.choose_existing_photo));
        if (iconPath != null && !iconPath.isEmpty())
            items.add(getString(R.string.delete_photo));
        CharSequence[] itemArray = items.toArray(new CharSequence[items.size()]);
        AlertDialog iconDialog = DialogHelper.getAlertBuilder(this)
                .setItems(itemArray, this)
                .create();
        iconDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
        case android.R.id.home:
        case R.id.homeAsUp:
            onBackPressed();
            ret = true;
            break;

        default:
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Runs once per id, when showDialog first asks for it. The result is reused afterwards, so
        // content that changes per show belongs in onPrepareDialog.
        Dialog dialog = null;
        switch (id) {
        case failedDialogId: {
            // onPrepareDialog replaces this placeholder message with the "message" from the Bundle
            // passed to showDialog.
            dialog = DialogHelper.getAlertBuilder(this)
                    .setTitle(R.string.failed)
                    .setMessage(R.string.empty)
                    .setPositiveButton(R.string.ok, null)
                    .create();
        }
            break;

        case exitGroupDialogId: {
            dialog = DialogHelper.getAlertBuilder(this)
                    .setTitle(R.string.group_info_exit_group)
                    .setMessage(R.string.group_info_confirm_exit_group)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(logTag, "mConfirmExitGroupDialog PositiveButton which=", which);
                            // Confirming posts message 143, which shows dialog 1100 and then calls
                            // leaveGroup.
                            handler.sendEmptyMessage(143);
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .create();
        }
            break;

        case chatThemeDialogId: {
            ChatTheme.ThemeId theme = ChatTheme.ThemeId.normal;
            ChatTheme.ThemeColor color = ChatTheme.ThemeColor.WHITE;
            // Starts from normal and WHITE and switches to the stored theme when the chat room
            // config has one. getIdOrCreate makes a chat row for the group if none exists.
            ChatRoomConfig config = ChatsUtils.getChatRoomConfig(this,
                    ChatsUtils.getIdOrCreate(this, groupJid, ChatsContract.Chats.TYPE_MULTIPLE_USERS_CHAT));
            if (config != null) {
                ChatTheme chatTheme = config.getChatTheme();
                if (chatTheme != null) {
                    theme = ChatTheme.ThemeId.valueOf(chatTheme.getThemeId());
                    color = chatTheme.getMainThemeColor();
                }
            }

            dialog = new ChatThemeDialogBuilder(this, null, theme, color, new ChatThemeDialogBuilder.Callback() {
                @Override
                public void onSave(ChatTheme.ThemeId theme, ChatTheme.ThemeColor color) {
                    applyChatTheme(theme, color);
                }
                @Override
                public void onDiscard() {
                    // Removing the cached dialog makes the next showDialog build it again from the
                    // stored config.
                    removeDialog(chatThemeDialogId);
                }
            }, 1).create();
        }
            break;

        case memberMenuDialogId:
            List<CharSequence> menuItems = new ArrayList<>();
            menuItems.add(getString(R.string.action_contact_info));
            // The Remove item is added only for admins. Its position 1 is what onClick sends to
            // kickMemberAt.
            if (GroupsUtils.isAdmin(this, groupJid, selfUsername)) {
                menuItems.add(getString(R.string.remove));
            }

            CharSequence[] menuItemArray = menuItems.toArray(new CharSequence[menuItems.size()]);
            // Stored in actionDialog so that onClick can tell the member menu apart from the icon
            // chooser.
            actionDialog = DialogHelper.getAlertBuilder(this)
                    .setItems(menuItemArray, this)
                    .create();
            dialog = actionDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        switch (id) {
        case failedDialogId: {
            // Only the failure dialog changes per show. Without a non-empty "message" it keeps the
            // text it already has.
            if (args != null) {
                CharSequence message = args.getCharSequence("message");
                if (!TextUtils.isEmpty(message)) {
                    ((AlertDialog) dialog).setMessage(message);
                }
            }
        }
            break;

        default:
            break;
        }
    }

    private void openMemberInfo(long id) {
        // id is already an index into memberProfiles, with the header offset removed by the
        // caller.
        ProfileItem profile = memberProfiles.get((int) id);
        if (profile != null) {
            StaticTracker.trackClickFriendsInfo(this, "group_info_member_list", profile.chatId,
                    ProfilesUtils.isBroadCastUserByJID(getApplicationContext(), profile.chatId));
            Intent intent = new Intent(getApplicationContext(), ContactInfoActivity.class);
            intent.putExtra("jid", profile.chatId);
            intent.setAction("action_group_info");
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showDialog(memberMenuDialogId);
    }

    /**
     * Rebuilds the screen from stored data: the name, the icon via profileManager, the admin id
     * and the member list. It is called from onCreate, from message 118 after a groups content
     * change, and from message 135 after a kick.
     */
    private synchronized void refreshGroupInfo() {
        Log.i(logTag, "refresh()");
        groupNameView.setText(ProfilesUtils.getGroupName(this, groupJid));
        ProfileItem profileItem = profileManager.getProfile(groupJid, ProfileItem.UserIdType.jid);
        // The thumbnail URL also serves as iconPath, which decides whether the icon chooser offers
        // deletion.
        iconPath = profileItem.getThumbnailUrl();
        profileManager.setThumbnailAndDownload(groupIconView, profileItem);

        Log.d(logTag, "private void refreshMemberList() {");
        adminId = GroupsUtils.getAdmin(this, groupJid);
        synchronized (memberProfiles) {
            memberProfiles.clear();
        }

        // One profile is looked up per member jid and appended to the cleared list.
        // notifyDataSetChanged then redraws the rows, and setAdmin lets the adapter know the
        // admin.
        ArrayList<ProfileItem> profiles = new ArrayList<>();
        List<String> userJids = GroupsUtils.getMembers(this, groupJid);
        for (String userJid : userJids) {
            profiles.add(profileManager.getProfile(userJid, ProfileItem.UserIdType.jid));
        }

        memberProfiles.addAll(profiles);
        memberAdapter.setAdmin(adminId);
        memberAdapter.notifyDataSetChanged();

        // The count is the number of member jids; for example, 5 jids show a count of 5.
        participantsSeparator.setText(getString(R.string.group_member_count, userJids.size()));
    }

    // builds the failure message handled by handleMessage
    public Message getFailedMessage(int opCode) {
        // what 100 routes to showOperationError with arg1 as the operation code. arg2 is always 0
        // here, so hasOpened is false and the failure dialog is shown.
        Message retMsg = Message.obtain();
        retMsg.what = 100;
        retMsg.arg1 = opCode;
        retMsg.arg2 = 0;
        return retMsg;
    }

    // handle group name change
    private void changeGroupName(String newName) {
        String oldGroupName = ProfilesUtils.getGroupName(this, groupJid);
        // An empty name, or one equal to the stored name, sends nothing and leaves the view
        // unchanged.
        if (TextUtils.isEmpty(newName) || newName.equals(oldGroupName)) {
            // doing nothing
        } else {
            // The view shows the new name at once. If the server refuses, showOperationError with
            // code 5 puts the stored name back.
            newGroupName = newName;
            groupNameView.setText(newName);

            // Any dialog 1100 still open is dismissed first. When the service is not
            // authenticated, dialog 1101 is shown instead and no request is sent.
            tryDismissDialog(1100);
            if (serviceManager != null && serviceManager.mAdapter != null) {
                if (serviceManager.mAdapter.isServiceAuthenticated()) {
                    // Doing group name change
                    showDialog(1100);
                    serviceManager.mAdapter.setGroupName(getFullGroupJid(), newName);
                } else {
                    showDialog(1101);
                }
            }
        }
    }

    // request XMPP server to update group icon
    private void updateGroupIcon(String thumbnailUrl, String iconUrl) {
        // Follows the same steps as changeGroupName. The icon view loads the new thumbnail before
        // the server answers, and a failure with code 7 reloads the stored profile icon.
        tryDismissDialog(1100);
        if (serviceManager != null && serviceManager.mAdapter != null) {
            if (serviceManager.mAdapter.isServiceAuthenticated()) {
                showDialog(1100);
                serviceManager.mAdapter.setGroupIcon(getFullGroupJid(), iconUrl, thumbnailUrl);
                groupIconView.load(thumbnailUrl);
            } else {
                showDialog(1101);
            }
        }
    }

    // remove current icon of group
    protected void doRemoveIcon() {
        // updateGroupIcon dismisses this dialog again and shows it once more only when the service
        // is authenticated.
        showDialog(1100);
        // null urls clear the group's icon
        updateGroupIcon(null, null);
    }

    /**
     * Encodes the picked image twice, large (640, 64) and small (160, 16), each as JPEG at quality
     * 70, into the group's cache files. Only the small file is uploaded here, with handler code
     * 123. handleMessage continues the chain: 123 stores the thumbnail URL and uploads the large
     * file as 124, and 124 stores both URLs and sends them to the server.
     */
    protected void onSelectIconCompleted(String path) {
        tryDismissDialog(1100);
        largeIcon = ImageUtil.createRoundRectBitmap(path, 640, 64);
        smallIcon = ImageUtil.createRoundRectBitmap(path, 160, 16);

        ByteArrayOutputStream largeStream = new ByteArrayOutputStream();
        ByteArrayOutputStream smallStream = new ByteArrayOutputStream();
        largeIcon.compress(Bitmap.CompressFormat.JPEG, 70, largeStream);
        smallIcon.compress(Bitmap.CompressFormat.JPEG, 70, smallStream);

        String profilePicPath = ProfileMediaUtils.getProfilePicCacheName(this, groupJid);
        // This local iconPath is the cache file name for the large icon; inside this method it
        // hides the iconPath field.
        String iconPath = ProfileMediaUtils.getProfileIconPicCacheName(this, groupJid);
        FileOutputStream fOut = null;
        iconFile = new File(iconPath);
        FileUtils.createDirsAndNoMedia(iconFile.getParent());
        try {
            // A failed write of the large file clears iconFile. The small-file upload below still
            // runs, and its URL then serves as the icon too.
            iconFile.createNewFile();
            fOut = new FileOutputStream(iconFile);
            fOut.write(largeStream.toByteArray());
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
            iconFile = null;
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        profilePicFile = new File(profilePicPath);
        FileUtils.createDirsAndNoMedia(profilePicFile.getParent());
        try {
            fOut = null;
            profilePicFile.createNewFile();
            fOut = new FileOutputStream(profilePicFile);
            fOut.write(smallStream.toByteArray());
            fOut.flush();
            // Dialog 1100 stays up across both uploads, and a failed upload dismisses it with a
            // toast. If writing the small file throws, neither the dialog nor the upload happens.
            showDialog(1100);
            new MediasRequest(handler, 123, profilePicFile).sendRequest();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * opCode names the failed operation: 5 rename, 7 icon, 10 invite, 11 remove. Each case
     * dismisses dialog 1100. With hasOpened false, the name or icon is reset to its stored value
     * and the failure dialog is shown with a message.
     */
    private void showOperationError(int opCode, boolean hasOpened) {
        Bundle failedMessage;
        switch (opCode) {
        case 5: {
            // set group name failed
            tryDismissDialog(1100);
            if (hasOpened) {
            } else {
                String oldGroupName = ProfilesUtils.getGroupName(this, groupJid);
                groupNameView.setText(oldGroupName);
                failedMessage = new Bundle();
                failedMessage.putString("message", "Unable to change subject. Please try again later.");
                showDialog(failedDialogId, failedMessage);
            }
        }
            break;

        case 7: {
            // set group icon failed
            tryDismissDialog(1100);
            if (hasOpened) {
            } else {
                profileManager.setThumbnailAndDownload(groupIconView,
                        profileManager.getProfile(groupJid, ProfileItem.UserIdType.jid));
                failedMessage = new Bundle();
                failedMessage.putString("message", "Unable to change group icon. Please try again later.");
                showDialog(failedDialogId, failedMessage);
            }
        }
            break;

        case 10: {
            // invite members failed
            tryDismissDialog(1100);
            if (!hasOpened) {
                failedMessage = new Bundle();
                failedMessage.putString("message", getString(R.string.group_info_add_group_members_error_alert_content));
                showDialog(failedDialogId, failedMessage);
            }
        }
            break;

        case 11: {
            // remove member failed
            tryDismissDialog(1100);
            if (!hasOpened) {
                failedMessage = new Bundle();
                failedMessage.putString("message", getString(R.string.group_info_remove_group_members_error_alert_content));
                showDialog(failedDialogId, failedMessage);
            }
        }
            break;
        }
    }

    private String getFullGroupJid() {
        // For example, groupJid "g1" with domain "host" gives "g1@host".
        return groupJid + "@" + groupDomain;
    }

    /**
     * A member leaves through the server, and the flow continues in onLeaveGroupResult. A
     * non-member only has the local chat row deleted, off the main thread, after which message 144
     * decides whether to leave the screen.
     */
    private void leaveGroup() {
        if (GroupsUtils.isMember(getApplicationContext(), groupJid, selfUsername)) {
            if (serviceManager != null && serviceManager.mAdapter != null) {
                if (serviceManager.mAdapter.isServiceAuthenticated()) {
                    serviceManager.mAdapter.leaveGroup(getFullGroupJid());
                } else {
                    tryDismissDialog(1100);
                    showDialog(1101);
                }
            }
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long chatId = ChatsUtils.getId(GroupInfoActivity.this, groupJid);
                    if (chatId > 0) {
                        getContentResolver().delete(ChatsContract.Chats.CONTENT_URI, "_id=" + chatId, null);
                    }
                    handler.sendEmptyMessage(144);
                }
            }).start();
        }
    }

    private void kickMemberAt(long id) {
        // Dialog 1100 is dismissed later, by message 135 or by a failure with code 11.
        showDialog(1100);
        ProfileItem profile = memberProfiles.get((int) id);
        if (profile != null) {
            kickMember(profile.chatId);
        }
    }

    private void kickMember(String jid) {
        // Stored because the server reply reaches onKickMemberResult without the jid, and message
        // 135 needs it to remove the member locally.
        kickedJid = jid;

        if (serviceManager != null && serviceManager.mAdapter != null) {
            serviceManager.mAdapter.kickMembers(getFullGroupJid(), kickedJid);
        }
    }

    /**
     * Local membership is written only after the server accepts, in onInviteMemberResult, from
     * invitedJids.
     */
    private void inviteMembers(List<String> jids) {
        if (serviceManager != null && serviceManager.mAdapter != null) {
            showDialog(1100);
            serviceManager.mAdapter.inviteMembers(getFullGroupJid(), jids);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(logTag, "onActivityResult(", requestCode, ",", resultCode, ",", data, ")");
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case 101:
            if (RESULT_OK == resultCode) {
                changeGroupName(data.getStringExtra("message"));
            }   break;

        case 102:
            if (RESULT_OK == resultCode) {
                // The contact picker returns a single "uuid". invitedJids is reset to that value,
                // so onInviteMemberResult adds exactly that jid.
                invitedJids.clear();
                invitedJids.add(data.getStringExtra("uuid"));
                inviteMembers(invitedJids);
            }   break;

        case 107:
            if (RESULT_OK == resultCode) {
                Uri uri = data.getData();
                if (null != uri) {
                    String tempPath = uri.getPath();
                    Log.d(logTag, "File selected " + tempPath);
                    // Only a non-empty path to a readable file is used. The iconPath field then
                    // holds it until the next refresh overwrites it.
                    if (!TextUtils.isEmpty(tempPath) && (new File(tempPath)).canRead()) {
                        iconPath = tempPath;
                        onSelectIconCompleted(iconPath);
                    }
                }
            }   break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Log.i(logTag, "handleMessage(", msg, ")");
        Bundle bundle;
        boolean stillMember;
        switch (msg.what) {
        // Small icon upload finished; on success its URL becomes thumbnailUrl. If the large file
        // could not be written, the thumbnail URL is saved and sent as both the icon and the
        // thumbnail.
        case 123:
            bundle = msg.getData();
            // The "is_scs" flag and the "body" JSON come from the message data. A body that parses
            // to null leaves the previous thumbnailUrl in place.
            if (bundle.getBoolean("is_scs")) {
                MediasResponse mediaResponse = GsonHelper.fromJson(bundle.getString("body"), MediasResponse.class);
                if (mediaResponse != null) {
                    thumbnailUrl = mediaResponse.url;
                }

                Toast.makeText(getBaseContext(), getString(R.string.toast_upload_completed), Toast.LENGTH_SHORT).show();
                Log.d(logTag, "upload thumbnail:", thumbnailUrl);
                // after uploading the thumbnail, upload the icon
                if (iconFile != null) {
                    new MediasRequest(handler, 124, iconFile).sendRequest();
                } else {
                    long groupId = ProfilesUtils.getIdOrCreate(this, groupJid, groupDomain);
                    ProfilesUtils.setProfilePicURLs(getBaseContext(), groupId, thumbnailUrl, thumbnailUrl, System.currentTimeMillis());
                    updateGroupIcon(thumbnailUrl, thumbnailUrl);
                }
            } else {
                tryDismissDialog(1100);
                Toast.makeText(getBaseContext(), getString(R.string.toast_upload_failed), Toast.LENGTH_SHORT).show();
            }
            break;

        // Large icon upload finished. Both URLs are stored on the group's profile row, created if
        // missing, and then sent to the server through updateGroupIcon.
        case 124:
            bundle = msg.getData();
            if (bundle.getBoolean("is_scs")) {
                MediasResponse mediaResponse = GsonHelper.fromJson(bundle.getString("body"), MediasResponse.class);
                if (mediaResponse != null) {
                    iconUrl = mediaResponse.url;
                }
                Log.d(logTag, "upload icon:", iconUrl);

                Toast.makeText(getBaseContext(), getString(R.string.toast_upload_completed), Toast.LENGTH_SHORT).show();

                long groupId = ProfilesUtils.getIdOrCreate(this, groupJid, groupDomain);
                ProfilesUtils.setProfilePicURLs(getBaseContext(), groupId, iconUrl, thumbnailUrl, System.currentTimeMillis());

                updateGroupIcon(thumbnailUrl, iconUrl);
            } else {
                tryDismissDialog(1100);
                Toast.makeText(getBaseContext(), getString(R.string.toast_upload_failed), Toast.LENGTH_SHORT).show();
            }
            break;

        case 143:
            // exit group confirmed
            showDialog(1100);
            leaveGroup();
            break;

        case 118:
            // group data changed
            refreshGroupInfo();
            break;

        case 100:
            // arg2 equal to 1 means hasOpened. getFailedMessage always sets it to 0.
            showOperationError(msg.arg1, msg.arg2 == 1);
            break;

        case 134:
            // leaving the group failed
            tryDismissDialog(1100);
            Bundle failedMessage = new Bundle();
            // The dialog reuses the remove-members failure text.
            failedMessage.putString("message", getString(R.string.group_info_remove_group_members_error_alert_content));
            showDialog(failedDialogId, failedMessage);
            break;

        case 135:
            // member kicked
            StaticTracker.trackGroupMemberEvent(getApplicationContext(), "Group_Kick", kickedJid);
            GroupsUtils.removeMember(getApplicationContext(), groupJid, kickedJid);
            tryDismissDialog(1100);
            refreshGroupInfo();
            break;

        case 144:
            // group left and chat removed
            tryDismissDialog(1100);
            // The screen is left only when local data no longer lists the user. Otherwise the
            // activity stays open with dialog 1100 closed.
            stillMember = GroupsUtils.isMember(this, groupJid, selfUsername);
            if (!stillMember) {
                NavigationUtils.finishAllAndStartTabFragmentActivity(this);
            }
            break;
        }
    }

    /**
     * normal maps to the plain theme, comic_pro to a comic theme with the dark action bar, and
     * every other id to a comic theme with the light action bar. The new config holds only the
     * theme and is written to the group's chat row, which is created if absent.
     */
    private void applyChatTheme(ChatTheme.ThemeId id, ChatTheme.ThemeColor color) {
        ChatTheme theme;
        switch (id) {
        case normal:
            theme = new ThemeBuilder().buildNormal(this);
            break;
        case comic_pro:
            theme = new ThemeBuilder().buildComic(this, id, color, ChatTheme.ActionBarThemeId.comic_dark);
            break;
        default:
            theme = new ThemeBuilder().buildComic(this, id, color, ChatTheme.ActionBarThemeId.comic_light);
            break;
        }

        ChatRoomConfig config = new ChatRoomConfig();
        config.setChatTheme(theme);

        ChatsUtils.updateChatRoomConfig(
                this, ChatsUtils.getIdOrCreate(getBaseContext(), groupJid, 1), config);
        StaticTracker.trackChangeThemeEvent(this, "Settings_Change_Chatroom_Theme", id, color);
    }

    class GroupObserver extends ContentObserver {
        /**
         * Passing handler means onChange calls are delivered through it rather than on the binder
         * thread.
         */
        public GroupObserver() {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.d(logTag, "GroupObserver onChange(boolean selfChange)");
            // The one-argument form forwards with a null uri, so both platform entry points take
            // the same path.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Refreshes only while the user is still a member, so the provider changes made while
            // leaving do not rebuild the list.
            if (GroupsUtils.isMember(GroupInfoActivity.this, groupJid, selfUsername)) {
                Log.d(logTag, "GroupObserver onChange(boolean selfChange, Uri uri) Uri=", uri);
                handler.sendEmptyMessage(118);
            }
        }
    }

    /**
     * Server replies for this screen. A reply counts as success when its code is from 200 to 399.
     * Most successes just dismiss dialog 1100, and failures post getFailedMessage with the
     * operation code.
     */
    private ServiceManager.GroupChatEventListener groupEventListener = new ServiceManager.GroupChatEventListener() {
        @Override
        public void onGroupInfoChange(String groupJid) {}

        @Override
        public void onGetGroupInfoResult(GroupInfoResponse response) {}

        @Override
        public void onCreateGroupResult(CreateGroupResponse response) {}

        @Override
        public void onInviteMemberResult(InviteMembersResponse response) {
            // invitedJids still holds the jids from the request made in onActivityResult.
            if (response.getResultCode() >= HttpURLConnection.HTTP_OK &&
                    response.getResultCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                tryDismissDialog(1100);
                long groupId = ChatsUtils.getIdOrCreate(getBaseContext(), groupJid, 1);
                for (String invitedJid: invitedJids) {
                    GroupsUtils.addMember(getApplicationContext(), groupId, groupJid, invitedJid);
                }
            } else {
                handler.sendMessage(getFailedMessage(10));
            }
        }

        @Override
        public void onSetGroupNameResult(SetGroupNameResponse response) {
            Log.d(logTag, "resultCode = ", response.getResultCode());
            if (response.getResultCode() >= HttpURLConnection.HTTP_OK &&
                    response.getResultCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                tryDismissDialog(1100);
            } else {
                handler.sendMessage(getFailedMessage(5));
            }
        }

        @Override
        public void onSetGroupIconResult(SetGroupIconResponse response) {
            if (response.getResultCode() >= HttpURLConnection.HTTP_OK
                    && response.getResultCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                tryDismissDialog(1100);
            } else {
                handler.sendMessage(getFailedMessage(7));
            }
        }

        @Override
        public void onKickMemberResult(KickMemberResponse response) {
            if (response.getResultCode() >= HttpURLConnection.HTTP_OK &&
                    response.getResultCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                // The local removal and refresh wait 500 ms, as message 135.
                handler.sendEmptyMessageDelayed(135, 500);
            } else {
                handler.sendMessage(getFailedMessage(11));
            }
        }

        @Override
        public void onLeaveGroupResult(LeaveGroupResponse response) {
            int code = response.getResultCode();
            // A 401 is handled like a success: the user is removed locally and the chat row
            // deleted, as for any code from 200 to 399. Every other code posts 134.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED
                    || (code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_BAD_REQUEST)) {
                StaticTracker.trackGroupMemberEvent(getApplicationContext(), "Group_Leave", selfUsername);
                // Local cleanup runs off the main thread and reports back with message 144.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        long chatId = ChatsUtils.getId(GroupInfoActivity.this, groupJid);
                        GroupsUtils.removeMember(getApplicationContext(), groupJid, selfUsername);
                        if (chatId > 0) {
                            getContentResolver().delete(ChatsContract.Chats.CONTENT_URI,
                                    "_id=" + chatId, null);
                        }
                        handler.sendEmptyMessage(144);
                    }
                }).start();
            } else {
                handler.sendEmptyMessage(134);
            }
        }
    };
}
