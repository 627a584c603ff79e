/*
 * Shows the rows of a chat-message cursor as list items. Each item is built from an outer layout
 * chosen by message origin and an inner content layout, chosen by body type, that is inflated into
 * a ViewStub. getView does all the binding itself: it positions the cursor and reuses a recycled
 * view only when that view's holder records the same pair of layout ids. It then sends group
 * control rows to bindControlView and all other rows to bindMessageView, and finally looks at the
 * previous row to decide whether to show a day header. Each view keeps its state in a
 * MessageViewHolder stored as its tag, and the shared listeners find their row through the tag of
 * the clicked child. Media rows register their message id with the player and loader managers, and
 * a recycled view's previous id is unregistered before the view is rebound.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.controller.MediaLoaderManager;
import com.dalmemex.client.controller.MediaPlayerManager;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.provider.util.DictionaryUtils;
import com.dalmemex.provider.util.MessageMediaUtils;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.EmojiUtils;
import com.dalmemex.util.Helper;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.JsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyDateUtils;
import com.dalmemex.util.StickersUtils;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

import unnamed.ContentClickListener;
import unnamed.ContentLongClickListener;
import unnamed.MessageViewHolder;
import unnamed.PlayClickListener;
import unnamed.SeekBarListener;
import unnamed.VoiceClickListener;

/**
 * Overrides getView instead of relying on CursorAdapter's newView/bindView pair, so one call picks
 * layouts, reuses views and binds them.
 */
public class ChatCursorAdapter extends CursorAdapter {

	/**
	 * Read once when the class loads. When true, rows whose send or upload failed get an extra
	 * debug string after their time text.
	 */
	static boolean debug = ChatServer.DEBUG;

	/**
	 * These three icons are reloaded and given iconSize bounds on every bindMessageView call. The
	 * fields only hold the most recently loaded copies.
	 */
	private Drawable failedIcon;
	private Drawable pendingIcon;
	private Drawable sentIcon;

	private LayoutInflater inflater;
	private ProfileManager profileManager;
	/**
	 * When false, bindMessageView skips the sender lookup and leaves every sender view GONE.
	 */
	private boolean senderVisible = false;
	
	/**
	 * A non-breaking space. It is appended to the date text of unknown-origin rows and to group
	 * control messages.
	 */
	private final String spaceText = "\u00A0";
	/**
	 * The side length in pixels of the square status icons. The constructor replaces this default
	 * with a value derived from screen density.
	 */
	private int iconSize = 10;

	private Context context;
	private Handler handler;
	private String accountId;
	private String accountName;

	/**
	 * Gives outside code the handler and context this adapter was built with.
	 */
	public static Handler getAdapterHandler(ChatCursorAdapter adapter){
		return adapter.handler;
	}
	
	public static Context getAdapterContext(ChatCursorAdapter adapter){
		return adapter.context;
	}

	/**
	 * Instance field initializers, including the five listener fields, run after super() and
	 * before this body, so each listener gets the adapter before the managers below are assigned.
	 */
	public ChatCursorAdapter(Context context, Cursor c, Handler handler, ProfileManager profileManager, MediaPlayerManager mediaPlayerManager, MediaLoaderManager mediaLoader) {
		super(context, c);
		
		this.context = context;

		inflater = LayoutInflater.from(context);

		this.handler = handler;
		this.profileManager = profileManager;
		this.mMediaPlayerManager = mediaPlayerManager;
		this.mediaLoader = mediaLoader;

		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		
		// Integer arithmetic gives 6% of the screen's dots per inch. For example, 480 dpi gives
		// 2880 / 100 = 28 px, and 160 dpi gives 960 / 100 = 9 px.
		iconSize = displayMetrics.densityDpi * 6 / 100;
	}

