/*
 * Holds one chat contact's profile and passes it between Android components as a Parcel. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them, so the two must
 * change together; thumbnailUrl, profileIconUrl, temporary, kind, uuid, type and profileCountry
 * are not carried across. setProfileName keeps a lowercase searchName in step for match(). getUuid
 * falls back to chatId, and that key feeds the contact-name and thumbnail lookups.
 */
package com.dalmemex.client.controller;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.text.TextUtils;

import com.dalmemex.R;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;

public class ProfileItem implements android.os.Parcelable {
	/**
	 * Values for kind; the protected constructor sets the same id and icon for both.
	 */
	protected static final int KIND_PROFILE = 0;
	protected static final int KIND_SYSTEM_ADMIN = 2;

	/**
	 * Android uses this to rebuild items from a Parcel; createFromParcel and newArray delegate to
	 * the Parcel constructor and a typed array.
	 */
	public static final android.os.Parcelable.Creator<ProfileItem> CREATOR = new android.os.Parcelable.Creator() { 
				public Object createFromParcel(Parcel source) { 
					return parseProfileItem(source);
				} 
				
				public Object[] newArray(int size) { 
					return newProfileItemArray(size); 
				} 
				
				public ProfileItem parseProfileItem(Parcel in) { 
					return new ProfileItem(in); 
				} 
				
				public ProfileItem[] newProfileItemArray(int size) { 
					return new ProfileItem[size]; 
				} 
	};

	public long id;
	
	private String searchName;
	private String profileName;
	
	private String profileStatus;
	
	private String profileIconUrl;
	
	private String canopyUrls;
	private boolean dalmemexTeamUser;
	private boolean mayKnowListUser;
	private boolean broadcastUser;
	public String chatId;
	public String host;
	private String dalmemexId;
	private String about;
	
	protected int kind;
	public int thumbnailRes;
	String uuid;
	int type = -1;
	private String profileCountry;

	private String thumbnailUrl;
	private boolean temporary;
	
	/**
	 * Any value other than the two kinds leaves kind, id and thumbnailRes at 0, so only these two
	 * paths produce an item that isEmptyRecord reports as empty.
	 */
	protected ProfileItem(int defaultType) {
		if(KIND_PROFILE == defaultType) {
			kind = defaultType;
			id = -1;
			thumbnailRes = R.drawable.ic_action_person;
		}
		else if(KIND_SYSTEM_ADMIN == defaultType) {
			kind = defaultType;
			id = -1;
			thumbnailRes = R.drawable.ic_action_person;
		}
	}

	public static enum UserIdType { jid, userId }

	/**
	 * Fields are read in writeToParcel's order. Null strings written as "" come back as "", not
	 * null, except dalmemexId and about, which are written as they are. A flag is true only when
	 * the int read is 1.
	 */
	public ProfileItem(Parcel in) {
		Log.d("Parcel", "ProfileItem", ".readFromParcel()");
		
		this.id = in.readLong();
		this.searchName = in.readString();
		this.profileName = in.readString();
		this.thumbnailRes = in.readInt();
		this.profileStatus = in.readString();
		this.chatId = in.readString();
		this.host = in.readString();
		this.canopyUrls = in.readString();
		this.dalmemexTeamUser = (1 == in.readInt()) ? true : false;
		this.mayKnowListUser = (1 == in.readInt()) ? true : false;
		this.broadcastUser = (1 == in.readInt()) ? true : false;
		this.dalmemexId = in.readString();
		this.about = in.readString();
		Log.d(ProfileItem.class.getSimpleName(), "ProfileItem(", chatId, ")");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Log.d(ProfileItem.class.getSimpleName(), "writeToParcel(", chatId, ")");

		// Any field added here needs a matching read at the same position in the Parcel
		// constructor, or every later field is read shifted.
		dest.writeLong(id);
		dest.writeString(nullToEmpty(searchName));
		dest.writeString(nullToEmpty(profileName));
		dest.writeInt(thumbnailRes);
		dest.writeString(nullToEmpty(profileStatus));
		dest.writeString(nullToEmpty(chatId));
		dest.writeString(nullToEmpty(host));
		dest.writeString(nullToEmpty(canopyUrls));
		dest.writeInt(dalmemexTeamUser ? 1 : 0);
		dest.writeInt(mayKnowListUser ? 1 : 0);
		dest.writeInt(broadcastUser ? 1 : 0);
		dest.writeString(dalmemexId);
		dest.writeString(about);
	}

	private String nullToEmpty(String value) {
		return (null == value) ? "" : value;
	}
	
	public String getDalmemexId() {
		return dalmemexId;
	}
	
	public void setDalmemexId(String dalmemexId) {
		this.dalmemexId = dalmemexId;
	}

	public String getProfileName() {
		return profileName;
	}
	
	public String getProfileStatus() {
		return profileStatus;
	}
	
