/*
 * Receives text or images shared from other apps, lets the user pick chat recipients on two tabs
 * (Recent and Friends), and sends the content. Unregistered users are sent to registration, and
 * more than ten images is rejected. onResume reads the shared data from the current intent.
 * Toggles reported by the tab fragments update the recipient lists and push the selection back to
 * every tab. The send button calls sendContent at once for text, or after the storage permission
 * for images. With several recipients, text is saved and sent per chat here and images go to
 * ShareServices. With one recipient, everything is forwarded to ChatActivity.
 */
package com.dalmemex.client.app.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.ChatActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.RequestPermissionActivity;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.app.fragment.share.BaseShareFragment;
import com.dalmemex.client.app.fragment.share.ShareFriendsFragment;
import com.dalmemex.client.app.fragment.share.ShareRecentFragment;
import com.dalmemex.client.app.login.RegistrationActivity;
import com.dalmemex.client.app.wink.ComicAvatarInfo;
import com.dalmemex.client.app.wink.ComicAvatarList;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.model.chat.share.Recipient;
import com.dalmemex.client.widget.PagerFragmentAdapter;
import com.dalmemex.client.widget.share.OnProfileItemToggleListener;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.provider.util.DictionaryUtils;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.service.share.ShareServices;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.statics.StaticTracker;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

