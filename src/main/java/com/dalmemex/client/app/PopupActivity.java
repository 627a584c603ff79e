/*
 * Shows a popup for one incoming chat message, read from the messages provider, or for a push
 * notification whose text comes in the intent, with an optional quick-reply box. onCreate checks
 * whether the keyguard is locked, builds one of two layouts to match and stores the choice in
 * keyguardMode. onResume then reads the current intent and sends it to showGcmNotification when
 * the action is "gcm", or to showNewMessage otherwise; it also adds window flags so the popup can
 * show over a locked or dark screen. onNewIntent restarts the activity when the lock state no
 * longer matches the layout, onDestroy removes the flags that onResume added, and onClick turns
 * the buttons into a reply, a close or a jump into the chat screen.
 */
package com.dalmemex.client.app;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.emoji.view.EmojiTextView;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.service.xmpp.PopupWorker;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;

import java.util.ArrayDeque;

/**
 * Popup showing an incoming chat message, optionally with a quick reply box.
 */
@SuppressWarnings("deprecation")
public class PopupActivity extends AppCompatActivity {
	
	private final static String LOG_TAG = "PopupActivity";
	
	/**
	 * Query projection for the message row; showNewMessage reads only body_type, body_text and
	 * remaining_time from it.
	 */
	private static final String[] messageColumns = {
		"body_type",
		"body_text",
		"body_res_id",
		"remaining_time",
	};
	
	public static final String ACTION_GCM_MSG = "gcm";
	public static final String NOTIFTCATION_TYPE = "notification_type";
	
	private ProfileManager profileManager;
	private int messageType;
	
	private String imageText;
	private String audioText;
	private String animateIconText;
	private String sfxText;
	private String singleMessageText;
	private String stickerText;
	private String snapChatText;
	private String notifyText;
	
	private long lastMessageId;
	/**
	 * Static flag shared with other classes: true from onResume until onPause, so it is true only
	 * while this popup is in the foreground.
	 */
	public  static boolean IsRunning = false;
	
	private String domain;
	private String remoteJid;
	private String sender;
	
	private int bodyType;
	private String action;
	
	private ExtendedImageView subjectIcon;
	private EmojiTextView subjectView;
	private EmojiTextView subTitleView;
	private TextView bodyView;
	private EditText replyEdit;
	private ImageView sendButton;

	/**
	 * Count of popups shown per chat id; each showNewMessage call adds one for its chat, so the
	 * second message for chat 7 stores 2.
	 */
	private LongSparseArray<Integer> unreadCounts = new LongSparseArray<Integer>();
	private int notificationCount = 0;
	/**
	 * Newest-first lines of shown messages; it is trimmed to eight entries after each push, so the
	 * ninth line drops the oldest.
	 */
	private ArrayDeque<String> recentLines = new ArrayDeque<String>();
	
	/**
	 * 1 when the keyguard was locked at onCreate and the keyguard layout was built, 0 for the
	 * dialog layout; onNewIntent compares the current lock state with it.
	 */
	private int keyguardMode = 0;
	/**
	 * Remembers whether onResume added the lock-screen window flags, so that onDestroy clears them
	 * only in that case.
	 */
	private boolean flagsAdded = false;
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		Log.i(LOG_TAG, "onCreate(", savedInstanceState, ") [this=", this, "]");
		super.onCreate(savedInstanceState);
		
		Resources res = getResources();
		imageText     = res.getString(R.string.message_type_sent_you_image);
		audioText     = res.getString(R.string.message_type_sent_you_audio);
		animateIconText= res.getString(R.string.message_type_sent_you_animate_icon);
		sfxText		  = res.getString(R.string.message_type_sent_you_sfx);
		singleMessageText = res.getString(R.string.message_notify_one_message);
		stickerText   = res.getString(R.string.message_type_sent_you_sticker);
		snapChatText  = res.getString(R.string.message_type_sent_you_snap_chat);
		notifyText    = res.getString(R.string.notification_send_you_msg);

