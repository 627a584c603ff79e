package com.dalmemex.client.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.app.drawing.DoodleActivity;
import com.dalmemex.client.app.fragment.dialog.ChatThemeDialogBuilder;
import com.dalmemex.client.app.fragment.dialog.SnapChatDialogFragment;
import com.dalmemex.client.app.info.ContactInfoActivity;
import com.dalmemex.client.app.info.GroupInfoActivity;
import com.dalmemex.client.app.contact.SelectContactActivity;
import com.dalmemex.client.app.wink.ChatActivityWinkLayer;
import com.dalmemex.client.app.wink.ComicAvatarList;
import com.dalmemex.client.controller.BubbleTimer;
import com.dalmemex.client.controller.MediaLoaderManager;
import com.dalmemex.client.controller.MediaPlayerManager;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.emoji.view.EmojiPanel;
import com.dalmemex.client.http.MediaLoader;
import com.dalmemex.client.http.MediaUploader;
import com.dalmemex.client.image.ImageActivity;
import com.dalmemex.client.image.ImagePickingActivity;
import com.dalmemex.client.model.chat.ChatRoomConfig;
import com.dalmemex.client.model.chat.ChatTheme;
import com.dalmemex.client.model.chat.ThemeBuilder;
import com.dalmemex.client.widget.ChatRoomCursorAdapter;
import com.dalmemex.client.widget.LimitedEditText;
import com.dalmemex.client.widget.RecorderView;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.provider.util.DictionaryUtils;
import com.dalmemex.provider.util.MessageMediaUtils;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.FileUtils;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.InputAwareLayout;
import com.dalmemex.util.InputPanel;
import com.dalmemex.util.DalmemexStringUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.statics.StaticTracker;

import java.io.File;
import java.util.ArrayList;

/**
 * The chat room: the messages of one chat from the chats provider, the input bar with emoji panel
 * and recorder, photo, doodle, wink and theme pickers, and secret message viewing. Outgoing rows
 * are saved first and handed to the chat service once their comic avatar is ready.
 */
