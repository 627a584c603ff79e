/*
 * Defines the shared contract for the chats content provider: one authority, the content URIs
 * built from it, the column names, and the integer codes stored in those columns. The data classes
 * Chats, Dictionary, Statistics, Preferences and Messages each hold a REQUIRED_COLUMNS list,
 * filled in a static block, of the kind BaseContentProvider.validateOrThrow checks ContentValues
 * against. News, FunZone and Announce hold fixed account and subject ids and JIDs for server-side
 * channels. Announce computes its values from MainApplication when the class first loads, so
 * reading it too early fails at class initialization.
 */
package com.dalmemex.provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Helper;

import java.util.ArrayList;
import java.util.List;

public final class ChatsContract {
	public static final String AUTHORITY = "com.dalmemex.provider.chats";
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Plain int codes 0 to 5, declared out of numeric order; each value is distinct.
	 */
	public static final class Navigation {
		public static final int DALMEMEX_CONNECT = 1;
		public static final int CONTACT_LIST = 0;
		public static final int OPEN_APP_STORE = 4;
		public static final int OPEN_BROWSER = 5;
		public static final int SET_PROFILE = 2;
		public static final int ADD_NEW_ACCOUNT = 3;
	}
	
	public static final class News {
		/**
		 * Evaluated when News first loads, so it reflects ChatServer.DOMAIN at that moment:
		 * "news@" followed by the domain.
		 */
		public final static String DALMEMEX_NEWS_JID = ("news" + "@" + ChatServer.DOMAIN);
		/**
		 * The same literal "user" is used as ACCOUNT_UUID in News, FunZone and Announce.
		 */
		public final static String ACCOUNT_UUID = "user";
		public final static String SUBJECT_UUID = "news";
	}
	
	public static final class FunZone {
		public final static String DALMEMEX_FUNZONE_JID = ("funzone" + "@" + ChatServer.DOMAIN);
		public final static String ACCOUNT_UUID = "user";
		public final static String SUBJECT_UUID = "funzone";
	}
	
	public static final class Announce {
		public final static String ACCOUNT_UUID = "user";
		/**
		 * Computed once, when Announce is first loaded, from MainApplication.getInstance(); that
		 * instance must exist before any Announce field is read. Declared above
		 * DALMEMEX_ANNOUNCE_JID because static fields initialize in textual order.
		 */
		public final static String SUBJECT_UUID = Helper.getChannelId(MainApplication.getInstance());
		/**
		 * Depends on SUBJECT_UUID having been assigned just above; for a channel id "abc" it would
		 * read "abc@" plus ChatServer.DOMAIN.
		 */
		public final static String DALMEMEX_ANNOUNCE_JID = (SUBJECT_UUID + "@" + ChatServer.DOMAIN);
		/**
		 * A fixed literal, unlike SUBJECT_UUID, so it can be read without depending on
		 * MainApplication.
		 */
		public final static String OLD_SUBJECT_UUID = "hello";
	}
	
