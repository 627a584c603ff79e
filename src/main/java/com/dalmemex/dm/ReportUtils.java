/*
 * Collects usage statistics in memory and persists them as one JSON string in a private
 * SharedPreferences file. The single shared instance loads the saved DMData when created, or
 * builds a fresh one stamped with channel, version, account JID and Play services status.
 * addRecord accumulates per-phone sticker and emoji counts and SMS invitation counts, and addEvent
 * appends register and transfer events. Nothing reaches storage until commitChanges serializes the
 * whole DMData, so callers add records and then commit; clear wipes the file and starts over.
 */
package com.dalmemex.dm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.dm.object.DMData;
import com.dalmemex.dm.object.DMResource;
import com.dalmemex.dm.object.DMosInfo;
import com.dalmemex.dm.object.DmRegister;
import com.dalmemex.dm.object.DmResourceItem;
import com.dalmemex.dm.object.DmTransfer;
import com.dalmemex.dm.object.ISO8601Adapter;
import com.dalmemex.dm.object.Invation;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.GooglePlayUtil;
import com.dalmemex.util.Helper;
import com.dalmemex.util.Version;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;

public class ReportUtils {
	/**
	 * Type codes accepted by addRecord (sticker, emoji, SMS) and addEvent (register, transfer);
	 * any other value falls to the default branch of both switches and records nothing.
	 */
	public static final int TYPE_STICKER = 0;
	public static final int TYPE_EMOJI = 1;
	public static final int TYPE_SMS = 2;
	public static final int TYPE_REGISTER = 6;
	public static final int TYPE_TRANSFER = 7;

	/**
	 * preferences
	 */
	private final String prefsName = "dataMining";
	/**
	 * Set by the constructor; commitChanges re-creates it if null, while loadData and clear use it
	 * directly.
	 */
	private SharedPreferences preferences = null;

	/**
	 * key of the stored data
	 */
	private final String dataKey = "dmData";

	/**
	 * In-memory aggregate that every add method mutates and commitChanges writes out whole.
	 */
	private DMData data = null;

	/**
	 * Created lazily by getInstance.
	 */
	public static ReportUtils reportUtils = null;

	public ReportUtils() {
		super();
		// Preferences must exist before loadData can read from them.
		initPreferences();
		data = loadData();
	}