public class ChatActivity extends ChatActivityWinkLayer implements InputPanel.EventListener,
        RecorderView.RecorderEventListener, ChatRoomCursorAdapter.OnItemClickListener,
        ChatRoomCursorAdapter.OnItemLongClickListener, ChatRoomCursorAdapter.OnRetryButtonClickListener {
    private static final String logTag = "ChatActivity";

    /**
     * When false, the message popup shows no reply field.
     */
    public static boolean showPopupReplyEdit = true;

    public static final int ACTION_DEFAULT = 1104;
    public static final int ACTION_SHARE = 1108;
    public static final int ACTION_ONBOARDING = 1109;

    private static final int REQUEST_PICK_PHOTO = 2001;
    private static final int REQUEST_DOODLE = 2002;

    public static final int MSG_MEDIA_UPDATED = 10000;
    public static final int MSG_PLAYER_UPDATED = 34;
    private static final int MSG_TIMER_TICK = 20001;
    private static final int MSG_TIMER_DONE = 20002;

    public ChatRoomCursorAdapter mChatadapter;
    public RecyclerView mRecycleView;

    private String jid;
    private String domain;
    private int chatType;
    private int additionalAction;
    private long chatId = -1;
    private long jidId;
    private long domainId;

    private MyHandler chatHandler;
    private ServiceManager serviceManager;
    private MediaLoader mediaLoader;
    private MediaUploader mediaUploader;
    private MediaLoaderManager mediaLoaderManager;
    private MediaPlayerManager mediaPlayerManager;

    private InputAwareLayout inputLayout;
    private InputPanel inputPanel;
    private EmojiPanel emojiPanel;
    private RecorderView recorderView;
    private LimitedEditText chatText;

    private boolean composing;
    private String doodlePath;
    private SnapChatDialogFragment snapChatDialog;
    private BubbleTimer bubbleTimer;

    private final ContentObserver messagesObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            chatHandler.post(new Runnable() {
                @Override
                public void run() {
                    reloadMessages();
                }
            });
        }
    };

    private final TextWatcher composingWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            boolean nowComposing = s.toString().trim().length() > 0;
            // Only a change between empty and non-empty input is sent as a chat state.
            if (nowComposing != composing) {
                composing = nowComposing;
                sendChatState(composing ? "composing" : "paused");
            }
        }
    };

    /**
     * The open chat's peer typing shows under the title; any other chat state clears it. The
     * service calls back off the main thread.
     */
    private final ServiceManager.Callback chatStateCallback = new ServiceManager.Callback() {
        @Override
        public void onConnectionStatusChanged(int connectionStatus) {
        }

        @Override
        public void onChatStateChange(final String chatId, final String status) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((jid + "@" + domain).equals(chatId)) {
                        getSupportActionBar().setSubtitle("composing".equals(status) ? getString(R.string.chat_room_typing) : null);
                    }
                }
            });
        }

        @Override
        public void connectionStatusChanged(boolean connected, boolean willReconnect) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        chatHandler = new MyHandler(this);
        // The wink layer looks up its views in its own onCreate, so the content comes first.
        setContentView(R.layout.activity_chat_room);
        super.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        serviceManager = MainApplication.getInstance().getServiceManager();
        mediaLoader = new MediaLoader(this, MediaLoader.LIFO, 2, 4);
        mediaUploader = new MediaUploader(this, MediaUploader.FIFO, 1, 2);
        mediaLoaderManager = new MediaLoaderManager(this, chatHandler, mediaLoader, mediaUploader);
        mediaPlayerManager = new MediaPlayerManager(this, chatHandler);

        inputLayout = (InputAwareLayout) findViewById(R.id.main_container);
        inputPanel = (InputPanel) findViewById(R.id.input_panel_container);
        emojiPanel = (EmojiPanel) findViewById(R.id.emoji_drawer);
        recorderView = (RecorderView) findViewById(R.id.recorder);
        chatText = (LimitedEditText) ViewUtils.findViewById(this, R.id.chat_text);
        inputPanel.addEventListener(this, emojiPanel);
        emojiPanel.addEmojiEventListener(inputPanel);
        recorderView.addRecorderListener(this);
        chatText.addTextChangedListener(composingWatcher);
        findViewById(R.id.chat_send).setOnClickListener(this);
        findViewById(R.id.wink).setOnClickListener(this);

        mRecycleView = (RecyclerView) findViewById(R.id.chat_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        mRecycleView.setLayoutManager(layoutManager);

        openChat(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification or the popup may open this or another chat over the one shown.
        setIntent(intent);
        openChat(intent);
    }

    /**
     * Reads the chat from the extras, binds its messages and carries out the extra actions: a reply
     * from the popup, shared text or images, a forwarded message.
     */
    private void openChat(Intent intent) {
        jid = intent.getStringExtra("jid");
        domain = intent.getStringExtra("domain");
        chatType = intent.getIntExtra("type", ChatsContract.Chats.TYPE_SINGLE_USER_CHAT);
        additionalAction = intent.getIntExtra("additional_action", ACTION_DEFAULT);
        if (TextUtils.isEmpty(jid)) {
            Log.e(logTag, "no jid to open");
            finish();
            return;
        }
        ProfileItem profile = MainApplication.getInstance().getProfileManager()
                .getProfile(jid, ProfileItem.UserIdType.jid);
        // Chat list and special-user callers leave the domain to the stored profile.
        if (TextUtils.isEmpty(domain)) {
            domain = (profile != null && !TextUtils.isEmpty(profile.host)) ? profile.host : ChatServer.DOMAIN;
        }
        chatId = ChatsUtils.getIdOrCreate(this, jid, chatType);
        jidId = DictionaryUtils.getIdOrCreate(this, jid);
        domainId = DictionaryUtils.getIdOrCreate(this, domain);
        String title = chatType == ChatsContract.Chats.TYPE_MULTIPLE_USERS_CHAT
                ? ProfilesUtils.getGroupName(this, jid)
                : (profile != null ? profile.getProfileName() : ProfilesUtils.getDisplayName(this, jid));
        // A chat with someone not yet known by name shows the id.
        setTitle(TextUtils.isEmpty(title) ? jid : title);

        Uri uri = Messages.getContentUri(chatId);
        Cursor cursor = (additionalAction == ACTION_ONBOARDING)
                ? getChatRoomCursorForOnboarding(uri) : queryMessages();
        if (mChatadapter == null) {
            mChatadapter = new ChatRoomCursorAdapter(this, cursor, MainApplication.getInstance().getProfileManager(),
                    mediaPlayerManager, mediaLoaderManager, loadTheme());
            mChatadapter.setSenderVisibility(chatType == ChatsContract.Chats.TYPE_MULTIPLE_USERS_CHAT);
            mChatadapter.setOnItemClickListener(this);
            mChatadapter.setOnItemLongClickListener(this);
            mChatadapter.setOnRetryButtonClickListener(this);
            mRecycleView.setAdapter(mChatadapter);
        } else {
            mChatadapter.changeTheme(loadTheme());
            mChatadapter.setSenderVisibility(chatType == ChatsContract.Chats.TYPE_MULTIPLE_USERS_CHAT);
            mChatadapter.changeCursor(cursor);
        }
        scrollToMessage(intent.getLongExtra("last_msg_id", -1));

        String reply = intent.getStringExtra("send_message");
        if (!TextUtils.isEmpty(reply)) {
            sendTextMessage(reply);
        }
        if (additionalAction == ACTION_SHARE) {
            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (!TextUtils.isEmpty(sharedText)) {
                chatText.setText(sharedText);
                chatText.setSelection(chatText.length());
            }
            ArrayList<String> paths = intent.getStringArrayListExtra(Intent.EXTRA_STREAM);
            if (paths != null) {
                for (String path : paths) {
                    sendImageMessage(path);
                }
            }
        }
        long forwardId = intent.getLongExtra("_id", -1);
        if (forwardId > 0) {
            forwardMessage(forwardId);
        }
        // The extras are acted on once; a recreated activity must not send them again.
        intent.removeExtra("send_message");
        intent.removeExtra(Intent.EXTRA_STREAM);
        intent.removeExtra("_id");
    }

    private Cursor queryMessages() {
        return getContentResolver().query(Messages.getContentUri(chatId), null, null, null, "_id");
    }

    /**
     * Re-reads the rows after a provider change; during onboarding the wink layer reveals rows
     * itself. The list follows new rows only when it showed the last one.
     */
    private void reloadMessages() {
        if (mChatadapter == null || chatId < 1 || inOnboarding()) {
            return;
        }
        LinearLayoutManager lm = (LinearLayoutManager) mRecycleView.getLayoutManager();
        boolean atEnd = lm.findLastVisibleItemPosition() >= mChatadapter.getItemCount() - 1;
        Cursor cursor = queryMessages();
        if (cursor != null) {
            mChatadapter.changeCursor(cursor);
            if (atEnd) {
                mRecycleView.scrollToPosition(mChatadapter.getItemCount() - 1);
            }
        }
        if (mIsRunning) {
            markMessagesRead();
        }
    }

    /**
     * True until the wink layer finishes the onboarding steps and turns the flag off.
     */
    private boolean inOnboarding() {
        return additionalAction == ACTION_ONBOARDING
                && MainApplication.getInstance().getConfig().getBooleanPrefs("com.dalmemex.onboarding.show", true);
    }

    private void scrollToMessage(long messageId) {
        Cursor c = mChatadapter.getCursor();
        int position = mChatadapter.getItemCount() - 1;
        if (messageId > 0 && c != null && c.moveToFirst()) {
            int idIndex = c.getColumnIndexOrThrow("_id");
            do {
                if (c.getLong(idIndex) == messageId) {
                    position = c.getPosition();
                    break;
                }
            } while (c.moveToNext());
        }
        if (position >= 0) {
            mRecycleView.scrollToPosition(position);
        }
    }

    private ChatTheme loadTheme() {
        ChatRoomConfig config = ChatsUtils.getChatRoomConfig(this, chatId);
        if (config != null && config.getChatTheme() != null) {
            return config.getChatTheme();
        }
        // No theme of its own: the default theme chosen on the Me tab, stored as enum ordinals.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int value = prefs.getInt("default_chat_theme", -1);
        if (value < 0 || value >= ChatTheme.ThemeId.values().length) {
            value = ChatTheme.ThemeId.comic_light.ordinal();
        }
        ChatTheme.ThemeId themeId = ChatTheme.ThemeId.values()[value];
        value = prefs.getInt("default_chat_bg_color", -1);
        ChatTheme.ThemeColor color = (value >= 0 && value < ChatTheme.ThemeColor.values().length)
                ? ChatTheme.ThemeColor.values()[value] : ChatTheme.ThemeColor.WHITE;
        return buildTheme(themeId, color);
    }

    private ChatTheme buildTheme(ChatTheme.ThemeId themeId, ChatTheme.ThemeColor color) {
        switch (themeId) {
            case normal:
                return new ThemeBuilder().buildNormal(this);
            case comic_pro:
                return new ThemeBuilder().buildComic(this, themeId, color, ChatTheme.ActionBarThemeId.comic_dark);
            default:
                return new ThemeBuilder().buildComic(this, themeId, color, ChatTheme.ActionBarThemeId.comic_light);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        serviceManager = MainApplication.getInstance().getServiceManager();
        if (serviceManager != null) {
            serviceManager.setActivity(this);
            serviceManager.registerCallback(chatStateCallback);
        }
        // A theme picked on the chat's info screen meanwhile shows on return.
        mChatadapter.changeTheme(loadTheme());
        enterChatRoom();
    }

    private void enterChatRoom() {
        getContentResolver().registerContentObserver(Messages.getContentUri(chatId), true, messagesObserver);
        getContentResolver().registerContentObserver(Messages.CONTENT_URI, true, messagesObserver);
        if (serviceManager != null) {
            // Messages of the open chat raise no notification while it is in front.
            serviceManager.setActiveChatRoom(jid + "@" + domain, chatType, chatId);
        }
        markMessagesRead();
    }

    @Override
    public void onPause() {
        super.onPause();
        closeChat();
        getSupportActionBar().setSubtitle(null);
        if (serviceManager != null) {
            serviceManager.clearActivity(this);
            serviceManager.unregisterCallback(chatStateCallback);
        }
    }

    private void closeChat() {
        getContentResolver().unregisterContentObserver(messagesObserver);
        if (composing) {
            composing = false;
            sendChatState("paused");
        }
        if (serviceManager != null) {
            serviceManager.clearActiveChat();
        }
        mediaPlayerManager.stop();
        if (recorderView.isRecording()) {
            recorderView.forceStop();
        }
    }

    @Override
    public void onDestroy() {
        if (bubbleTimer != null) {
            bubbleTimer.stopTimer();
        }
        mediaLoaderManager.release();
        mediaPlayerManager.release();
        recorderView.release();
        if (mChatadapter != null) {
            mChatadapter.changeCursor(null);
        }
        super.onDestroy();
    }

    /**
     * New messages become read, and the chat's unread count is cleared for the chat list.
     */
    private void markMessagesRead() {
        if (chatId < 1) {
            return;
        }
        MessagesUtils.setBulkStatus(this, chatId, Messages.STATUS_NEW, Messages.STATUS_READ);
        ContentValues values = new ContentValues();
        values.put(ChatsContract.Chats.UNREAD_COUNT, 0);
        getContentResolver().update(ContentUris.withAppendedId(ChatsContract.Chats.CONTENT_URI, chatId), values, null, null);
    }

    private void sendChatState(String state) {
        if (serviceManager != null && serviceManager.mAdapter != null) {
            serviceManager.mAdapter.sendChatState(jid + "@" + domain, state);
        }
    }

    private void sendChatMessage(long messageId) {
        if (serviceManager != null && serviceManager.mAdapter != null) {
            serviceManager.mAdapter.sendChatMessage(messageId);
        } else {
            MessagesUtils.setStatus(this, messageId, Messages.STATUS_SEND_FAILED);
        }
    }

    /**
     * The row waits as pending until its avatar is ready; onAvatarReady sends it.
     */
    private void sendTextMessage(String text) {
        long messageId = MessagesUtils.saveOutgoingMessage(this, chatId, jidId, domainId, chatType,
                Messages.TYPE_TEXT, text, -1, -1, Messages.STATUS_PENDING, null, -1, null);
        if (messageId > 0) {
            requestAvatar(messageId, chatId, ComicAvatarList.getInstance().loadSelectedPosition());
        }
    }

    @Override
    public void onAvatarReady(String avatar, long messageId, long conversationId, int avatarIndex) {
        sendChatMessage(messageId);
    }

    /**
     * Image and voice rows are saved with their local file and a preview, then uploaded; the
     * uploader sends the message once the file has a URL.
     */
    private void sendImageMessage(String path) {
        File file = new File(path);
        if (!file.canRead()) {
            Toast.makeText(this, R.string.chat_room_file_error, Toast.LENGTH_SHORT).show();
            return;
        }
        byte[] preview = null;
        Bitmap thumbnail = ImageUtil.createThumbnail(this, path);
        if (thumbnail != null) {
            preview = ImageUtil.encodeToJpegBytes(thumbnail, 40).toByteArray();
            thumbnail.recycle();
        }
        sendMediaMessage(file, Messages.TYPE_IMAGE, preview, 0);
    }

    private void sendMediaMessage(File file, int bodyType, byte[] preview, int duration) {
        long mediaId = MessageMediaUtils.addLocalFile(this, chatId, file.getParent(), file.getName(), preview, duration);
        String avatar = selectedAvatarUrl();
        long messageId = MessagesUtils.saveOutgoingMessage(this, chatId, jidId, domainId, chatType,
                bodyType, null, mediaId, -1, Messages.STATUS_READY_TO_UPLOAD, null, -1, avatar);
        if (messageId > 0) {
            MessageMediaUtils.setOwner(this, mediaId, chatId, messageId);
            uploadMedia(messageId, mediaId);
        }
    }

    private void uploadMedia(long messageId, long mediaId) {
        String path = MessageMediaUtils.getLocalPath(this, mediaId);
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(ChatServer.EDGE_UPLOAD_MEDIA_URL)) {
            MessagesUtils.setStatus(this, messageId, Messages.STATUS_UPLOAD_FAILED);
            return;
        }
        MessagesUtils.setStatus(this, messageId, Messages.STATUS_UPLOADING);
        mediaUploader.loadData(new MediaUploader.MessageRequest(messageId, mediaId,
                Uri.parse(ChatServer.EDGE_UPLOAD_MEDIA_URL), path));
    }

    private String selectedAvatarUrl() {
        ComicAvatarList list = ComicAvatarList.getInstance();
        int position = list.loadSelectedPosition();
        return (position >= 0 && position < list.size()) ? list.get(position).getUrl() : null;
    }

    /**
     * A forwarded text is sent again as a new row; a forwarded photo reuses its uploaded file.
     */
    private void forwardMessage(long sourceId) {
        Cursor c = MessagesUtils.getMessageByRowID(this, sourceId, new String[]{"body_type", "body_text", "body_media_id"});
        if (c == null) {
            return;
        }
        if (c.moveToFirst()) {
            int bodyType = c.getInt(0);
            String text = c.getString(1);
            long mediaId = c.getLong(2);
            if (bodyType == Messages.TYPE_TEXT || bodyType == Messages.TYPE_PLAIN_TEXT) {
                sendTextMessage(text);
            } else if (mediaId > 0) {
                String path = MessageMediaUtils.getLocalPath(this, mediaId);
                if (!TextUtils.isEmpty(path) && bodyType == Messages.TYPE_IMAGE) {
                    sendImageMessage(path);
                } else if (!TextUtils.isEmpty(path)) {
                    sendMediaMessage(new File(path), bodyType, null, MessageMediaUtils.getMediaDurationFromDB(this, mediaId));
                }
            }
        }
        c.close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_send: {
                String text = chatText.getText().toString().trim();
                if (text.length() > 0) {
                    if (isWinkFragmentVisible()) {
                        // The wink photo goes with this text; it is sent from onWinkMessageReady.
                        return;
                    }
                    chatText.setText("");
                    sendTextMessage(text);
                }
                break;
            }
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * A captured wink photo becomes the avatar of the text typed with it.
     */
    @Override
    public void onWinkMessageReady(Bitmap image) {
        super.onWinkMessageReady(image);
        String text = chatText.getText().toString().trim();
        if (text.length() > 0) {
            chatText.setText("");
            sendTextMessage(text);
        }
    }

    @Override
    public void onEmojiToggle() {
        if (inputLayout.getCurrentInput() == emojiPanel) {
            inputLayout.showSoftkey(chatText);
        } else {
            inputLayout.show(chatText, emojiPanel);
        }
    }

    @Override
    public void onRecorderToggle() {
        if (inputLayout.getCurrentInput() == recorderView) {
            inputLayout.showSoftkey(chatText);
        } else {
            checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_RECORD_AUDIO, R.id.record);
        }
    }

    @Override
    public void onRecorderStart() {
        mediaPlayerManager.stop();
    }

    @Override
    public void onRecorderCancel() {
    }

    @Override
    public void onRecorderFinished(int result, String path) {
        if (result == RecorderView.RESULT_NO_ERROR && !TextUtils.isEmpty(path)) {
            File file = new File(path);
            sendMediaMessage(file, Messages.TYPE_VOICE_NOTE, null, MessageMediaUtils.getMediaDuration(file));
        } else if (result != RecorderView.RESULT_USER_CANCEL) {
            Toast.makeText(this, R.string.chat_room_record_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionGranted(int code, int viewId) {
        switch (code) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_RECORD_AUDIO:
                inputLayout.show(chatText, recorderView);
                break;
            case RunTimePermissionHelper.PERMISSION_REQUEST_STORAGE:
                startDoodle();
                break;
            default:
                super.onRequestPermissionGranted(code, viewId);
                break;
        }
    }

    @Override
    public void onRequestPermissionFailed(int code, int viewId) {
        switch (code) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_RECORD_AUDIO:
            case RunTimePermissionHelper.PERMISSION_REQUEST_STORAGE:
                Toast.makeText(this, R.string.chat_room_permission_denied, Toast.LENGTH_SHORT).show();
                break;
            default:
                super.onRequestPermissionFailed(code, viewId);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_room, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_take_photo:
                pickPhoto(ImagePickingActivity.CAPTURE_AND_CROP);
                return true;
            case R.id.action_choose_photo:
                pickPhoto(ImagePickingActivity.SELECT_AND_CROP);
                return true;
            case R.id.action_doodle:
                checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_STORAGE, R.id.action_doodle);
                return true;
            case R.id.action_chat_theme:
                showThemeDialog();
                return true;
            case R.id.action_chat_info: {
                Intent intent = new Intent(this, chatType == ChatsContract.Chats.TYPE_MULTIPLE_USERS_CHAT
                        ? GroupInfoActivity.class : ContactInfoActivity.class);
                intent.putExtra("jid", jid);
                intent.putExtra("type", chatType);
                startActivity(intent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void pickPhoto(int action) {
        Intent intent = new Intent(this, ImagePickingActivity.class);
        intent.putExtra(ImagePickingActivity.EXTRA_ACTION, action);
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    private void startDoodle() {
        File file = FileUtils.newJpegFile(this, null);
        doodlePath = file.getPath();
        Intent intent = new Intent(this, DoodleActivity.class);
        intent.putExtra(DoodleActivity.EXTRA_OUTPUT, Uri.fromFile(file).toString());
        startActivityForResult(intent, REQUEST_DOODLE);
    }

    private void showThemeDialog() {
        ChatTheme current = mChatadapter.getTheme();
        ChatTheme.ThemeId themeId = ChatTheme.ThemeId.valueOf(current.getThemeId());
        ChatTheme.ThemeColor color = current.getMainThemeColor();
        new ChatThemeDialogBuilder(this, getTitle().toString(), themeId, color, new ChatThemeDialogBuilder.Callback() {
            @Override
            public void onSave(ChatTheme.ThemeId themeId, ChatTheme.ThemeColor themeColor) {
                ChatTheme theme = buildTheme(themeId, themeColor);
                ChatRoomConfig config = new ChatRoomConfig();
                config.setChatTheme(theme);
                ChatsUtils.updateChatRoomConfig(ChatActivity.this, chatId, config);
                mChatadapter.changeTheme(theme);
                StaticTracker.trackChangeThemeEvent(ChatActivity.this, "Chatroom_Change_Theme", themeId, themeColor);
            }

            @Override
            public void onDiscard() {
            }
        }, chatType == ChatsContract.Chats.TYPE_MULTIPLE_USERS_CHAT
                ? ChatThemeDialogBuilder.ACTION_GROUP_CHAT : ChatThemeDialogBuilder.ACTION_SINGLE_CHAT).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PICK_PHOTO:
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    sendImageMessage(data.getData().getPath());
                }
                break;
            case REQUEST_DOODLE:
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    sendImageMessage(data.getData().getPath());
                } else if (doodlePath != null) {
                    new File(doodlePath).delete();
                }
                doodlePath = null;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (inputLayout.isInputOpen() && inputLayout.getCurrentInput() != null) {
            inputLayout.hideCurrentInput(chatText);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Secret rows open in the snap-chat dialog; a link opens; a photo opens full screen once it is
     * downloaded, and is fetched first otherwise, as is a voice note (its row plays it once local).
     */
    @Override
    public void onItemClick(View view, long id, int type) {
        Cursor c = MessagesUtils.getMessageByRowID(this, id, new String[]{"body_media_id", "remaining_time", "origin", "sent_time", "body_text"});
        if (c == null) {
            return;
        }
        long mediaId = -1;
        int remaining = 0;
        int origin = 0;
        long sentTime = 0;
        String link = null;
        if (c.moveToFirst()) {
            mediaId = c.getLong(0);
            remaining = c.getInt(1);
            origin = c.getInt(2);
            sentTime = c.getLong(3);
            link = DalmemexStringUtils.extractUrl(c.getString(4));
        }
        c.close();
        if (origin == Messages.ORIGIN_REMOTE && remaining > 0) {
            if (snapChatDialog == null) {
                snapChatDialog = SnapChatDialogFragment.newInstance(id, remaining);
                snapChatDialog.show(getSupportFragmentManager(), "snap_chat");
                if (type != Messages.TYPE_VOICE_NOTE) {
                    startTimer(id);
                }
            }
            return;
        }
        if ((type == Messages.TYPE_TEXT || type == Messages.TYPE_PLAIN_TEXT) && !TextUtils.isEmpty(link)) {
            // A coupon link opens its offer in the app; any other link opens in the browser.
            if (NavigationUtils.isInAppUrl(link)) {
                NavigationUtils.handleInAppUrl(this, link);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.startsWith("http") ? link : "http://" + link)));
            }
            return;
        }
        if ((type == Messages.TYPE_IMAGE || type == Messages.TYPE_VOICE_NOTE) && mediaId > 0) {
            String path = MessageMediaUtils.getLocalPath(this, mediaId);
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                if (type == Messages.TYPE_IMAGE) {
                    Intent intent = new Intent(this, ImageActivity.class);
                    intent.putExtra(ImageActivity.INTENT_EXTRA_IMAGE_PATH, path);
                    startActivity(intent);
                }
            } else {
                String url = MessageMediaUtils.getRemoteUrl(this, mediaId);
                if (!TextUtils.isEmpty(url)) {
                    mediaLoader.loadMessage(new MediaLoader.MessageRequest(type, id, mediaId, sentTime, Uri.parse(url),
                            type == Messages.TYPE_IMAGE ? ".jpg" : ".m4a"));
                    mediaLoaderManager.updateItem(id);
                }
            }
        }
    }

    @Override
    public void onItemLongClick(View view, final long id, final int type) {
        final boolean isText = type == Messages.TYPE_TEXT || type == Messages.TYPE_PLAIN_TEXT;
        String[] items = getResources().getStringArray(isText ? R.array.chat_room_text_item_menu : R.array.chat_room_item_menu);
        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Text rows offer copy first; every row offers forward and delete.
                int option = isText ? which : which + 1;
                switch (option) {
                    case 0: {
                        Cursor c = MessagesUtils.getMessageByRowID(ChatActivity.this, id, new String[]{"body_text"});
                        if (c != null) {
                            if (c.moveToFirst()) {
                                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                cm.setPrimaryClip(ClipData.newPlainText(null, c.getString(0)));
                            }
                            c.close();
                        }
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent(ChatActivity.this, SelectContactActivity.class);
                        intent.putExtra(SelectContactActivity.ACTION, SelectContactActivity.ACTION_FORWARD);
                        intent.putExtra("_id", id);
                        startActivity(intent);
                        break;
                    }
                    case 2:
                        MessagesUtils.deleteMsgByMsgRowID(ChatActivity.this, chatId, id);
                        break;
                }
            }
        }).show();
    }

    /**
     * A failed text is sent again; a failed upload is uploaded again.
     */
    @Override
    public void onRetryButtonClick(View view, long id, int type) {
        int status = MessagesUtils.getStatus(this, id);
        if (status == Messages.STATUS_UPLOAD_FAILED) {
            uploadMedia(id, MessagesUtils.getMediaId(this, id));
        } else if (status == Messages.STATUS_SEND_FAILED) {
            MessagesUtils.setStatus(this, id, Messages.STATUS_PENDING);
            sendChatMessage(id);
        }
    }

    /**
     * Starts the countdown of the secret message shown in the snap-chat dialog.
     */
    public void startTimer(long msgRowId) {
        if (bubbleTimer != null) {
            if (bubbleTimer.getID() == msgRowId && bubbleTimer.isRunning()) {
                return;
            }
            bubbleTimer.stopTimer();
        }
        int seconds = MessagesUtils.getSerectTime(this, msgRowId);
        if (seconds <= 0) {
            seconds = 10;
        }
        MessagesUtils.setStartReadingTime(this, msgRowId);
        // The sender learns that its secret message is being read, so it can no longer recall it.
        if (serviceManager != null && serviceManager.mAdapter != null) {
            serviceManager.mAdapter.sendSnapChatRead(MessagesUtils.getPacketIDByID(this, msgRowId));
        }
        bubbleTimer = new BubbleTimer(seconds * BubbleTimer.ONE_SECOND, chatHandler, MSG_TIMER_TICK, MSG_TIMER_DONE, msgRowId, chatId);
        bubbleTimer.start();
    }

    /**
     * The dialog was closed by the user: it is forgotten and its countdown keeps running.
     */
    public void clearDialogReference() {
        snapChatDialog = null;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_MEDIA_UPDATED:
                break;
            case MSG_PLAYER_UPDATED:
                mediaPlayerManager.updateItem((Long) msg.obj);
                break;
            case MSG_TIMER_TICK:
                if (snapChatDialog != null && snapChatDialog.getMsgRowID() == msg.getData().getLong("msg_row_id")) {
                    snapChatDialog.updateRemainTime(msg.getData().getInt("remain_time"));
                }
                break;
            case MSG_TIMER_DONE:
                if (snapChatDialog != null && snapChatDialog.getMsgRowID() == msg.getData().getLong("msg_row_id")) {
                    snapChatDialog.dismissAllowingStateLoss();
                    snapChatDialog = null;
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