		MainApplication app = (MainApplication) getApplicationContext();
		profileManager = app.getProfileManager();
		
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		boolean isLocked = km.inKeyguardRestrictedInputMode();
		// Window features must be requested before setContentView, so this comes before either
		// layout is set.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if(isLocked){
			keyguardMode = 1;
			Log.i(LOG_TAG, "do the keyguard way");
			// Locked branch: the window is made a keyguard dialog, and the full-screen keyguard
			// layout is set before its stub can be found.
			getWindow().setType(
					WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
			setTheme(R.style.MyLightTheme_NoActionBar_FullScreen);
			setContentView(R.layout.activity_popup_keyguard);

			// The stub inflates the same reply layout that the unlocked branch uses, so the
			// findViewById calls below find the same ids on both paths.
			ViewStub stub = (ViewStub) findViewById(R.id.body_stub);
			stub.setLayoutResource(R.layout.dialog_reply_msg_popup);
			stub.inflate();
			
		}else{
			keyguardMode = 0;
			Log.i(LOG_TAG, "do the dialog way");
			setTheme(R.style.Theme_PopupActivity);
			setContentView(R.layout.dialog_reply_msg_popup);
		}
		
		subjectIcon  = (ExtendedImageView) findViewById(R.id.subject_icon);
		subjectView  = (EmojiTextView) findViewById(R.id.subject);
		subTitleView = (EmojiTextView) findViewById(R.id.sub_title);
		bodyView = (TextView) findViewById(R.id.body);
		replyEdit = (EditText) findViewById(R.id.et_reply);
		sendButton = (ImageView) findViewById(R.id.send);

		// The reply field and send button are hidden whenever ChatActivity's static switch is off,
		// leaving only the message and the other buttons.
		if(ChatActivity.showPopupReplyEdit == false){
			replyEdit.setVisibility(View.GONE);
			sendButton.setVisibility(View.GONE);
		}