	/**
	 * Builds or reuses one row view and binds it completely from the cursor row at position. With
	 * no cursor it returns convertView unchanged, which may be null.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("ChatActivity", "View getView( ", position, ")");

		Cursor cursor = getCursor();
		if (cursor == null) {
			return convertView;
		}
		// moveToPosition fails for a position outside the cursor's rows. That means the list and
		// the cursor disagree, so the method fails loudly rather than binding a wrong row.
		if (!cursor.moveToPosition(position)) {
			throw new IllegalStateException("ChatCursorAdapter: cannot move cursor to position " + position);
		}

		View view = null;

		long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		int origin = cursor.getInt(cursor.getColumnIndexOrThrow("origin"));
		int type = cursor.getInt(cursor.getColumnIndexOrThrow("body_type"));
		int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
		int remainingTime = cursor.getInt(cursor.getColumnIndexOrThrow("remaining_time"));
		// The recycled column counts as set only when it holds exactly 1.
		boolean isRecycled = (cursor.getInt(cursor.getColumnIndexOrThrow("recycled")) == 1);

		// Any origin other than local or remote maps to the unknown layout, and that layout has no
		// content stub.
		final int layout1ID = layoutForOrigin(origin);

		// Reads the origin column again. The result is the same as comparing origin with
		// ORIGIN_LOCAL.
		boolean outgoing = Messages.ORIGIN_LOCAL == cursor.getInt(cursor.getColumnIndexOrThrow("origin"));
		final int layout2ID;
		// An incoming message with remaining time uses inner layout R.layout.chat_item_content_text whatever its body
		// type. bindMessageView shows a notice text for these instead of the content.
		if (remainingTime > 0 && !outgoing) {
			layout2ID = R.layout.chat_item_content_text;
		} else {
			layout2ID = layoutForTypeAndStatus(type, status);
		}

		// A recycled view may still be registered under the message it showed last. Unregistering
		// that id from both managers stops their callbacks from updating a view that is about to
		// show another message. This must happen before binding registers the new id.
		if (convertView != null) {
			MessageViewHolder holder = (MessageViewHolder) convertView.getTag();

			mMediaPlayerManager.unregister(holder.messageId);
			mediaLoader.unregister(holder.messageId);

			if (holder != null){
                // A ViewStub can be inflated only once, so a view is reused only if both its outer
                // and inner layouts match. For example, a view built for an outgoing voice row is
                // not reused for an outgoing text row and is rebuilt instead.
                if (layout1ID == holder.layout1Id && layout2ID == holder.layout2Id) {
                    view = convertView;
                }
			}
		}
		if (view == null) {
			// The fallback layout R.layout.chat_item_unknown has no stub, so it goes through newView. Every other
			// outer layout needs the stub-based inflation.
			if (R.layout.chat_item_unknown==layout1ID)
				view = newView(context, cursor, parent);
			else
				view = newMessageView(context, parent, layout1ID, layout2ID);
		}

		// Holder fields are refreshed on every bind. The click, seek and long-click listeners read
		// them later to find the message behind a view.
		MessageViewHolder holder = (MessageViewHolder) view.getTag();
		if (holder!=null){
			holder.messageId = id;
			holder.origin = origin;
			holder.bodyType = type;
			holder.outgoing = outgoing;
			holder.hasRemainingTime = remainingTime > 0;
			holder.recycled = isRecycled;
			// group control messages
			if (Messages.TYPE_GROUP_RANGE_BEGIN < type && type < Messages.TYPE_GROUP_RANGE_END || type == Messages.TYPE_DALMEMEX_CONNECT_STARTCHAT_WARNING_MESSAGE) {
				bindControlView(view, context, cursor, type);
				view.setVisibility(View.VISIBLE);
			} else if (R.layout.chat_item_unknown==layout1ID) {
				if (holder.messageText!=null){
					String date = MyDateUtils.getDateString(context, cursor.getLong(cursor.getColumnIndexOrThrow("sent_time")));
					date += spaceText;
					holder.messageText.setText(date);
				}
				if (view!=null){
					Log.e("ChatActivity","unknown type="+type+" id="+id);
					view.setVisibility(View.GONE);
				}
			} else {
				bindMessageView(view, context, cursor, layout1ID, layout2ID);
				
			}
			// A day header is shown on the first row, or when the previous row's sent_time falls
			// on another calendar day. For example, a message at 00:10 after one at 23:50 the
			// previous evening has a different midnight, so the header is shown. Two messages on
			// the same day compare equal, so the header stays GONE.
			if (holder.dateText != null) {
				Date selfDate = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("sent_time")));
				holder.dateText.setVisibility(View.GONE);
				// This step leaves the cursor one row back. It runs after binding, so no earlier
				// step reads the wrong row.
				if (cursor.moveToPrevious()) {
					Date preDate = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("sent_time")));
					if (MyDateUtils.getDateAtMidnight(preDate).compareTo(MyDateUtils.getDateAtMidnight(selfDate)) != 0){
						holder.dateText.setText(MyDateUtils.getDateString(context, selfDate));
						holder.dateText.setVisibility(View.VISIBLE);
					}
				}else{
					holder.dateText.setText(MyDateUtils.getDateString(context, selfDate));
					holder.dateText.setVisibility(View.VISIBLE);
				}
			}
			
		}
		return view;
	}

	/**
	 * Builds the fallback view for unknown origins. Its holder has only layout1Id, messageText and
	 * dateText set.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.chat_item_unknown, parent, false);
		MessageViewHolder holder = new MessageViewHolder(null);
		holder.layout1Id = R.layout.chat_item_unknown;
		holder.messageText = (TextView) view.findViewById(2131624167);
		view.setTag(holder);
		holder.dateText = (TextView) view.findViewById(R.id.chat_item_date);
		return view;
	}

	/**
	 * Inflates the outer layout, fills its content stub with the inner layout, and caches every
	 * child view in a new holder. Children that the chosen layouts lack stay null in the holder.
	 */
	public View newMessageView(Context context, ViewGroup parent, int layout1ID, int layout2ID) {
		View view = inflater.inflate(layout1ID, parent, false);

		ViewStub stub = (ViewStub) view.findViewById(R.id.chat_item_content_stub);
		// The layout resource must be set before inflate(), because the stub replaces itself with
		// that layout.
		stub.setLayoutResource(layout2ID);
		stub.inflate();

		MessageViewHolder holder = new MessageViewHolder(null);
		holder.layout1Id = layout1ID;
		holder.layout2Id = layout2ID;
		view.setTag(holder);

		// These lookups run after the stub is inflated, so children of the inner layout can be
		// found from the outer view.
		holder.dateText = (TextView) view.findViewById(R.id.chat_item_date);
		holder.statusArea = view.findViewById(R.id.chat_item_status_area);
		holder.contentBox = view.findViewById(R.id.chat_item_content_box);
		holder.senderText = (TextView) view.findViewById(R.id.chat_item_sender);
		holder.senderProfileText = (TextView) view.findViewById(R.id.chat_item_sender_profile_name);
		holder.senderIcon = (ImageView) view.findViewById(R.id.chat_item_sender_icon);
		holder.statusText = (TextView) view.findViewById(R.id.chat_item_status);
		holder.messageText = (TextView) view.findViewById(2131624167);
		holder.image = (ImageView) view.findViewById(2131624019);
		holder.durationText = (TextView) view.findViewById(2131624301);
		holder.playButton = (ImageView) view.findViewById(2131624298);
		holder.seekBar = (SeekBar) view.findViewById(2131624299);
		holder.downloadButton = (Button) view.findViewById(R.id.chat_item_download);
		holder.progressBar = (ProgressBar) view.findViewById(2131624160);
		holder.cancelButton = (ImageView) view.findViewById(R.id.chat_item_cancel);
		holder.descriptionText = (TextView) view.findViewById(2131624302);
		holder.timerIcon = (ImageView) view.findViewById(R.id.chat_item_timer_icon);


		// The status area, which bindMessageView shows only for failed sends and uploads, carries
		// the holder so voiceClickListener can tell which message was tapped.
		if (holder.statusArea != null) {
			holder.statusArea.setTag(holder);
			holder.statusArea.setOnClickListener(voiceClickListener);
		}

		// Listeners are attached once, at creation, according to the inner layout. Each view that
		// takes input is tagged with the holder so the shared listener instances can reach the
		// row's data.
		switch (layout2ID) {
			case R.layout.chat_item_content_image:
				holder.contentBox.setTag(holder);
				holder.contentBox.setOnClickListener(contentClickListener);
				holder.contentBox.setOnLongClickListener(contentLongClickListener);
				break;

			case R.layout.chat_item_content_picture:
			case R.layout.chat_item_content_sticker:
				holder.image.setTag(holder);
				holder.image.setOnClickListener(contentClickListener);
				holder.image.setOnLongClickListener(contentLongClickListener);
				holder.contentBox.setTag(holder);
				holder.contentBox.setOnClickListener(contentClickListener);
				holder.contentBox.setOnLongClickListener(contentLongClickListener);
				break;

			case R.layout.chat_item_content_text:
				// A transparent box drawn through an ImageSpan at the end of the message text. It
				// reserves room so the text does not run under the time and status text. Only
				// inner layouts R.layout.chat_item_content_text and R.layout.chat_item_content_text_wide create it, and every append of the
				// spacer checks for it.
				holder.spacerDrawable = new ShapeDrawable(new RectShape());
				holder.spacerDrawable.getPaint().setColor(android.graphics.Color.TRANSPARENT);
				holder.spacerSpan = new ImageSpan(holder.spacerDrawable, ImageSpan.ALIGN_BOTTOM);
				holder.contentBox.setTag(holder);
				holder.contentBox.setOnClickListener(contentClickListener);
				holder.contentBox.setOnLongClickListener(contentLongClickListener);
				break;
			// Wired the same way as the plain text layout, including its own spacer drawable and
			// span.
			case R.layout.chat_item_content_text_wide:
				holder.spacerDrawable = new ShapeDrawable(new RectShape());
				holder.spacerDrawable.getPaint().setColor(android.graphics.Color.TRANSPARENT);
				holder.spacerSpan = new ImageSpan(holder.spacerDrawable, ImageSpan.ALIGN_BOTTOM);
				holder.contentBox.setTag(holder);
				holder.contentBox.setOnClickListener(contentClickListener);
				holder.contentBox.setOnLongClickListener(contentLongClickListener);
				break;

			// On voice rows the content box takes only long clicks. Taps go to the download
			// button, the play button and the seek bar.
			case R.layout.chat_item_content_voice:
				holder.downloadButton.setTag(holder);
				holder.downloadButton.setOnClickListener(contentClickListener);

				holder.playButton.setTag(holder);
				holder.playButton.setOnClickListener(playClickListener);
				holder.playButton.setOnLongClickListener(contentLongClickListener);
				holder.seekBar.setTag(holder);
				holder.seekBar.setOnSeekBarChangeListener(seekBarListener);
				holder.seekBar.setOnLongClickListener(contentLongClickListener);
				holder.contentBox.setTag(holder);
				holder.contentBox.setOnLongClickListener(contentLongClickListener);
				break;
		}
		
		return view;
	}