	public String getCanopyURLs() {
		return canopyUrls;
	}

	@SuppressLint("DefaultLocale")
	public void setProfileName(String name) {
		this.profileName = name;
		// searchName is the lowercased name, or null when the name is null or empty; for example
		// "Ana Lee" gives "ana lee". The lowercase conversion uses the default locale.
		this.searchName = TextUtils.isEmpty(this.profileName) ? null : this.profileName.toLowerCase();
	}
	
	public void setProfileStatus(String status) {
		this.profileStatus = status;
	}
	
	public void setCanopyURLs(String urls) {
		this.canopyUrls = urls;
	}
	
	/** The older code's key: an account's uuid (phone number, "*" + number, "fb" + id) or a profile's. */
	public String getUuid() {
		// uuid is not set anywhere in this class, so unless same-package code assigns it, chatId
		// is the key returned.
		return uuid != null ? uuid : chatId;
	}

	public String getPhoneNumber() {
		return getUuid();
	}

	/** The phone book's name for this number with its emoji drawn; null when it is no contact. */
	public CharSequence getContactNameCs(android.content.Context context) {
		String name = ContactManager.getContactNameByUuid(context, getUuid());
		// A null or empty name is returned unchanged; only a non-empty name goes through emoji
		// parsing, which is why the buffer type below is SPANNABLE.
		return TextUtils.isEmpty(name) ? name : com.dalmemex.util.EmojiUtils.parse(name, true);
	}

	public android.widget.TextView.BufferType getContactNameCsType() {
		return android.widget.TextView.BufferType.SPANNABLE;
	}

	public CharSequence getProfileNameCs() {
		// Same rule as the contact name: null or empty passes through, anything else is parsed for
		// emoji.
		return TextUtils.isEmpty(profileName) ? profileName : com.dalmemex.util.EmojiUtils.parse(profileName, true);
	}

	public android.widget.TextView.BufferType getProfileNameCsType() {
		return android.widget.TextView.BufferType.SPANNABLE;
	}

	public boolean isType(int type) {
		return this.type == type;
	}

	public android.graphics.Bitmap getThumbnail(android.content.Context context) {
		return com.dalmemex.provider.util.AccountsUtils.getThumbnail(context, getUuid());
	}

	public String getProfileCountry() {
		return profileCountry;
	}

	public void setProfileCountry(String country) {
		profileCountry = country;
	}

	public boolean isDalmemexTeamUser(){
		return dalmemexTeamUser;
	}
	
	public void setDalmemexTeamUser(boolean isDalmemexTeamUser){
		this.dalmemexTeamUser = isDalmemexTeamUser;
	}
	
	public boolean isMayKnowListUser(){
		return mayKnowListUser;
	}
	
	public void setIsMayKnowListUser(boolean isMayKnowListUser){
		this.mayKnowListUser = isMayKnowListUser;
	}
	
	public boolean isBroadcastUser(){
		return broadcastUser;
	}
	
	public void setIsBroadcastUser(boolean isBroadcastUser){
		this.broadcastUser = isBroadcastUser;
	}
	
	public void setThumbnailUrl(String url) {
		thumbnailUrl = url;
	}
	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	
	public void setTemporary(boolean value) {
		temporary = value;
	}
	
	public boolean getTemporary() {
		return temporary;
	}

	public void setProfileIconUrl(String value) {
		profileIconUrl = value;
	}
	
	public String getProfileIconUrl() {
		return profileIconUrl;
	}

	public String getUserJid() {
		// Joins chatId and host with "@"; a null part is turned into the text "null" by string
		// concatenation.
		return chatId + "@" + host;
	}

	public boolean isEmptyRecord() {
		// id -1 is the value the protected constructor gives, so it marks an item that is not
		// backed by a stored id.
		return id == -1;
	}

	public String getAbout() {
		return about;
	}

	public void setAbout(String about) {
		this.about = about;
	}

	/**
	 * An empty or null keyword never matches. The keyword is not lowercased, so a lowercase
	 * keyword can match searchName whatever the name's case, while profileName is checked as
	 * written: for "Ana Lee", "lee" matches through searchName and "Ana" through profileName.
	 */
	public boolean match(String keyword) {
		if(TextUtils.isEmpty(keyword))
			return false;
		else {
			return (!TextUtils.isEmpty(searchName) && searchName.contains(keyword))
					|| (!TextUtils.isEmpty(profileName) && profileName.contains(keyword));
		}
	}
	
	@Override
	public String toString() {
		// Field details appear only when ChatServer.DEBUG is set; otherwise Object's default
		// class-and-hash text is returned.
		return ChatServer.DEBUG ? "[{id=" + id + ", search name=" + searchName + ", profile name=" + profileName + ", jid="+ chatId + ", user id=" + dalmemexId + ", status=" + profileStatus + ", canopyURLs=" + canopyUrls + "}]" : super.toString();
	}

}