	/**
	 * initialize SharedPreferences
	 */
	private void initPreferences() {
		preferences = MainApplication.getInstance().getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * loadData from preferences
	 * 
	 * @return
	 */
	private DMData loadData() {
		DMData data = new DMData();
		// The empty default means nothing has been saved yet, which selects the fresh-data branch
		// below.
		String dataStr = preferences.getString(dataKey, "");
		if (!TextUtils.isEmpty(dataStr)) {
			GsonBuilder builder = new GsonBuilder();
			builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
			builder.registerTypeAdapter(Date.class, new ISO8601Adapter());
			Gson gson = builder.create();
			data = gson.fromJson(dataStr, DMData.class);
		} else {
			MainApplication app = MainApplication.getInstance();
			// Example: username u123 gives "u123@" followed by ChatServer.DOMAIN.
			String jid = app.getConfig().username + "@" + ChatServer.DOMAIN;
			data.setChannel(Helper.getChannelId(app));
			data.setVersion(Version.getVersionName(app));
			data.setJid(jid);
			DMosInfo osInfo = new DMosInfo();
			// The Play services check result is kept as text because DMosInfo stores a String.
			osInfo.setGoogleplay(String.valueOf(GooglePlayUtil
					.checkPlayServices(MainApplication.getInstance())));
			data.setOsInfo(osInfo);
		}

		return data;
	}

	/**
	 * getInstance ReportUtils
	 * 
	 * @return
	 */
	public static ReportUtils getInstance() {
		// Creates the instance on first call; later calls return the same one, so all callers
		// share one DMData.
		if (reportUtils == null)
			reportUtils = new ReportUtils();
		return reportUtils;
	}

	/**
	 * add sticker/emoji/sms report
	 * 
	 * @param type
	 * @param phone
	 * @param resourceId
	 * @param num
	 */
	public void addRecord(int type, String phone, String resourceId, int num) {
		// isExist marks that a resource for the phone was found; isChange marks that an existing
		// item count was raised rather than a new item appended.
		boolean isExist = false;
		boolean isChange = false;
		switch (type) {
		case TYPE_STICKER:
		case TYPE_EMOJI:
			// sticker/emoji
			ArrayList<DMResource> res = data.getResources();
			// Every DMResource whose phone equals the given phone is updated, so duplicate entries
			// would each get num added.
			for (DMResource dmResource : res) {
				String dmPhone = dmResource.getPhone();
				if (dmPhone.equals(phone)) {
					if (type == TYPE_STICKER) {
						// sticker
						ArrayList<DmResourceItem> stickers = dmResource
								.getSticker();
						isChange = updateOrAddItem(stickers, phone, resourceId,
								num);
						if (isChange)
							dmResource.setSticker(stickers);
					}
					if (TYPE_EMOJI == type) {
						ArrayList<DmResourceItem> emojis = dmResource
								.getEmoji();
						isChange = updateOrAddItem(emojis, phone, resourceId,
								num);
						if (isChange)
							dmResource.setEmoji(emojis);
					}
					isExist = true;
				}
			}
			// an existing item was changed
			if (isChange) {
				data.setResources(res);
				break;
			}
			// all cases above not match, should add this record
			if (!isExist) {
				DMResource dmRes = new DMResource(phone);
				DmResourceItem item = new DmResourceItem(resourceId, num);
				if (TYPE_EMOJI == type)
					dmRes.getEmoji().add(item);
				else if (type == TYPE_STICKER)
					dmRes.getSticker().add(item);
				res.add(dmRes);
				data.setResources(res);
			}
			break;
		case TYPE_SMS:
			// Invitations are keyed by resourceId, compared with each entry's number; phone is not
			// used here. Example: two calls for number n1 with num 1 leave one entry with
			// invitecount 2.
			ArrayList<Invation> invitations = data.getInvitation();
			for (Invation invitation : invitations) {
				String invPhone = invitation.getNumber();
				if (invPhone.equals(resourceId)) {
					invitation.setInvitecount(invitation.getInvitecount() + num);
					isChange = true;
					isExist = true;
				}
			}
			// not exist add this record
			if (!isExist) {
				invitations.add(new Invation(resourceId, num));
				isChange = true;
			}
			// change
			if (isChange)
				data.setInvitation(invitations);
			break;
		default:
			break;
		}
	}

	/**
	 * update or add item
	 * 
	 * @param dmItems
	 * @param phone
	 * @param resourceId
	 * @param num
	 * @return
	 */
	private boolean updateOrAddItem(ArrayList<DmResourceItem> dmItems,
			String phone, String resourceId, int num) {
		// record if some changes happened
		boolean isChange = false;
		// Adds num to each item whose id equals resourceId. If none match, a new item with count
		// num is appended and false is returned, so true means an update, not an addition.
		for (DmResourceItem item : dmItems) {
			String resId = item.getId();
			if (resId.equals(resourceId)) {
				int newNum = item.getCount() + num;
				item.setCount(newNum);
				isChange = true;
			}
		}

		// not exist add this record
		if (!isChange)
			dmItems.add(new DmResourceItem(resourceId, num));
		return isChange;
	}

	/**
	 * For registration or dalmemex transfer
	 * 
	 * @param type
	 * @param id
	 * @param act
	 * @param time
	 */
	public void addEvent(int type, String id, String act, Date time) {
		// Each call appends a new event without merging; events stay in memory until
		// commitChanges.
		switch (type) {
		case TYPE_REGISTER:
			DmRegister dmRegister = new DmRegister();
			dmRegister.setAction(act);
			dmRegister.setPhonenumber(id);
			dmRegister.setTime(time);
			data.getRegister().add(dmRegister);
			break;
		case TYPE_TRANSFER:
			DmTransfer dmTransfer = new DmTransfer();
			dmTransfer.setAction(act);
			dmTransfer.setChaatznumber(id);
			dmTransfer.setTime(time);
			data.getTransfer().add(dmTransfer);
			break;
		default:
			break;
		}
	}

	/**
	 * save modified data
	 */
	public void commitChanges() {
		if (preferences == null)
			initPreferences();
		Editor editor = preferences.edit();
		// Serializes the whole current DMData, replacing whatever was stored under dataKey.
		editor.putString(dataKey, getDataString());
		// commit writes to storage synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * clear data
	 */
	public void clear() {
		// Removes every key in the dataMining file, not only dataKey.
		preferences.edit().clear().commit();
		data = null;
		// With storage now empty, loadData takes the fresh branch, so metadata is rebuilt but all
		// counts and events are gone.
		data = loadData();
	}

	/**
	 * dataStr
	 * 
	 * @return
	 */
	public String getDataString() {
		// Writing uses Gson's default field naming, so JSON keys are the field names as declared,
		// and Dates go through ISO8601Adapter.
		GsonBuilder gsonBuilder = new GsonBuilder()
				.registerTypeAdapter(Date.class, new ISO8601Adapter());
		gsonBuilder.setDateFormat(ISO8601Adapter.ISO8601_FORMAT);
		Gson gson = gsonBuilder.create();
		return gson.toJson(data);
	}
}