public class HandleSendActionActivity extends RequestPermissionActivity implements MyHandler.Callback,
        OnProfileItemToggleListener {
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private String[] tabTitles;
    private PagerFragmentAdapter pagerAdapter;
    private View snackBarView;
    private TextView sendToText;
    // 1 = text, 2 = image
    private int msgType;
    private String sharedText;
    private List<Uri> imageUris;
    private ServiceManager mgr;
    /**
     * What handleMessage reacts to. It is sent with a 200 ms delay after a multi-recipient text
     * send, so the toast appears before the activity closes.
     */
    private final int finishMessage = 1000;
    private MyHandler handler = new MyHandler(this);
    /**
     * recipients and selectedJids are kept in step: one entry is added or removed in each for
     * every toggle. The recipients give names and send targets, and the jids are pushed to the tab
     * fragments.
     */
    private List<Recipient>recipients = new ArrayList<>();
    private List<String>selectedJids = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() does not return early, so the layout below is still set up for an activity that
        // is closing.
        if (!AccountManager.getInstance().isValidUser()) {
            startActivity(new Intent(this, RegistrationActivity.class));
            finish();
        } else {
            // countSharedImages counts only ACTION_SEND_MULTIPLE shares, so a single shared image
            // counts as 0 and passes this check.
            if (countSharedImages() > 10) {
                Toast toast = Toast.makeText(this, R.string.share_reach_limit, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                finish();
            }
            mgr = MainApplication.getInstance().getServiceManager();
            connectService();
        }

        setContentView(R.layout.activity_share);

		snackBarView = findViewById(R.id.fake_snack_bar);
        sendToText = (TextView) snackBarView.findViewById(R.id.tv_send_to);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabTitles = getResources().getStringArray(R.array.share_tab_title);
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        setupTabs();

        setSupportActionBar(toolbar);
        setTitle(R.string.send_to);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // The intent is re-read on every resume, so a share delivered through onNewIntent replaces
        // the earlier one. A type that is neither text/plain nor image/ leaves msgType at 0, and
        // sendContent then does nothing.
        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();
            if ("text/plain".equals(type)) {
                msgType = 1;
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            } else if (type.startsWith("image/")) {
                msgType = 2;
                if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                } else {
                    // A single image is wrapped in a one-element list, so later code handles one
                    // or many images the same way.
                    imageUris = new ArrayList<>();
                    imageUris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the onResume that follows read the new share instead of
        // the first one.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.homeAsUp:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onProfileItemToggle(int oldGroupId, boolean isSelected, String jid, int type) {
        ProfileItem profile = MainApplication.getInstance().getProfileManager()
                .getProfile(jid, ProfileItem.UserIdType.jid);
        // Toggles for jids with no known profile are ignored. Otherwise a recipient is added only
        // when selected and not yet listed, and removed only when deselected and listed, so
        // repeating the same state changes nothing.
        if (profile != null) {
            Recipient recipient = new Recipient(profile.getProfileName(), jid, profile.host, type);
            if (recipients.contains(recipient)) {
                if (!isSelected) {
                    recipients.remove(recipient);
                    selectedJids.remove(jid);
                }
            } else {
                if (isSelected) {
                    recipients.add(recipient);
                    selectedJids.add(jid);
                }
            }

            updateSelectedText();
            // Every tab gets the same selectedJids list, so a pick made on one tab shows as
            // selected on the other.
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                ((BaseShareFragment)pagerAdapter.getFrag(i)).setSelectedChatIdList(selectedJids);
            }
        }
    }

    @Override
    public void onRequestPermissionGranted(int requestCode, int viewId) {
        // Only the storage request raised by the send button continues the send. A refusal
        // (onRequestPermissionFailed) does nothing.
        if (requestCode == RunTimePermissionHelper.PERMISSION_REQUEST_STORAGE && viewId == R.id.chat_send) {
            sendContent();
        }
    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int viewId) {

    }

    private void connectService() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if (mgr != null && mgr.mAdapter != null
                        && !mgr.mAdapter.isServiceAuthenticated()) {
                    mgr.mAdapter.connect();
                }
            }
        })).start();
    }

    private void setupViewPager(ViewPager viewPager) {
        // A limit of 1 keeps both pages alive, so toggles can reach both fragments.
        viewPager.setOffscreenPageLimit(1);
        pagerAdapter = new PagerFragmentAdapter(getSupportFragmentManager());
        pagerAdapter.addFrag(new ShareRecentFragment());
        pagerAdapter.addFrag(new ShareFriendsFragment());
        viewPager.setAdapter(pagerAdapter);
    }

    private void setupTabs() {
        // Titles are applied by index in adapter order, so the array order must match Recent then
        // Friends.
        for(int i = 0; i < tabTitles.length; i++) {
            tabLayout.getTabAt(i).setText(tabTitles[i]);
        }
        tabLayout.getTabAt(0).select();
        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.white_with_alpha),
                ContextCompat.getColor(this, R.color.white));
    }

    private void updateSelectedText() {
        List<String> names = new ArrayList<>();
        for (Recipient recipient : recipients) {
            names.add(recipient.getName());
        }
        // Names are joined with ", ", for example "A, B". With no recipients the text is empty and
        // the bar is hidden.
        String displayedText = Joiner.on(", ").join(names);
        sendToText.setText(displayedText);

        snackBarView.setVisibility(TextUtils.isEmpty(displayedText)? View.GONE : View.VISIBLE);
    }

    private void sendContent() {
        ComicAvatarList avatarList = ComicAvatarList.getInstance();
        int position = avatarList.loadSelectedPosition();
        ComicAvatarInfo avatar = null;
        // The saved avatar is used only when position < size - 1. With four avatars, position 2
        // gives that avatar's URL, while position 3 gives a null bubble.
        if (!avatarList.isEmpty() && position < avatarList.size() - 1) {
            avatar = avatarList.get(position);
        }
        String bubbleUrl = avatar == null ? null : avatar.getUrl();
        switch (msgType) {
            case 1:
                // With several recipients, each gets an existing or new chat, a saved outgoing
                // message, and a send through the service adapter. A toast then shows and the
                // activity finishes 200 ms later.
                if (recipients.size() > 1) {
                    for (Recipient recipient : recipients) {
                        long chatId = ChatsUtils.getIdOrCreate(this,
                                recipient.getJid(), recipient.getChatType());
                        long jidNumId = DictionaryUtils.getId(this, recipient.getJid());
                        long domainNumId = DictionaryUtils.getId(this, recipient.getDomain());
                        long msgRowId = MessagesUtils.saveOutgoingMessage(this, chatId,
                                jidNumId, domainNumId, recipient.getChatType(),
                                0, sharedText,
                                -1L, -1, 11,
                                null, -1, bubbleUrl);
                        sendChatMessage(msgRowId);
                    }
                    StaticTracker.trackShareToDalmemexEvent(getApplicationContext(), msgType, recipients.size());
                    Toast.makeText(this, R.string.sent_finish, Toast.LENGTH_SHORT).show();
                    handler.sendEmptyMessageDelayed(finishMessage, 200);
                } else {
                    // With one recipient, the text is forwarded to ChatActivity as a share action
                    // instead of being sent from here.
                    Recipient recipient = recipients.get(0);
                    Intent intent = new Intent(this, ChatActivity.class);
                    intent.putExtra("type", recipient.getChatType());
                    intent.putExtra("jid", recipient.getJid());
                    intent.putExtra("domain", recipient.getDomain());
                    intent.putExtra("additional_action", ChatActivity.ACTION_SHARE);
                    intent.putExtra("msg_type", msgType);
                    intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                    startActivity(intent);
                    finish();
                }

                break;
            case 2:
                // Images are copied on a worker thread while a progress dialog shows. The dialog
                // is dismissed as soon as copying ends, before either branch runs.
                Bundle dialogArgs = new Bundle();
                dialogArgs.putString("message", getString(R.string.share_sending));
                showDialog(DIALOG_ID_IN_PROGRESS, dialogArgs);
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The shared URIs are turned into local file paths. Those paths, not the
                        // URIs, are what ShareServices or ChatActivity receive.
                        ArrayList<String> imagePaths = (ArrayList<String>) ImageUtil.saveExternalImage(getApplicationContext(), imageUris);
                        tryDismissDialog(DIALOG_ID_IN_PROGRESS);
                        if (recipients.size() > 1) {
                            Intent imageIntent = new Intent(getApplicationContext(), ShareServices.class);
                            imageIntent.putExtra("recipient", GsonHelper.toJson(recipients));
                            imageIntent.putExtra(Intent.EXTRA_STREAM, imagePaths);
                            startService(imageIntent);
                            StaticTracker.trackShareToDalmemexEvent(getApplicationContext(), msgType, recipients.size());
                            // Toasts must be shown on the UI thread, so this is posted from the
                            // worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.sent_finish, Toast.LENGTH_SHORT).show();
                                }
                            });
                            finish();
                        } else {
                            Recipient recipient = recipients.get(0);
                            Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                            intent.putExtra("type", recipient.getChatType());
                            intent.putExtra("jid", recipient.getJid());
                            intent.putExtra("domain", recipient.getDomain());
                            intent.putExtra("additional_action", ChatActivity.ACTION_SHARE);
                            intent.putExtra("msg_type", msgType);
                            intent.putStringArrayListExtra(Intent.EXTRA_STREAM, imagePaths);
                            startActivity(intent);
                            finish();
                        }
                    }
                })).start();
                break;
            default:
                break;
        }
    }

    /**
     * Text is sent at once. Images first need the storage permission, and
     * onRequestPermissionGranted then calls sendContent.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chat_send:
                if (msgType == 1) {
                    sendContent();
                } else {
                    checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_STORAGE, view.getId());
                }
                break;
            default:
                break;
        }

    }

    private void sendChatMessage(long rowId) {
        // Without a service manager or adapter, the message stays saved but is not pushed.
        if (mgr != null && mgr.mAdapter != null) {
            mgr.mAdapter.sendChatMessage(rowId);
        }
    }

    private int countSharedImages() {
        // Also fills imageUris for multi-image shares. onResume overwrites the list from the same
        // intent later.
        Intent intent = this.getIntent();
        String action = intent.getAction();
        int imageCount = 0;
        if (intent.getType().startsWith("image/")) {
            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                imageCount = imageUris.size();
            }
        }
        return imageCount;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only finishMessage is handled. Any other message is ignored.
        switch (msg.what) {
            case finishMessage:
                finish();
                break;
        }
    }
}