	/**
	 * Implementing BaseColumns supplies _ID, the column that BaseContentProvider's id-based query,
	 * update and delete add to their WHERE clause.
	 */
	public static final class Chats implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "chats");
		public static final Uri CONTENT_PREVIEW_URI = Uri.withAppendedPath(CONTENT_URI, "preview");
		public static final Uri CONTENT_UUIDS_TO_ID_URI = Uri.withAppendedPath(CONTENT_URI, "uuid");

		public static final String ACCOUNT_UUID = "account_uuid";
		public static final String SUBJECT_UUID = "subject_uuid";
		/**
		 * Holds one of the TYPE_* codes declared below.
		 */
		public static final String TYPE = "type"; // chats.type
		public static final String JID = "jid";
		public static final String CHAT_ROOM_CONFIG = "chat_config";
		public static final String LAST_MSG_ID = "last_msg_id";
		public static final String MESSAGE_COUNT = "message_count";
		public static final String UNREAD_COUNT = "unread_count";
		public static final String LAST_UPDATE = "last_update";
		public static final String SNAP_CHAT_ENABLED = "snap_chat_enabled";
		public static final String UNSENT_TEXT = "unsent_text";
		public static final String SEND_MESSAGE = "send_message";
		public static final String SENDER = "sender";
		public static final String REQUERY = "requery";

		/**
		 * Sits outside the 0 to 3 range used by the known chat kinds.
		 */
		public static final int TYPE_UNKNOWN = -1;
		public static final int TYPE_SINGLE_USER_CHAT = 0;
		public static final int TYPE_MULTIPLE_USERS_CHAT = 1;
		public static final int TYPE_SERVER_ANNOUNCE = 2;
		public static final int TYPE_SUBSCRIPTION_CHAT = 3;

		/**
		 * A plain mutable ArrayList, so anything added to it elsewhere changes what validation
		 * demands for every later insert.
		 */
		public static final List<String> REQUIRED_COLUMNS = new ArrayList<String>();

		static {
			// validateOrThrow walks this list in order and throws on the first absent key. For
			// example, values holding only jid fail with "Missing column 'type'".
			REQUIRED_COLUMNS.add(TYPE);
			REQUIRED_COLUMNS.add(JID);
			REQUIRED_COLUMNS.add(MESSAGE_COUNT);
			REQUIRED_COLUMNS.add(UNREAD_COUNT);
		}

		/**
		 * The private constructor prevents instances; the class only groups constants.
		 */
		private Chats() { }
	}
	
	public static final class Dictionary implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "dictionary");

		public static final String WORD = "word";
		/**
		 * Protected, so only code in com.dalmemex.provider reaches this list.
		 */
		protected static final List<String> REQUIRED_COLUMNS = new ArrayList<String>();

		static {
			REQUIRED_COLUMNS.add(WORD);
		}

		private Dictionary() { }
	}

	public static final class Statistics implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "statistics");

		public static final String ACCOUNT_UUID = "account_uuid";
		/**
		 * Uses the same column name "type" as Chats.TYPE, but in the statistics table.
		 */
		public static final String TYPE = "type";
		public static final String SENT_COUNT = "sent_count";
		public static final String SENT_SIZE = "sent_size";
		public static final String RECEIVED_COUNT = "received_count";
		public static final String RECEIVED_SIZE = "received_size";

		/**
		 * Only account_uuid and type are checked, so the sent and received counters may be omitted
		 * from ContentValues.
		 */
		public static final List<String> REQUIRED_COLUMNS = new ArrayList<String>();

		static {
			REQUIRED_COLUMNS.add(ACCOUNT_UUID);
			REQUIRED_COLUMNS.add(TYPE);
		}

		private Statistics() { }
	}

	public static final class Preferences implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "preferences");

		public static final String ACCOUNT_UUID = "account_uuid";
		public static final String SUBJECT_UUID = "subject_uuid";
		public static final String LAST_UPDATE = "last_update";
		public static final String LAST_JOIN_DATE = "last_join_date";

		/**
		 * Requires account_uuid and subject_uuid; last_update and last_join_date are optional at
		 * validation.
		 */
		public static final List<String> REQUIRED_COLUMNS = new ArrayList<String>();

		static {
			REQUIRED_COLUMNS.add(ACCOUNT_UUID);
			REQUIRED_COLUMNS.add(SUBJECT_UUID);
		}
	}

	public static final class Messages implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "messages");

		/**
		 * Column holding the owning chat's id; the same kind of id is what getContentUri below
		 * places in the URI path.
		 */
		public static final String CHAT_ID = "chat_id";
		public static final String FROM_JID_ID = "from_jid_id";
		public static final String FROM_UUID_ID = "from_uuid_id";
		public static final String TO_JID_ID = "to_jid_id";
		public static final String TO_JID_DOMAIN_ID = "to_jid_domain_id";
		public static final String TO_UUID_ID = "to_uuid_id";
		public static final String FROM_JID_DOMAIN_ID = "from_jid_domain_id";
		public static final String PACKET_ID = "packet_id";
		public static final String STANZA_ID = "stanza_id";
		public static final String ORIGIN = "origin";
		public static final String STATUS = "status";
		public static final String BODY_RES_ID = "body_res_id";
		public static final String BODY_TEXT = "body_text";
		public static final String REMAINING_TIME = "remaining_time";
		public static final String BODY_TYPE = "body_type";
		public static final String BODY_MEDIA_ID = "body_media_id";
		public static final String COMIC_AVATAR = "comic_avatar";
		public static final String COMIC_MODE_BUBBLE_COLOR = "comic_bubble_color";

		public static final String RECEIVED_TIME = "received_time";
		public static final String SENT_TIME = "sent_time";
		public static final String START_READING_TIME = "start_reading_time";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		public static final String LAYOUT_TYPE = "layout_type";

		public static final String ADDITIONAL_INFO = "additional_info";
		public static final String IS_FREE_SMS = "is_free_sms";
		public static final String RECYCLED = "recycled";
		public static final String GROUP_UUID_ID = "group_uuid_id";

		public static final String RECEIPT_SERVER_TIME="receipt_server_time";
		public static final String RECEIPT_DEVICE_TIME="receipt_device_time";


		// Origin flags
		public static final int ORIGIN_UNKNOWN = 0;
		/**
		 * Origin codes run 0 to 4, with 0 meaning unknown.
		 */
		public static final int ORIGIN_LOCAL = 1;
		public static final int ORIGIN_REMOTE = 2;
		public static final int ORIGIN_SYSTEM = 3;
		public static final int ORIGIN_SERVER = 4;

		// Status flags
		public static final int STATUS_READ = 0;
		/**
		 * Status codes form clusters, 0 to 2, 11 to 14 and 21 to 25; no constant here uses 23.
		 */
		public static final int STATUS_NEW = 1;
		public static final int STATUS_ACKED = 2;
		public static final int STATUS_PENDING = 11;
		public static final int STATUS_SENDING = 12;
		public static final int STATUS_SENT = 13;
		public static final int STATUS_SEND_FAILED = 14;
		public static final int STATUS_READY_TO_UPLOAD = 21;
		public static final int STATUS_UPLOADING = 22;
		public static final int STATUS_UPLOAD_FAILED = 24;
		public static final int STATUS_SECRET_MSG = 25;

		// Message type flags
		public static final int TYPE_UNKNOWN = -1;
		/**
		 * The two negative codes, -1 and -2, mark types that are unknown or not supported, apart
		 * from every real type, all of which are zero or above.
		 */
		public static final int TYPE_NOT_SUPPORTED = -2;
		public static final int TYPE_TEXT = 0;
		public static final int TYPE_PLAIN_TEXT = 1;
		public static final int TYPE_IMAGE = 2;
		public static final int TYPE_VIDEO = 3;
		public static final int TYPE_VOICE_NOTE = 4;
		public static final int TYPE_LOCATION = 5;
		public static final int TYPE_GAME = 6;
		public static final int TYPE_ANIMATE_ICON = 21;
		public static final int TYPE_ANIMATE_EMOJI = 22;
		public static final int TYPE_SFX = 23;
		public static final int TYPE_STICKER = 31;

		public static final int TYPE_SECRET_EXPIRED = 77;

		/**
		 * Shares the value 99 with TYPE_GROUP_RANGE_BEGIN, so a stored type of 99 alone cannot
		 * tell the two apart.
		 */
		public static final int TYPE_TYPING = 99;

		// Group Chat Range
		public static final int TYPE_RECEIPT = 98;
		/**
		 * The group event codes 100 to 106 lie strictly between this bound and
		 * TYPE_GROUP_RANGE_END (108).
		 */
		public static final int TYPE_GROUP_RANGE_BEGIN = 99;
		public static final int TYPE_GROUP_CREATED = 100;
		public static final int TYPE_GROUP_MEMBER_ADDED = 101;
		public static final int TYPE_GROUP_MEMBER_LEFT = 102;
		public static final int TYPE_GROUP_MEMBER_BANNED = 103;
		public static final int TYPE_GROUP_SUBJECT_CHANGED = 104;
		public static final int TYPE_GROUP_ICON_CHANGED = 105;
		public static final int TYPE_GROUP_ADMIN_CHANGED = 106;
		public static final int TYPE_GROUP_RANGE_END = 108;

		// Announce ranges
		public static final int TYPE_ANNOUNCE_TEXT = 200;
		/**
		 * Announce codes are not contiguous: 200 to 206, then 221 and 223, then 230 to 232, and a
		 * few are declared out of numeric order.
		 */
		public static final int TYPE_ANNOUNCE_PLAIN_TEXT = 201;
		public static final int TYPE_ANNOUNCE_PHOTO = 202;
		public static final int TYPE_ANNOUNCE_VIDEO = 203;
		public static final int TYPE_ANNOUNCE_VOICE = 204;
		public static final int TYPE_ANNOUNCE_LOCATION = 205;
		public static final int TYPE_ANNOUNCE_CONTACT = 206;
		public static final int TYPE_ANNOUNCE_SFX = 223;
		public static final int TYPE_ANNOUNCE_ANIMATICON = 221;
		public static final int TYPE_ANNOUNCE_NAV_IMAGE = 230;
		public static final int TYPE_ANNOUNCE_NAV_TEXT = 231;
		public static final int TYPE_ANNOUNCE_NAV_PLAIN_TEXT = 232;

		// CTTP range
		public static final int TYPE_CHANUM_AUTHORIZATION_REQUEST = 121;
		public static final int TYPE_CHANUM_AUTHORIZATION_RESPONSE = 122;

		// Dalmemex connect range
		public static final int TYPE_DALMEMEX_CONNECT_ACCEPT_INVITE_RESPONSE = 132;
		/**
		 * Declared out of numeric order; the connect codes are 131 to 133, then 144 to 146.
		 */
		public static final int TYPE_DALMEMEX_CONNECT_INVITE_REQUEST = 131;
		public static final int TYPE_DALMEMEX_CONNECT_REJECT_INVITE_RESPONSE = 133;
		public static final int TYPE_DALMEMEX_CONNECT_STARTCHAT_WARNING_MESSAGE = 144;
		public static final int TYPE_START_SINGLE_CHAT = 145;
		public static final int TYPE_START_SUBSCRIPTION_CHAT = 146;
		
		// Announce Brodcast message type
		public static final int TYPE_ANNOUNCE_REGISTER = 240;

		// Randomize range
		public static final int TYPE_RND_BEGIN = 1000;
		/**
		 * Bounds of the randomize range, 1000 to 3000.
		 */
		public static final int TYPE_RND_END = 3000;


		/**
		 * Inserts into messages must carry chat_id, origin and status; everything else is optional
		 * at validation.
		 */
		public static final List<String> REQUIRED_COLUMNS = new ArrayList<String>();

		static {
			REQUIRED_COLUMNS.add(CHAT_ID);
			REQUIRED_COLUMNS.add(ORIGIN);
			REQUIRED_COLUMNS.add(STATUS);
		}

		private Messages() { }

		public static Uri getContentUri(long chatId) {
			return Uri.withAppendedPath(ContentUris.withAppendedId(Chats.CONTENT_URI, chatId), "messages");
		}

		public static Uri getContentUri(long chatId, String where) {
			// The where text is appended as an already-encoded path, so any slash in it adds
			// segments. For chatId 7 and where "x/y" the result ends in chats/7/messages/x/y.
			return Uri.withAppendedPath(ContentUris.withAppendedId(Chats.CONTENT_URI, chatId), "messages/" + where);
		}

		/**
		 * Layout codes 0 to 6 match the numeric values of Messages TYPE_TEXT through TYPE_GAME.
		 * Two URL layouts, 7 and 8, have no message type counterpart, and UNDEFINE is -1.
		 */
		public static class Layout {
			public static final int UNDEFINE = -1;
			public static final int TYPE_TEXT = 0;
			public static final int TYPE_PLAIN_TEXT = 1;
			public static final int TYPE_IMAGE = 2;
			public static final int TYPE_VIDEO = 3;
			public static final int TYPE_VOICE_NOTE = 4;
			public static final int TYPE_LOCATION = 5;
			public static final int TYPE_GAME = 6;
			public static final int TYPE_URL = 7;
			public static final int TYPE_URL_WITH_TEXT = 8;
		}
	}
}