	/**
	 * Not used for binding, because getView never calls CursorAdapter's getView, which is the
	 * caller of bindView.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// see getView method
	}

	
	/**
	 * Renders a group control row as one line of text. The sender column is resolved to a member
	 * identifier through the dictionary, and body_text supplies the member name. The current
	 * accountId is passed along when the message text is built.
	 */
	private void bindControlView(View view, Context context, Cursor cursor, int msgType) {
		Log.d("ChatActivity","bindControlView type = "+msgType);
		MessageViewHolder holder = (MessageViewHolder) view.getTag();
		long memberUuidId = cursor.getLong(cursor.getColumnIndexOrThrow("from_uuid_id"));
		String memberUuid = DictionaryUtils.getWord(context, memberUuidId);
		String memberName = cursor.getString(cursor.getColumnIndexOrThrow("body_text"));
		// Type 144 replaces the group message with fixed string R.string.group_chat_changed_message. A non-breaking space
		// is appended to the other texts.
		String groupChangeMessage = MessagesUtils.getGroupMessage(this.context, accountId, msgType, memberUuid, memberName, false) + spaceText;
		if(Messages.TYPE_DALMEMEX_CONNECT_STARTCHAT_WARNING_MESSAGE == msgType)
			groupChangeMessage = context.getString(R.string.group_chat_changed_message);
		if (holder.messageText != null) {
			ViewUtils.setEmojiText(holder.messageText, groupChangeMessage, false);
		}

	}
	