		// Only on API levels above Honeycomb: keeps a tap outside the dialog from closing the
		// popup.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(false);
		}
	}
	
	@Override
	protected void onResume() {
		Log.i(LOG_TAG, "onResume(", ") [this=", this, "]");
		super.onResume();
		
		// Runs on every resume, including the one that follows onNewIntent's setIntent, so the
		// newest intent is the one shown; an intent with no extras at all closes the popup.
		Bundle bundle = this.getIntent().getExtras();
		Log.d(LOG_TAG , "bd= ",bundle);
		if (bundle != null) {
			action = this.getIntent().getAction();
			if(ACTION_GCM_MSG.equals(action)){
				showGcmNotification(this.getIntent());
			}else
				showNewMessage(this.getIntent());
		}else{
			Log.d(LOG_TAG , "bundle is null." + " Then finish();");
			finish();
		}
		
		KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
		boolean is_device_locked = km.inKeyguardRestrictedInputMode();
  		boolean is_screen_off = PopupWorker.getInstance().isScreenOff(this);
  		Log.d(LOG_TAG , "KeyguardManager.is_device_locked=",is_device_locked);
  		Log.d(LOG_TAG , "PowerManager.is_screen_off=", is_screen_off);
		// If either check is true the four flags let the window show over the lock screen and turn
		// the screen on; flagsAdded records this for onDestroy.
		if(is_screen_off == true || is_device_locked == true){
			flagsAdded = true;
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					);
		}
		
		IsRunning = true;
	}
	
	private void showNewMessage(Intent intent){
		Log.d(LOG_TAG , "showNewMessage()");
		// A missing or negative "last_msg_id" closes the popup before any other extra is read.
		long idx = -1;
		if(intent != null){
			idx = intent.getLongExtra("last_msg_id", -1L);
		}

		if(idx < 0){
			finish();
			return;
		}
		
		messageType = intent.getIntExtra("type", -1);
		lastMessageId = intent.getLongExtra("last_msg_id", -1L);
		remoteJid = intent.getStringExtra("jid");
		domain    = intent.getStringExtra("domain");
		sender = intent.getStringExtra("sender");
		
		// The jid must map to a chat row with an id of at least 1; otherwise there is nothing to
		// show and the popup closes.
		long chatId = ChatsUtils.getId(this, remoteJid);
		if (chatId < 1L) {
			finish();
			return;
		}
		
		ContentResolver resolver = getContentResolver();
		boolean isGroup = ChatsContract.Chats.TYPE_MULTIPLE_USERS_CHAT == messageType;
		// Counters are bumped before the message is read, so a popup whose message row is missing
		// still counts.
		int unreadCount = unreadCounts.get(chatId, 0) + 1;
		unreadCounts.put(chatId, unreadCount);
		notificationCount += 1;
		
        ProfileItem chatProfile = profileManager.getProfile(remoteJid, ProfileItem.UserIdType.jid);
		// With no "sender" extra the chat's own jid stands in, as in a one-to-one chat; a profile
		// with an empty name gets the unnamed-contact label.
		ProfileItem senderProfile = profileManager.getProfile( TextUtils.isEmpty(sender)? remoteJid : sender, ProfileItem.UserIdType.jid);
		String senderName = null;
		if(senderProfile != null){
			senderName = senderProfile.getProfileName();
			if(TextUtils.isEmpty(senderName)){
				senderName = this.getString(R.string.unnamed_contact);
			}
		}
		
		// Stays -1 if no row matches the id, which then falls through to the default one-message
		// text.
		bodyType = -1;
		String bodyText = null;
		int remainingTime = 0;
		// Only the first row for the id is read, and the cursor is closed whether or not a row was
		// found.
		Cursor c = resolver.query(ChatsContract.Messages.CONTENT_URI, messageColumns,
				"_id=" + lastMessageId, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				bodyType = c.getInt(c.getColumnIndexOrThrow("body_type"));
				bodyText = c.getString(c.getColumnIndexOrThrow("body_text"));
				remainingTime = c.getInt(c.getColumnIndexOrThrow("remaining_time"));
			}
			c.close();
		}
		
		String lastBodyText;
		switch (bodyType) {
			case Messages.TYPE_TEXT: case Messages.TYPE_ANNOUNCE_TEXT:
	 		case Messages.TYPE_PLAIN_TEXT: case Messages.TYPE_ANNOUNCE_PLAIN_TEXT:
	 		  // Text bodies longer than 50 characters are cut: a 60-character body becomes its
	 		  // first 50 characters plus "...".
	 		  if (bodyText != null && bodyText.length() > 50) {
	 				bodyText = bodyText.substring(0, 50) + "...";
	 			}
	 			if (TextUtils.isEmpty(bodyText)) {
	 				lastBodyText = singleMessageText;
	 			} else {
	 				lastBodyText = bodyText;
	 			}
	 			break;
	           case Messages.TYPE_IMAGE: case Messages.TYPE_ANNOUNCE_PHOTO:
	        	   lastBodyText = imageText;
	            break;
	           case Messages.TYPE_VOICE_NOTE: case Messages.TYPE_ANNOUNCE_VOICE:
	        	   lastBodyText = audioText;
	            break;
	           case Messages.TYPE_ANIMATE_ICON: case Messages.TYPE_ANNOUNCE_ANIMATICON:
	        	   lastBodyText = animateIconText;
	            break;
	           case Messages.TYPE_SFX: case Messages.TYPE_ANNOUNCE_SFX:
	        	   lastBodyText = sfxText;
	            break;
	           // The sticker type has no 200-offset case here; 231 falls to the default.
	           case Messages.TYPE_STICKER:
	            lastBodyText = stickerText;
	            break;
			default:
				lastBodyText = singleMessageText;
				break;
		}
		
		
		// Two overrides in order: a positive remaining time on a body type below 100 replaces the
		// text, and then a disabled preview setting replaces any text, so the preview setting
		// always wins.
		if(remainingTime > 0 && bodyType < 100){
			lastBodyText = snapChatText;
		}
		if(!MainApplication.getInstance().getConfig().showPreview){
			lastBodyText = notifyText;
		}
		
		if (!TextUtils.isEmpty(lastBodyText)) {
			// Lines take the form "name: text", newest first, capped at eight.
			String line = senderName + ": " + lastBodyText;
			recentLines.addFirst(line);
			while (recentLines.size() > 8)
				recentLines.removeLast();
		}

		ViewUtils.setEmojiText(bodyView, lastBodyText);
        // Group chats show the chat's name and icon with the sender as subtitle; one-to-one chats
        // show the sender alone. Without the matching profile the header is left as it was.
        if(isGroup){
            if(chatProfile != null){
                subjectView.setText(chatProfile.getProfileName());
                subTitleView.setText(senderName);
                subTitleView.setVisibility(View.VISIBLE);
                subjectIcon.load(chatProfile.getThumbnailUrl());
            }
        } else {
            if(senderProfile != null){
                subjectView.setText(senderName);
                subjectIcon.load(senderProfile.getThumbnailUrl());
                subTitleView.setVisibility(View.GONE);
            }
        }
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(LOG_TAG, "onNewIntent(", intent, ") [this=", this, "]");
		super.onNewIntent(intent);
		setIntent(intent);

		KeyguardManager km = (KeyguardManager) this
				.getSystemService(Context.KEYGUARD_SERVICE);
		boolean isLocked = km.inKeyguardRestrictedInputMode();
		// The lock state is reduced to 1 or 0 and compared with the mode chosen in onCreate. On a
		// mismatch the activity closes and relaunches with the same intent so onCreate builds the
		// other layout; otherwise the onResume that follows shows the new intent in the current
		// window.
		if ((isLocked ? 1 : 0) != keyguardMode) {
			finish();
			startActivity(intent);
		}
	}

	@Override
	protected void onPause() {
		Log.i(LOG_TAG, "onPause(", ") [this=", this, "]");
		super.onPause();
		IsRunning = false;
	}

	@Override
	protected void onDestroy() {
		Log.i(LOG_TAG, "onDestroy(", ") [this=", this, "]");
		super.onDestroy();

		// Clears the same four flags that onResume added, and only when it added them.
		if(flagsAdded == true){
			flagsAdded = false;
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
			);
		}

		Log.i(LOG_TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}
	
	public void onClick(View v) {
		Log.i(LOG_TAG, "onClick(", v, ") [this=", this, "]");
		Intent intent;

		switch(v.getId()){
			case R.id.send:
				// The trimmed reply is passed to ChatActivity as "send_message" together with the
				// chat's type, jid and domain, then shown in a toast before the popup closes.
				final String replyText = replyEdit.getText().toString().trim();
				intent = new Intent(this, ChatActivity.class);
				intent.putExtra("type", messageType);
				intent.putExtra("jid", remoteJid);
				intent.putExtra("domain", domain);
				intent.putExtra("send_message", replyText);
				startActivity(intent);
				
				
				Toast.makeText(this, replyText, Toast.LENGTH_SHORT).show();
				finish();
			break;
			case R.id.btn_close:
				finish();
				break;
			case R.id.btn_view:
			// A push-notification popup has no chat fields filled in, so it opens the main chats
			// tab instead of a single chat.
			if(ACTION_GCM_MSG.equals(action) ){
				NavigationUtils.finishAllNStartTabFragmentActivityWPageNum(this, NavigationUtils.MainNavigation.chats);
			}else{
				intent = new Intent(this, ChatActivity.class);
				intent.putExtra("type", messageType);
				intent.putExtra("jid", remoteJid);
				intent.putExtra("domain", domain);
				startActivity(intent);
				finish();
			}
			break;
		}
	}
	
	private void showGcmNotification(Intent intent){
		
		
		String sender = intent.getStringExtra("sender");
		String jid    = intent.getStringExtra("jid");
		String bodyText = intent.getStringExtra("body_text");
		String notificationType = intent.getStringExtra(NOTIFTCATION_TYPE);
	
		// The push body is added to the same eight-line history as chat messages, without a sender
		// prefix.
		if(!TextUtils.isEmpty(bodyText)){
			recentLines.addFirst(bodyText);
			while (recentLines.size() > 8)
				recentLines.removeLast();
		}
		
		ViewUtils.setEmojiText(bodyView, bodyText);
		
		// Group mode only when the notification type is exactly "group_message"; a missing or
		// empty type means a one-to-one notification.
		boolean isGroup = (TextUtils.isEmpty(notificationType) ? false : "group_message".equals(notificationType));
       
	      if(isGroup){
                // Split at the first "@" only: "x@y" shows "y" as the subject and "x" as the
                // subtitle, while a sender without "@" fills both lines.
                String[] senderParts = sender.split("@", 2); 
                if (senderParts.length > 1) {
                    subjectView.setText(senderParts[1]);
                }else{
                    subjectView.setText(sender);
                }
                subTitleView.setText(senderParts[0]);
              
                subjectIcon.setVisibility(View.GONE);
                subTitleView.setVisibility(View.VISIBLE);

            }else{
                // The profile is looked up by jid; without one the title falls back to the app
                // name and the icon is hidden.
                ProfileItem profile = profileManager.getProfile(jid, ProfileItem.UserIdType.jid);
                subjectView.setText(sender);
                if( profile != null ){
                  
                    subjectIcon.load(profile.getThumbnailUrl());
                    subjectIcon.setVisibility(View.VISIBLE);
                    subTitleView.setVisibility(View.GONE);
                    
                }else{
                    subjectView.setText(getString(R.string.app_name));
                    subjectIcon.setVisibility(View.GONE);
                    subTitleView.setVisibility(View.GONE);
                }
            }
	}
}