	/**
	 * Binds an ordinary message in this order: time and status text, failure status area, timer
	 * icon, status icon, spacer width, sender name, and finally the content for the body type. The
	 * holder's hasRemainingTime, outgoing, recycled and bodyType fields must already be set by
	 * getView.
	 */
	private void bindMessageView(View view, Context context, Cursor cursor, int layout1ID, int layout2ID) {
		MessageViewHolder holder = (MessageViewHolder) view.getTag();

		Date date = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("sent_time")));
		String message = cursor.getString(cursor.getColumnIndexOrThrow("body_text"));
		String sender = null;
		if (senderVisible) {
			long sender_id = cursor.getLong(cursor.getColumnIndexOrThrow("from_uuid_id"));
			sender = DictionaryUtils.getWord(context, sender_id);
		}

		holder.origin = cursor.getInt(cursor.getColumnIndexOrThrow("origin"));

		// The time is followed by a space, and the spacer width below is measured from this final
		// text.
		if (holder.statusText != null) {
			holder.statusText.setText(MyDateUtils.getTimeString(this.context, date)+" ");
			if (holder.spacerDrawable != null) {
			}
		}
		// Reset to GONE first because views are recycled. It is shown again only for local
		// messages whose send or upload failed.
		if (holder.statusArea != null) {
			holder.statusArea.setVisibility(View.GONE);
			if (Messages.ORIGIN_LOCAL==holder.origin){
				int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
				switch(status){
					case Messages.STATUS_SEND_FAILED:
					case Messages.STATUS_UPLOAD_FAILED:
						holder.statusArea.setVisibility(View.VISIBLE);
						break;
				}
			}
		}
		// INVISIBLE, not GONE, so the icon's space in the layout is kept whether or not it shows.
		if (holder.timerIcon != null){
			if (holder.hasRemainingTime)
				holder.timerIcon.setVisibility(View.VISIBLE);
			else
				holder.timerIcon.setVisibility(View.INVISIBLE);
		}
		failedIcon = this.context.getResources().getDrawable(R.drawable.ic_chat_status_failed);
		failedIcon.setBounds(0, 0, iconSize, iconSize);
		pendingIcon = this.context.getResources().getDrawable(R.drawable.ic_chat_status_pending);
		pendingIcon.setBounds(0, 0, iconSize, iconSize);
		sentIcon = this.context.getResources().getDrawable(R.drawable.ic_chat_status_sent);
		sentIcon.setBounds(0, 0, iconSize, iconSize);
		int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
		Log.d("ChatActivity", "bindMessageView Messages.STATUS = " + status);
		// Picks the icon drawn to the right of the time text. Read, new and default statuses clear
		// it so a recycled view does not keep an older icon.
		switch (status) {
			case Messages.STATUS_READ:
			case Messages.STATUS_NEW:
				holder.statusText.setCompoundDrawables(null, null, null, null);
				break;
			case Messages.STATUS_ACKED:
				holder.statusText.setCompoundDrawables(null, null, failedIcon, null);
				break;
			case Messages.STATUS_PENDING:
				holder.statusText.setCompoundDrawables(null, null, pendingIcon, null);
				break;
			case Messages.STATUS_SENDING:
				holder.statusText.setCompoundDrawables(null, null, pendingIcon, null);
				break;
			case Messages.STATUS_SENT:
				holder.statusText.setCompoundDrawables(null, null, sentIcon, null);
				break;
			// The debug suffix is added to the time text before the spacer is measured, so the
			// spacer grows to cover the longer text.
			case Messages.STATUS_SEND_FAILED:
				if (debug)
					holder.statusText.setText(holder.statusText.getText()+" "+this.context.getString(R.string.chat_status_debug_send_failed));
                holder.statusText.setCompoundDrawables(null, null, null, null);
                break;
			case Messages.STATUS_READY_TO_UPLOAD:
				holder.statusText.setCompoundDrawables(null, null, pendingIcon, null);
				break;
			case Messages.STATUS_UPLOADING:
				holder.statusText.setCompoundDrawables(null, null, pendingIcon, null);
				break;
			case Messages.STATUS_UPLOAD_FAILED:
				if (debug)
					holder.statusText.setText(holder.statusText.getText()+" "+this.context.getString(R.string.chat_status_debug_upload_failed));
                holder.statusText.setCompoundDrawables(null, null, null, null);
                break;
			// For secret messages the raw body plus a spacer goes straight into messageText. The
			// content switch further down runs afterwards and may set messageText again.
			case Messages.STATUS_SECRET_MSG: {
				SpannableStringBuilder ssb = new SpannableStringBuilder(message);

				if (holder.statusText != null && holder.spacerDrawable != null) {
					ssb.append("  ");
					ssb.setSpan(holder.spacerSpan, ssb.length() - 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (holder.messageText != null) {
					holder.messageText.setText(ssb, TextView.BufferType.SPANNABLE);
				}
				break;
			}
			default:
                holder.statusText.setCompoundDrawables(null, null, null, null);
				break;
		}
		// Runs after every change to the status text, so the spacer's width matches the final
		// text. Each span reads these bounds when its text is laid out. For example, if the time
		// and four spaces measure 76 px, the invisible box is 76 by 20 px.
		if (holder.statusText != null && holder.spacerDrawable != null) {
			holder.spacerDrawable.setBounds(0, 0, (int) holder.statusText.getPaint().measureText(holder.statusText.getText() + "    "), 20);
		}
		
		// All three sender views start hidden, because a recycled view may still show the previous
		// row's sender.
		if (holder.senderText != null)
			holder.senderText.setVisibility(View.GONE);
		if (holder.senderProfileText != null)
			holder.senderProfileText.setVisibility(View.GONE);
		if (holder.senderIcon != null)
			holder.senderIcon.setVisibility(View.GONE);

		// Setting the text to null first means a row whose sender cannot be resolved shows an
		// empty, visible sender line instead of a stale name.
		if (senderVisible && holder.senderText != null) {
			holder.senderText.setText(null);
			holder.senderText.setVisibility(View.VISIBLE);
			if (sender != null) {
				ProfileItem item = profileManager.getProfile(sender, ProfileItem.UserIdType.jid);
				
				if (item != null) {
					CharSequence contactName = item.getContactNameCs(context);
					// The contact name is preferred. Without one, the phone number is shown with
					// the profile name beside it. With neither, fixed string R.string.unknown_sender is shown.
					if (TextUtils.isEmpty(contactName)) { // are we in the contact
													// list?
						String phoneNumber = item.getPhoneNumber();
						if (TextUtils.isEmpty(phoneNumber)) {
							holder.senderText.setText(R.string.unknown_sender);
						} else {
							holder.senderText.setText(phoneNumber);

							CharSequence profileName = item.getProfileNameCs();
							if (TextUtils.isEmpty(profileName) == false) {
								holder.senderProfileText.setText(profileName, item.getProfileNameCsType());
								holder.senderProfileText.setVisibility(View.VISIBLE);
							}
						}
					} else {
						holder.senderText.setText(contactName, item.getContactNameCsType());
					}
				} else {
					holder.senderText.setText(null);
				}
			}
		}

		// Timed incoming messages get a notice in place of their content. Every other row goes
		// through the body-type switch below.
		holder.contentBox.setVisibility(View.VISIBLE);

		if (holder.hasRemainingTime && !holder.outgoing) {
			// Recycled timed messages show string R.string.chat_timed_message_expired, and unrecycled ones show R.string.chat_timed_message_tap_to_view,
			// in place of their content.
			int textId = holder.recycled ? R.string.chat_timed_message_expired : R.string.chat_timed_message_tap_to_view;
			SpannableStringBuilder ssb = new SpannableStringBuilder(this.context.getString(textId));

			// Two spaces are appended and the span covers only the last one, so the invisible box
			// replaces that character. For example, "Hi" becomes length 4 with the span on [3, 4).
			ssb.append("  ");
			ssb.setSpan(holder.spacerSpan, ssb.length() - 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			holder.messageText.setText(ssb, TextView.BufferType.SPANNABLE);
		} else {
				Log.i("ChatActivity","bindMessageView" );
				Log.d("ChatActivity","bindMessageView holder.type = "+holder.bodyType);
			switch (holder.bodyType) {
				case Messages.TYPE_TEXT:
				case Messages.TYPE_ANNOUNCE_TEXT: {
					SpannableStringBuilder ssb = EmojiUtils.parse(message, true);
					if (holder.statusText != null && holder.spacerDrawable != null) {
						ssb.append("  ");
						ssb.setSpan(holder.spacerSpan, ssb.length() - 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

					holder.messageText.setText(ssb, TextView.BufferType.SPANNABLE);
				}
					break;
				case Messages.TYPE_PLAIN_TEXT:
				case Messages.TYPE_ANNOUNCE_PLAIN_TEXT: {
					
					SpannableStringBuilder ssb = new SpannableStringBuilder(message);
					if (holder.statusText != null && holder.spacerDrawable != null) {
						ssb.append("  ");
						ssb.setSpan(holder.spacerSpan, ssb.length() - 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					holder.messageText.setText(ssb, TextView.BufferType.SPANNABLE);
				}
					break;
				// The image view is reset first, then given the stored thumbnail when the media id
				// is positive and a thumbnail exists. Otherwise it gets the placeholder picture.
				// The loader is registered in both cases so it can drive the progress bar, cancel
				// button and image.
				case Messages.TYPE_IMAGE:
				case Messages.TYPE_ANNOUNCE_PHOTO:
				case Messages.TYPE_ANNOUNCE_NAV_IMAGE: {
					ImageUtil.resetImageView(holder.image);
					boolean noThumbnail = true;
					holder.mediaId = cursor.getLong(cursor.getColumnIndexOrThrow("body_media_id"));
					if (holder.mediaId > 0) {
						Bitmap thumbnail = MessageMediaUtils.getThumbnail(this.context, holder.mediaId);
						if (thumbnail != null) {
							holder.image.setImageBitmap(thumbnail);
							noThumbnail = false;
						}
					}
					if (noThumbnail){
						holder.image.setImageResource(R.drawable.ic_picture);
						holder.image.setBackgroundResource(0);
					}

					mediaLoader.registerImage(holder.messageId, holder.mediaId, holder.progressBar, holder.cancelButton, holder.image);
				}
					break;
				// Voice controls start disabled and hidden, and only a local path pointing to an
				// existing file turns them on.
				case Messages.TYPE_VOICE_NOTE:
				case Messages.TYPE_ANNOUNCE_VOICE: {
					if (holder.durationText != null)
						holder.durationText.setVisibility(View.GONE);
					if (holder.playButton != null)
						holder.playButton.setEnabled(false);
					if (holder.seekBar != null)
						holder.seekBar.setEnabled(false);
					if (holder.progressBar != null)
						holder.progressBar.setVisibility(View.GONE);

					boolean noLocalPath = true;
					holder.mediaId = cursor.getLong(cursor.getColumnIndexOrThrow("body_media_id"));
					String localPath = null;
					if (holder.mediaId > 0) {
						localPath = MessageMediaUtils.getLocalPath(this.context, holder.mediaId);
						if (TextUtils.isEmpty(localPath) == false) {
							noLocalPath = false;
						}
					}

					// With no local path, the download button is shown and the seek bar is hidden
					// but keeps its space. The loader then receives all the controls it will need
					// to update.
					if (noLocalPath) {
						if (holder.downloadButton != null) {
							holder.downloadButton.setVisibility(View.VISIBLE);
						}
						if (holder.seekBar != null)
							holder.seekBar.setVisibility(View.INVISIBLE);

						// The loader hands players only to the chat room's adapter; here the rebind after the download registers it.
						mediaLoader.registerVoice(holder.messageId, holder.mediaId, holder.progressBar, holder.downloadButton, null, holder.durationText, holder.playButton, holder.seekBar);
					} else {
						if (holder.downloadButton != null)
							holder.downloadButton.setVisibility(View.GONE);

						// If a local path is recorded but the file is gone, the download button
						// stays hidden, the controls stay disabled, and nothing is registered with
						// the player.
						File file = new File(localPath);
						if (file.exists()) {
							if (holder.durationText != null){
								holder.durationText.setVisibility(View.VISIBLE);
							}
							if (holder.seekBar != null){
								holder.seekBar.setEnabled(true);
								holder.seekBar.setVisibility(View.VISIBLE);
							}
							if (holder.playButton != null){
								holder.playButton.setEnabled(true);
							}
                            mMediaPlayerManager.register(holder.messageId,holder.playButton, holder.seekBar, holder.durationText, localPath, true);
						}
					}
				}
					break;
				// The body_res_id column is converted back to a sticker code, and only codes with
				// the prefix checked here are drawn. If no drawable is found for the code, the
				// description is shown. The fallback drawable is used only outside the slim
				// version, and there setImageResource(0) leaves the image empty.
				case Messages.TYPE_STICKER: {
					ImageUtil.resetImageView(holder.image);
					int local = cursor.getInt(cursor.getColumnIndexOrThrow("body_res_id"));
					String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
					String stickerDescription = this.context.getString(R.string.chat_sticker_description, description);
					if (local > 0) {
						String code = StickersUtils.revertResourceID(local);
						if (!TextUtils.isEmpty(code) && code.startsWith("10001")) {
							int drawableId = StickersUtils.getDrawableID(this.context, code);
							if (drawableId == 0) {
								if (!Helper.isSlimVersion())
									drawableId = 2130838217;
								holder.descriptionText.setText(stickerDescription);
								holder.descriptionText.setVisibility(View.VISIBLE);
							} else {
								holder.descriptionText.setVisibility(View.GONE);
							}
							holder.image.setImageResource(drawableId);
						}
					}
					// The usual bubble background is cleared for stickers.
					holder.image.setBackgroundDrawable(null);
					holder.contentBox.setBackgroundColor(0);
				}
					break;
				// The body is JSON, and its "message" field is shown. If the JSON cannot be
				// parsed, messageText keeps whatever it held before.
				case Messages.TYPE_ANNOUNCE_NAV_TEXT: {
					JSONObject json = JsonHelper.stringToJSONObject(message);
					if (json != null) {
						String text = JsonHelper.getStringFromJson(json, "message");
						SpannableStringBuilder ssb = new SpannableStringBuilder(text);
						if (holder.statusText != null && holder.spacerDrawable != null) {
							ssb.append("  ");
							ssb.setSpan(holder.spacerSpan, ssb.length() - 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						holder.messageText.setText(ssb, TextView.BufferType.SPANNABLE);
					}
				}
					break;
				case Messages.TYPE_ANNOUNCE_NAV_PLAIN_TEXT: {
					JSONObject json = JsonHelper.stringToJSONObject(message);
					if (json != null) {
						SpannableStringBuilder ssb = EmojiUtils.parse(JsonHelper.getStringFromJson(json, "message"), true);
						if (holder.statusText != null && holder.spacerDrawable != null) {
							ssb.append("  ");
							ssb.setSpan(holder.spacerSpan, ssb.length() - 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						holder.messageText.setText(ssb, TextView.BufferType.SPANNABLE);
					}
				}
					break;
				// The optional "bghash" field sets the image background. A missing "#" is added,
				// so "ff8800" becomes "#ff8800". If the color cannot be parsed, Color.parseColor
				// throws IllegalArgumentException, which is caught and logged, and a parsed value
				// of 0 is skipped. The thumbnail is requested at the image view's current size.
				case Messages.TYPE_ANNOUNCE_REGISTER: {
					ImageUtil.resetImageView(holder.image);
					boolean noThumbnail = true;
					holder.mediaId = cursor.getLong(cursor.getColumnIndexOrThrow("body_media_id"));
					if (holder.mediaId > 0) {
						JSONObject json = JsonHelper.stringToJSONObject(message);
						if (json != null) {
							String bgHash = JsonHelper.getStringFromJson(json, "bghash");
							if (!TextUtils.isEmpty(bgHash)) {
								try {
									int bgColor = Color.parseColor(!bgHash.startsWith("#") ? "#" + bgHash : bgHash);
									if (bgColor != 0) {
										holder.image.setBackgroundColor(bgColor);
									}
								} catch (IllegalArgumentException e) {
									Log.e("ChatActivity", "bad bghash id=" + holder.messageId);
								}
							}
						}
						Bitmap thumb = MessageMediaUtils.getThumbnailWithSize(this.context, holder.mediaId, holder.image.getHeight(), holder.image.getWidth());
						if (thumb != null) {
							holder.image.setImageBitmap(thumb);
							noThumbnail = false;
						}
					}
					if (noThumbnail)
						holder.image.setImageResource(R.drawable.ic_picture);

					// media not stored locally yet: notify the handler after a delay
					if (TextUtils.isEmpty(MessageMediaUtils.getLocalPath(this.context, holder.mediaId))) {
						Message msg = new Message();
						msg.what = 38;
						msg.arg1 = holder.bodyType;
						msg.obj = holder.messageId;
						handler.sendMessageDelayed(msg, 1000L);
					} else {
						holder.progressBar.setVisibility(View.GONE);
					}
					holder.cancelButton.setVisibility(View.GONE);

					mediaLoader.registerImage(holder.messageId, holder.mediaId, holder.progressBar, holder.cancelButton, holder.image);
				}
					break;
				// Any other body type is shown as emoji-parsed text with the spacer.
				default: {
					SpannableStringBuilder ssb = EmojiUtils.parse(message, true);

					if (holder.statusText != null && holder.spacerDrawable != null) {
						ssb.append("  ");
						ssb.setSpan(holder.spacerSpan, ssb.length() - 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

					holder.messageText.setText(ssb, TextView.BufferType.SPANNABLE);
				}
					break;
			}
			
		}
	}

	/**
	 * Shared by every row. Each listener gets the adapter and finds its row through the holder
	 * tagged on the view it receives.
	 */
	private View.OnClickListener contentClickListener = new ContentClickListener(this);
	private View.OnClickListener voiceClickListener = new VoiceClickListener(this);
	private View.OnLongClickListener contentLongClickListener = new ContentLongClickListener(this);
	private View.OnClickListener playClickListener = new PlayClickListener(this);
	private SeekBar.OnSeekBarChangeListener seekBarListener= new SeekBarListener(this);
	public MediaPlayerManager mMediaPlayerManager;
	private MediaLoaderManager mediaLoader;

	/**
	 * accountId is passed to the group message text in bindControlView. Rows already on screen
	 * keep their text until they are bound again.
	 */
	public void setAccounts(String aid, String aname){
		this.accountId = aid;
		this.accountName = aname;
		
	}
	
	
	/**
	 * Read at bind time, so rows already on screen change only when they are bound again.
	 */
	public void setSenderVisibility(boolean show) {
		senderVisible = show;
	}

	/**
	 * Remote and local origins get their own outer layouts, and every other value falls back to
	 * the unknown layout.
	 */
	private int layoutForOrigin(int origin) {
		int layout = R.layout.chat_item_unknown;
		if (Messages.ORIGIN_LOCAL == origin)
			layout = R.layout.chat_item_outgoing;
		else if (Messages.ORIGIN_REMOTE == origin)
			layout = R.layout.chat_item_incoming;
		return layout;
	}

	/**
	 * Text types and any unknown type map to R.layout.chat_item_content_text, image types to R.layout.chat_item_content_image, voice types to
	 * R.layout.chat_item_content_voice, and sticker type 31 to R.layout.chat_item_content_sticker.
	 */
	private int layoutForTypeAndStatus(int type, int status) {
		// Any type not listed keeps this default. That includes the group control types, which
		// getView then binds through bindControlView inside this text layout.
		int layout = R.layout.chat_item_content_text;
		Log.i("ChatActivity","getLayout2Resource );");
		Log.i("ChatActivity","getLayout2Resource );type = "+type+" status = "+status);
		if (Messages.TYPE_TEXT == type || Messages.TYPE_PLAIN_TEXT == type || Messages.TYPE_ANNOUNCE_TEXT == type || Messages.TYPE_ANNOUNCE_PLAIN_TEXT == type || Messages.TYPE_ANNOUNCE_NAV_TEXT == type || Messages.TYPE_ANNOUNCE_NAV_PLAIN_TEXT == type) {
			layout = R.layout.chat_item_content_text;
		} else if (Messages.TYPE_IMAGE == type || Messages.TYPE_ANNOUNCE_PHOTO == type || Messages.TYPE_ANNOUNCE_REGISTER == type || Messages.TYPE_ANNOUNCE_NAV_IMAGE == type) {
			layout = R.layout.chat_item_content_image;
		} else if (Messages.TYPE_VOICE_NOTE == type || Messages.TYPE_ANNOUNCE_VOICE == type) {
			layout = R.layout.chat_item_content_voice;
		} else if (Messages.TYPE_STICKER == type) {
			layout = R.layout.chat_item_content_sticker;
		}
		return layout;
	}
}
