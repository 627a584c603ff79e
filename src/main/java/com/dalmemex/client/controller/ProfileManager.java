/*
 * Caches user profiles read from the profiles content provider in a table keyed by chat id and
 * dalmemex id, and fills that cache on demand through getProfile, loadProfile and fromCursor.
 * Server data reaches the provider through SaveProfileRunnable, which is fed by batched user
 * look-ups (doUserQuery, processUserQueue, UsersProfileReceiver), by paged may-know list fetches
 * (getMayKnowList, MayKnowListReceiver) and by may-know add or delete replies. Any provider change
 * under the profiles URI schedules a delayed cache clear, which then tells the registered
 * Callbacks. The same class also uploads normalized device phone numbers, builds SMS invitee
 * lists, searches stored profiles by name and draws avatar images. The table, the query flags and
 * the pending id lists are shared between caller threads, the executor, the scheduler and network
 * callbacks; most access to them goes through the instance lock.
 */
package com.dalmemex.client.controller;

import android.Manifest;
import android.content.Context;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.QueryProfileRequest;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ProfileItem.UserIdType;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.controller.account.CanopyInfo;
import com.dalmemex.client.model.utils.ResponseParser;
import com.dalmemex.client.widget.CharacterDrawable;
import com.dalmemex.edge.postdata.AddMayKnowListData;
import com.dalmemex.edge.postdata.ContactsData;
import com.dalmemex.edge.postdata.ContactsData.ContactObject;
import com.dalmemex.edge.postdata.batch.BatchRequestData;
import com.dalmemex.edge.postdata.batch.BatchRequestData.Method;
import com.dalmemex.edge.request.BatchRequest;
import com.dalmemex.edge.request.EdgeRequest.Receiver;
import com.dalmemex.edge.request.GetUsersProfileRequest;
import com.dalmemex.edge.request.GetUsersProfileRequest.LookUpMethod;
import com.dalmemex.edge.request.contact.AddMayKnowListRequest;
import com.dalmemex.edge.request.contact.AddMayKnowListRequest.Source;
import com.dalmemex.edge.request.contact.MayKnowListRequest;
import com.dalmemex.edge.request.contact.UploadContactRequest;
import com.dalmemex.edge.response.ChatResponse;
import com.dalmemex.edge.response.MayKnowListResponse;
import com.dalmemex.edge.response.MyProfileCanopyResponse;
import com.dalmemex.edge.response.UserProfileResponse;
import com.dalmemex.provider.ProfilesContract.Profiles;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Helper;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.util.XMPPHelper;
import com.dalmemex.util.statics.StaticTracker;
import com.google.common.collect.TreeBasedTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class ProfileManager {

    private final String TAG = "ProfileManager";

    protected Context mContext;

    /**
     * Columns read from the profiles provider. fromCursor reads each one by name with
     * getColumnIndexOrThrow, so a column missing here makes fromCursor stop at that field and
     * return a half-filled profile.
     */
    private final String[] PROFILE_PROJECTION = {
            "_id",
            "name",
            "status_text",
            "have_contact",
            "pic_tn_url",
            "pic_url",
            "jid",
            "domain",
            "canopy",
            "is_dalmemex_team_user",
            "is_channel_user",
            "dalmemex_id",
            "about"
    };

    /**
     * Rows are chat ids (jid) and columns are dalmemex ids; neither may be null.
     */
    private TreeBasedTable<String, String, ProfileItem> profileTable = TreeBasedTable.create();
    /**
     * Number and display-name columns read by getSmsInvitees, getContactListCount and
     * getDeviceContacts.
     */
    private static final String[] PHONE_PROJECTION = {
            Phone.NUMBER,
            Phone.DISPLAY_NAME
    };

    /**
     * The delayed cache clear that is waiting to run. Each new schedule cancels it, so a burst of
     * provider changes ends in a single clear once the last delay has passed.
     */
    private ScheduledFuture refreshFuture;
    /**
     * Registered in the constructor for Profiles.CONTENT_URI and its descendants. Any change it
     * sees schedules a cache clear.
     */
    private ContentObserver profilesObserver = new ProfilesObserver();

    private static int POOL_SIZE = 4;

    /**
     * Runs contact uploads, user-query kicks and every SaveProfileRunnable, so provider writes
     * stay off the calling thread.
     */
    private ThreadPoolExecutor executor;
    /**
     * Single thread that runs the delayed cache clears one after another.
     */
    private ScheduledThreadPoolExecutor scheduler;

    private RecommendationManger recommendationManager;

    /**
     * Set by getMayKnowList each time a page is requested. MayKnowListReceiver clears it after the
     * last page, an empty page or a failed page. A null result leaves it set. clearCache reads it.
     */
    private boolean mayKnowListRefreshing = false;

    // List of user IDs to be resolved
    private List<String> pendingUserIds = new ArrayList<>();
    // List of user IDs currently being resolved
    private List<String> queryingUserIds = new ArrayList<>();

    /**
     * True while processUserQueue has a batch out. The runnable started by doUserQuery checks it
     * so it does not start a second chain.
     */
    private boolean userQueryInProgress = false;
    /**
     * Look-up method of the batch in flight. UsersProfileReceiver reuses it to request the next
     * batch.
     */
    private LookUpMethod lookUpMethod;

    /**
     * Single user to add to the may-know list alongside a contact import. uploadContacts and
     * importFacebookContacts read it when their runnable runs, not when they are called.
     */
    private String pendingUserId;

    public ProfileManager(Context context) {
        // The queue is an unbounded LinkedBlockingQueue, so extra tasks wait in the queue once the
        // two core threads are busy, and the pool does not grow toward POOL_SIZE. The 5 ms
        // keep-alive applies only to threads above the core size.
        this.executor = new ThreadPoolExecutor(2, POOL_SIZE,
                5L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
        scheduler = new ScheduledThreadPoolExecutor(1);
        // Holds the application context, so the manager, which lives on in the scheduler and the
        // observer, keeps no Activity alive.
        mContext = context.getApplicationContext();
        mContext.getContentResolver().registerContentObserver(Profiles.CONTENT_URI,
                true, profilesObserver);

        recommendationManager = new RecommendationManger();
    }

    @Override
    public void finalize() {
        // Unregisters the observer only when the garbage collector finalizes this instance. There
        // is no explicit release method.
        mContext.getContentResolver().unregisterContentObserver(profilesObserver);
    }

    /** A profile by the older code's uuid. */
    public synchronized ProfileItem getProfile(String uuid) {
        // Treats the uuid as a jid. When the item comes from the cache, uuid is written onto that
        // shared cached instance, so every other holder of the same profile sees it too.
        ProfileItem item = getProfile(uuid, UserIdType.jid);
        item.uuid = uuid;
        return item;
    }

    /** The older look-up of phone numbers and numbers ("*" + number) through the plugin: the profiles found are saved as contacts, then the callbacks told when notify is set. */
    public void doDalmemexUserQuery(List<String> uuids, final boolean notify) {
        // Request code 0. The id list is copied, so the caller may change its own list afterwards.
        QueryProfileRequest.start(new AsyncRequest.Receiver() {
            @Override
            public void onReceiveResult(int requestCode, int resultCode, Bundle data) {
                ArrayList<QueryProfileRequest.Item> items = data.getParcelableArrayList("items");
                // A null "items" list means nothing is saved, but callbacks are still notified
                // when notify is set.
                for (int i = 0; items != null && i < items.size(); i++) {
                    QueryProfileRequest.saveToDBForPhoneContact(mContext, items.get(i));
                }
                if (notify) {
                    notifyCallbacks();
                }
            }
        }, 0, new ArrayList<String>(uuids));
    }

    /** A profile from a row of the profiles table, of the given kind. */
    public static ProfileItem createProfileFromRow(Cursor cursor, int kind) {
        // Static and bypasses the cache. The cursor must also carry a "uuid" column, which
        // PROFILE_PROJECTION lacks; without it getColumnIndexOrThrow throws here, and nothing in
        // this method catches that.
        ProfileItem item = fromCursor(cursor);
        item.kind = kind;
        item.uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
        return item;
    }

    /** One of the user's own accounts (the accounts table), by its uuid. */
    public ProfileItem getAccount(Context context, String uuid) {
        // Built only from AccountsUtils look-ups on the accounts table. It never touches the
        // profile cache or the profiles provider.
        ProfileItem item = new ProfileItem(ProfileItem.KIND_PROFILE);
        item.uuid = uuid;
        item.type = AccountsUtils.getType(context, uuid);
        item.setProfileName(AccountsUtils.getProfileName(context, uuid));
        return item;
    }

    public synchronized ProfileItem getProfile(String userId, UserIdType userIdType) {
        return getProfile(userId, userIdType, false);
    }

    /**
     * The userId type means the input is a dalmemex id, searched as a table column; every other
     * type is searched as a row, that is a chat id. Any match wins. On a miss, loadProfile runs
     * and the result is cached only when both keys are non-empty, because the table accepts no
     * null key. Example: getProfile("42", userId) misses column "42", loads the row with
     * dalmemex_id "42", and a row with jid "a@h" is stored under ("a@h","42"). When no row exists,
     * loadProfile returns an empty item, not null; it is not cached, so every call for that id
     * queries the provider again.
     */
    public synchronized ProfileItem getProfile(String userId, UserIdType userIdType, boolean byPassCache) {
        Log.d(TAG, "getProfile(", userId, ")");
        if (TextUtils.isEmpty(userId)) {
            Log.d(TAG, "return null");
            return null;
        }

        ProfileItem profileItem = null;
        if (profileTable != null) {
            String id = userId;
            String dalmemexId = null;
            if (userIdType == UserIdType.userId) {
                dalmemexId = id;
                userId = null;
            }
            // byPassCache skips only the read. A freshly loaded item still replaces the cached
            // cell for the same key pair.
            if (!byPassCache) {
                Map<String, ProfileItem> matches = userId != null
                        ? profileTable.row(userId) : profileTable.column(dalmemexId);
                if (!matches.isEmpty()) {
                    profileItem = matches.values().iterator().next();
                }
            }

            if (profileItem == null) {
                profileItem = loadProfile(id, userIdType);
                if (!TextUtils.isEmpty(profileItem.chatId)
                        && !TextUtils.isEmpty(profileItem.getDalmemexId())) {
                    profileTable.put(profileItem.chatId, profileItem.getDalmemexId(), profileItem);
                }
            }
        }
        return profileItem;
    }

    /**
     * Checks only the chat-id row. A profile cached under this jid with any dalmemex id counts.
     */
    private synchronized boolean isInCache(@NonNull String chatId) {
        return !TextUtils.isEmpty(chatId) && profileTable != null && profileTable.containsRow(chatId);
    }

    /**
     * Never returns null: with no matching row or on an exception it returns an empty kind-0
     * ProfileItem. Only the first matching row is used.
     */
    private ProfileItem loadProfile(@NonNull String userId, UserIdType userIdType) {

        Log.d(TAG, "createProfile(", userId, ")");

        ProfileItem profile = new ProfileItem(0);
        Cursor cursor;
        String key = null;

        // A jid lookup matches the jid column; every other ID type matches dalmemex_id.
        key = (userIdType == UserIdType.jid) ? "jid=?" : "dalmemex_id=?";

        try {
            cursor = mContext.getContentResolver().query(Profiles.CONTENT_URI,
                    PROFILE_PROJECTION, key, new String[]{userId}, null);
            if (cursor != null) {
                Log.d(TAG, "cursor result: ", cursor.getCount(), " rows");
                if (cursor.moveToFirst()) {
                    profile = ProfileManager.fromCursor(cursor);
                }
                cursor.close();
            }
            // For a jid look-up with no stored row, the empty item still carries the requested
            // jid, so callers can address it. It has no dalmemex id, so getProfile does not cache
            // it.
            if (userIdType == UserIdType.jid && TextUtils.isEmpty(profile.chatId)) {
                profile.chatId = userId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, profile.toString());
        return profile;
    }

    public RecommendationManger getRecommendationManger() {
        return recommendationManager;
    }

    /**
     * Loads the thumbnail URL as a bitmap cropped to a circle. thumbnailRes is shown until it
     * loads, and fromCursor sets that to the group or person icon.
     */
    private static void loadThumbnail(@NonNull Context context, ImageView iv, ProfileItem contact) {
        Glide.with(context)
                .load(contact.getThumbnailUrl())
                .asBitmap()
                .fitCenter()
                .placeholder(contact.thumbnailRes)
                .transform(new CropCircleTransformation(context))
                .into(iv);
    }

    public static void setProfileThumbnail(@NonNull Context context, ImageView iv,
            ProfileItem profile) {
        loadThumbnail(context, iv, profile);
    }

    public void setThumbnailAndDownload(ImageView iv, ProfileItem contact) {
        // Same as setProfileThumbnail, but it uses the ImageView's own context for Glide.
        loadThumbnail(iv.getContext(), iv, contact);
    }

    /**
     * The background colour comes from the last character of userId read as a digit: 1–2 red, 3–4
     * yellow, 5–6 green, 7–8 blue. Anything else is purple, which covers 0, 9 and non-digits,
     * since a failed parse leaves lastCharInt at 0. Example: "user17" gives 7, so blue; "abc"
     * gives purple. An empty or null userId keeps gray. name must be non-empty, or charAt(0)
     * throws.
     */
    public static Drawable drawTextToDrawable(Context context, String name, String userId, boolean needApplyBg) {

        int bgColor;
        int lastCharInt = 0;
        bgColor = ContextCompat.getColor(context, R.color.gray_2);

        if (!TextUtils.isEmpty(userId)) {
            try {
                lastCharInt = Integer.parseInt(userId.substring(userId.length() - 1));
            } catch (NumberFormatException ignored) {

            }
            if (lastCharInt > 0 && lastCharInt <= 2) {
                bgColor = ContextCompat.getColor(context, R.color.profile_bg_red);
            } else if (lastCharInt >= 3 && lastCharInt <= 4) {
                bgColor = ContextCompat.getColor(context, R.color.profile_bg_yellow);
            } else if (lastCharInt >= 5 && lastCharInt <= 6) {
                bgColor = ContextCompat.getColor(context, R.color.profile_bg_green);
            } else if (lastCharInt >= 7 && lastCharInt <= 8) {
                bgColor = ContextCompat.getColor(context, R.color.profile_bg_blue);
            } else {
                bgColor = ContextCompat.getColor(context, R.color.profile_bg_purple);
            }

        }

        return new CharacterDrawable(name.charAt(0), bgColor);
    }

    /**
     * Reads the cursor's current row only, so the caller positions it first. An exception in any
     * column stops filling at that point and returns the partial profile.
     */
    private static ProfileItem fromCursor(Cursor cursor) {
        ProfileItem profile = new ProfileItem(0);
        try {
            profile.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            profile.setProfileName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            profile.setProfileStatus(cursor.getString(
                    cursor.getColumnIndexOrThrow("status_text")));
            // have_contact equal to 1 marks the profile as a may-know list user. Any other value,
            // including NULL read as 0, clears the flag.
            profile.setIsMayKnowListUser(cursor.getInt(cursor.getColumnIndexOrThrow("have_contact")) == 1);

            profile.setProfileIconUrl(cursor.getString(
                    cursor.getColumnIndexOrThrow("pic_url")));
            profile.setThumbnailUrl(cursor.getString(
                    cursor.getColumnIndexOrThrow("pic_tn_url")));
            profile.setCanopyURLs(cursor.getString(cursor.getColumnIndexOrThrow("canopy")));
            profile.chatId = cursor.getString(cursor.getColumnIndexOrThrow("jid"));
            profile.host = cursor.getString(cursor.getColumnIndexOrThrow("domain"));
            profile.setDalmemexId(cursor.getString(cursor.getColumnIndexOrThrow("dalmemex_id")));
            profile.setAbout(cursor.getString(cursor.getColumnIndexOrThrow("about")));
            profile.setDalmemexTeamUser(cursor.getInt(cursor.getColumnIndexOrThrow("is_dalmemex_team_user")) == 1);
            profile.setIsBroadcastUser(cursor.getInt(cursor.getColumnIndexOrThrow("is_channel_user")) == 1);
            // The placeholder icon depends on whether XMPPHelper classes the row's domain as a
            // group domain.
            if (XMPPHelper.isGroupDomain(profile.host)) {
                profile.thumbnailRes = R.drawable.ic_action_group_circle;
            } else {
                profile.thumbnailRes = R.drawable.ic_action_person_circle;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return profile;
    }

    /**
     * Returns at once. The work runs on a new thread that then takes this manager's lock, so it
     * waits for any getProfile in progress. It iterates over a copy, because changing the table's
     * values view while iterating it would throw ConcurrentModificationException. Calling
     * removeAll on that live view removes the matching cells from the table itself.
     */
    public synchronized void flushTemporary() {
        new Thread() {
            @Override
            public void run() {
                synchronized (ProfileManager.this) {
                if (profileTable != null) {
                    Collection collection = profileTable.values();
                    ArrayList collection_copy = new ArrayList(collection);

                    if (collection != null) {
                        List removeList = new ArrayList<>();
                        Log.i(TAG, "collection.size() = ", collection.size());
                        for (ProfileItem profileItem : (ArrayList<ProfileItem>) collection_copy) {
                            // Only items that are both flagged temporary and have id -1 are
                            // removed. Every other cached item stays.
                            if (profileItem.getTemporary() && profileItem.id == -1) {
                                removeList.add(profileItem);
                            }
                        }
                        try {
                            collection.removeAll(removeList);
                        } catch (NoSuchElementException e) {
                            e.printStackTrace();
                        }
                        Log.i(TAG, "after flush collection.size() = ", collection.size());
                        removeList.clear();
                    }
                    System.gc();
                }
                }
            }
        }.start();
    }

    /**
     * Returns true only when the may-know cursor exists and is empty. A null cursor yields false.
     */
    public boolean needAutoImportContact(Context context) {

        boolean need = false;

        Cursor mayknowList = ProfilesUtils.getMayKnowContactCursor(context, new String[]{"_id"});
        if (mayknowList != null) {
            if (mayknowList.getCount() > 0) {
                need = false;
            } else {
                need = true;
            }
            mayknowList.close();
        }
        return need;
    }

    /**
     * An empty key returns an empty list without querying. A null key is not handled. Rows the
     * provider returns are filtered again by addIfMatches.
     */
    public List<ProfileItem> getSearchGroupChatResult(Context context, CharSequence key) {

        List<ProfileItem> result = new ArrayList<>();

        if (!key.toString().equals("")) {

            Cursor cursor = ProfilesUtils.searchGroupChatCursor(context, PROFILE_PROJECTION, key.toString());
            if (cursor != null) {

                // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never
                // runs.
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    ProfileItem profile = ProfileManager.fromCursor(cursor);
                    addIfMatches(key, result, profile);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Same flow as the group-chat search, but over the may-know contact rows.
     */
    public List<ProfileItem> getSearchEveryoneResult(Context context, CharSequence key) {

        List<ProfileItem> result = new ArrayList<>();

        if (!key.toString().equals("")) {

            Cursor cursor = ProfilesUtils.searchMayKnowContactCursor(context, PROFILE_PROJECTION, key.toString());
            if (cursor != null) {

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    ProfileItem profile = ProfileManager.fromCursor(cursor);
                    addIfMatches(key, result, profile);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Case-insensitive substring match. When the key has spaces, every space-separated part must
     * appear somewhere in the name, in any order. Example: "an li" matches "Anna Lin", but "an x"
     * does not. Two spaces in a row produce an empty part, which every name contains.
     */
    private void addIfMatches(CharSequence key, List<ProfileItem> result, ProfileItem profile) {

        String name_key = key.toString();

        String compareToName = profile.getProfileName().toLowerCase();

        if (name_key.contains(" ")) {

            String[] splits = name_key.split(" ");
            List<Boolean> results = new ArrayList<>(splits.length);
            for (String split : splits) {
                results.add(compareToName.contains(split.toLowerCase()));
            }

            if (!results.contains(false)) {
                result.add(profile);
            }

        } else {
            if (compareToName.contains(name_key.toLowerCase())) {
                result.add(profile);
            }
        }
    }


    public List<ProfileItem> getMayKnowUser(Context context, List<String> ignoredChatIdList) {
        return getMayKnowUser(context, ignoredChatIdList, null);
    }

    /**
     * A null ignoredChatIdList keeps every row. Otherwise rows whose chatId is in the list are
     * left out. nameFilter is passed straight to ProfilesUtils, and null means no filter there.
     */
    public List<ProfileItem> getMayKnowUser(Context context, List<String> ignoredChatIdList,
            String nameFilter) {
        List<ProfileItem> result = new ArrayList<>();
        Cursor mayknowList = ProfilesUtils.getMayKnowContactCursor(context, PROFILE_PROJECTION,
                nameFilter);

        if (mayknowList != null) {

            mayknowList.moveToFirst();

            while (!mayknowList.isAfterLast()) {

                ProfileItem profile = ProfileManager.fromCursor(mayknowList);
                if (ignoredChatIdList == null) {
                    result.add(profile);
                } else {
                    if (!ignoredChatIdList.contains(profile.chatId)) {
                        result.add(profile);
                    }
                }
                mayknowList.moveToNext();
            }
            mayknowList.close();
        }
        return result;
    }

    /**
     * Returns null when READ_CONTACTS is not granted, and every caller treats that as "no
     * contacts". The selection drops numbers starting with '*' or '#', rows from a fixed list of
     * account types and rows whose data2 is 0.
     */
    private Cursor queryPhoneContacts(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return context.getContentResolver().query(Phone.CONTENT_URI,
                PHONE_PROJECTION,
                "data1 NOT LIKE '*%'  and data1 NOT LIKE '#%'  and account_type NOT IN ( 'com.whatsapp' , 'com.skype.raider' , 'com.viber.voip' , 'org.telegram.messenger' ) and data2!=0",
                null, null);
    }

    /**
     * Keeps every row, without deduplication. When normalizePhoneNumber rejects the number, the
     * Invitee's destination number is null. The source number is kept as read.
     */
    public List<Invitee> getSmsInvitees(Context context) {
        List<Invitee> inviteeList = new ArrayList();

        Cursor cursor = queryPhoneContacts(context);
        if (cursor != null) {
            final int phoneColumn = cursor.getColumnIndexOrThrow(Phone.NUMBER);
            final int displayNameColumn = cursor.getColumnIndexOrThrow(Phone.DISPLAY_NAME);

            String ccc = MyPhoneUtils.getDefaultCcc(mContext);

            while (cursor.moveToNext()) {
                String rawSrcNumber = cursor.getString(phoneColumn);
                String rawDestNumber = normalizePhoneNumber(rawSrcNumber, ccc);
                String displayName = cursor.getString(displayNameColumn);

                Invitee invitee = new Invitee(rawSrcNumber, rawDestNumber, displayName);
                inviteeList.add(invitee);
            }
            cursor.close();
        }
        return inviteeList;
    }

    /**
     * Counts raw rows before normalization or deduplication. The result is 0 without the
     * permission.
     */
    public int getContactListCount(Context context) {
        int count = 0;
        Cursor cursor = queryPhoneContacts(context);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Both paths run on the executor and report through handler using key as the message
     * what-code.
     */
    public void importContact(final Context context, final Handler handler, final int key) {
        boolean isFbUser = AccountManager.getInstance().isFacebookUser();
        if (isFbUser) {
            importFacebookContacts(context, handler, key);
        } else {
            uploadContacts(context, handler, key);
        }
    }

    /**
     * Normalizes each number, drops rejected or empty ones, and keeps only the first row for each
     * normalized number, together with that row's display name.
     */
    private List<ContactObject> getDeviceContacts(Context context) {
        List<ContactObject> phoneContacts = new ArrayList<>();
        List<String> phoneNumberList;
        String ccc = MyPhoneUtils.getDefaultCcc(mContext);

        Cursor cursor = queryPhoneContacts(context);
        if (cursor != null) {

            phoneNumberList = new ArrayList<>(cursor.getCount());
            Log.w(TAG, "count=", cursor.getCount());
            final int phoneColumn = cursor.getColumnIndexOrThrow(Phone.NUMBER);
            final int displayNameColumn = cursor.getColumnIndexOrThrow(Phone.DISPLAY_NAME);

            while (cursor.moveToNext()) {
                String rawNumberStr = cursor.getString(phoneColumn);
                String displayName = cursor.getString(displayNameColumn);
                Log.d(TAG, "phone_number from device:", rawNumberStr);

                rawNumberStr = normalizePhoneNumber(rawNumberStr, ccc);
                if (rawNumberStr != null) {
                    Log.d(TAG, "phone number after process :", rawNumberStr);
                    if (!TextUtils.isEmpty(rawNumberStr) && !phoneNumberList.contains(rawNumberStr)) {
                        phoneNumberList.add(rawNumberStr);
                        phoneContacts.add(new ContactObject(rawNumberStr, displayName));
                    }
                }
            }
            Log.w(TAG, "after process count=", phoneContacts.size());
            cursor.close();
        }

        return phoneContacts;
    }

    @Nullable
    private String normalizePhoneNumber(String number, String defaultCcc) {
        number = Helper.trimPhoneNumber(number);
        if(TextUtils.isEmpty(number)) {
            return null;
        }

        if (ChatServer.STAGE == ChatServer.STAGE_PRODUCTION) {
            while (number.startsWith("0")) {
                number = number.replaceFirst("0", "");
            }
        }
        if(number.length() < 5) {
            return null;
        }
        if (!number.startsWith("+")) {
            number = defaultCcc + number;
        } else {
            number = number.substring(1);
        }
        return number;
    }

    /**
     * With READ_CONTACTS granted, the contacts are uploaded alone, or in one batch with the
     * may-know add when pendingUserId is set. Without it, only that add is sent, or, when there is
     * no pending user, a message with "is_scs" true is posted, so the caller's handler always
     * hears back.
     */
    private void uploadContacts(final Context context, final Handler handler, final int key) {

        Runnable r = new Runnable() {

            @Override
            public void run() {

                // Appending "" leaves the permission string unchanged.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS + "")
                        == PackageManager.PERMISSION_GRANTED) {

                    List<ContactObject> contacts = getDeviceContacts(context);

                    if (TextUtils.isEmpty(pendingUserId)) {
                        UploadContactRequest contactRequest = new UploadContactRequest(handler, key, new ContactsData(contacts));
                        contactRequest.sendRequest();
                    } else {
                        List batchBody = new ArrayList();
                        batchBody.add(new BatchRequestData.Builder()
                                .setMethod(Method.POST)
                                .setRelativeUrl("/v1/contacts")
                                .setPostBody(new ContactsData(contacts))
                                .build());
                        batchBody.add(new BatchRequestData.Builder()
                                .setMethod(Method.POST)
                                .setRelativeUrl("/v1/may_know_users/" + pendingUserId)
                                .setPostBody(new AddMayKnowListData(Source.direct_message))
                                .build());
                        BatchRequest batch = new BatchRequest(handler, key, batchBody);
                        batch.sendRequest();
                    }
                } else {
                    if (!TextUtils.isEmpty(pendingUserId)) {
                        addToMayKnowList(handler, key, pendingUserId,
                                Source.direct_message);
                    } else {
                        Message message = handler.obtainMessage(key);
                        Bundle bundle = new Bundle();
                        boolean isSuccess = true;
                        bundle.putBoolean("is_scs", isSuccess);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                }
            }
        };
        executor.execute(r);
    }

    /**
     * The batch always starts with the token PUT, so it is never empty. The contacts POST is added
     * only with READ_CONTACTS granted, and the may-know add only when pendingUserId is set at run
     * time.
     */
    private void importFacebookContacts(final Context context, final Handler handler, final int key) {

        Runnable r = new Runnable() {

            @Override
            public void run() {

                List<ContactObject> contacts;
                List batchBody = new ArrayList();

                // Add Facebook token
                batchBody.add(new BatchRequestData.Builder()
                        .setMethod(Method.PUT)
                        .setRelativeUrl("/v1/may_know_users")
                        .withFacebookToken()
                        .build());

                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS + "")
                        == PackageManager.PERMISSION_GRANTED) {
                    contacts = getDeviceContacts(context);

                    // Upload contacts to backend
                    batchBody.add(new BatchRequestData.Builder()
                            .setMethod(Method.POST)
                            .setRelativeUrl("/v1/contacts")
                            .setPostBody(new ContactsData(contacts))
                            .build());
                }

                if (!TextUtils.isEmpty(pendingUserId)) {
                    batchBody.add(new BatchRequestData.Builder()
                            .setMethod(Method.POST)
                            .setRelativeUrl("/v1/may_know_users/" + pendingUserId)
                            .setPostBody(new AddMayKnowListData(Source.direct_message))
                            .build());
                }

                BatchRequest batch = new BatchRequest(handler, key, batchBody);
                batch.sendRequest();
            }
        };
        executor.execute(r);
    }

    /**
     * after is the paging cursor: null requests the first page, and MayKnowListReceiver passes the
     * next one back in. The flag is set only after the request has been sent.
     */
    public void getMayKnowList(String after) {
        MayKnowListRequest mayKnowListRequest = new MayKnowListRequest(
                new MayKnowListReceiver(), after);
        mayKnowListRequest.sendRequest();
        mayKnowListRefreshing = true;
    }

    public String getPendingUserID() {
        return pendingUserId;
    }

    public void setPendingUserID(String userID) {
        pendingUserId = userID;
    }

    public void clearPendingUserID() {
        pendingUserId = null;
    }
    public boolean isRefreshingMayKnowList() {
        return mayKnowListRefreshing;
    }

    /**
     * The result goes to handler under requestType, and no profile refresh follows.
     */
    public void addToMayKnowList(Handler handler, int requestType, String userId,
            Source source) {
        AddMayKnowListRequest addMayKnowRequest = new AddMayKnowListRequest(
                handler, requestType, userId, source);
        addMayKnowRequest.sendRequest();
    }

    /**
     * Same request class as the add, with a trailing true argument. The result goes to handler.
     */
    public void deleteToMayKnowList(Handler handler, int requestType, String userId,
            Source source) {
        AddMayKnowListRequest addMayKnowRequest = new AddMayKnowListRequest(
                handler, requestType, userId, source, true);
        addMayKnowRequest.sendRequest();
    }

    /**
     * Here the result goes to AddToMayKnowListReceiver, which fetches and saves the affected
     * profile. id is carried only into tracking events.
     */
    public void addToMayKnowList(String userId, Source source, String id) {
        AddMayKnowListRequest addMayKnowRequest = new AddMayKnowListRequest(
                new AddToMayKnowListReceiver(id), userId, source);

        addMayKnowRequest.sendRequest();
    }

    public void deleteToMayKnowList(String userId, Source source, String id) {
        AddMayKnowListRequest addMayKnowRequest = new AddMayKnowListRequest(
                new AddToMayKnowListReceiver(id), userId, source, true);

        addMayKnowRequest.sendRequest();
    }

    /**
     * On success it tracks the hot-link event for the id in the response, refetches the whole
     * may-know list from its first page and clears pendingUserId. On failure it schedules a cache
     * clear. A null result is ignored.
     */
    public void addToMayKnowListForBranchIo(String userId, Source source) {
        AddMayKnowListRequest addMayKnowRequest = new AddMayKnowListRequest(
                new Receiver() {
                    @Override
                    public void onReceiveResult(Bundle resultData) {
                        if (resultData != null) {
                            boolean isSuccess = resultData.getBoolean("is_scs");
                            if (isSuccess) {
                                String userId = resultData.getString("id");
                                StaticTracker.trackHotLinkEvent(MainApplication.getInstance(), userId, false);
                                getMayKnowList(null);
                                pendingUserId = null;
                            } else {
                                scheduleRefresh();
                            }
                        }
                    }
                }, userId, source);

        addMayKnowRequest.sendRequest();
    }

    /**
     * True while ids are still queued or in the batch in flight. It reads both lists without the
     * lock.
     */
    public boolean isRunningQuery() {
        return pendingUserIds.size() + queryingUserIds.size() > 0;
    }

    private synchronized void scheduleRefresh() {
        // 500 ms is the delay used for provider changes and failed may-know updates.
        scheduleRefreshAfter(500);
    }

    private synchronized void scheduleRefreshAfter(int delay) {
        Log.d(TAG, "scheduledRefresh() " + delay);
        // Interrupts and drops the clear already waiting, so only the newest delay counts.
        if (refreshFuture != null) refreshFuture.cancel(true);
        refreshFuture = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // Clears the cache of the ProfileManager held by MainApplication, not necessarily
                // this instance.
                MainApplication.getInstance().getProfileManager().clearCache();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Clears the cache and notifies unless a user query and a may-know refresh are both running.
     * Example: a query in flight while no list refresh is running still clears. When the clear is
     * skipped, callbacks are not told.
     */
    private synchronized void clearCache() {
        Log.d(TAG, "clear()");
        if (!userQueryInProgress || !mayKnowListRefreshing) {
            profileTable.clear();
            notifyCallbacks();
        }
    }

    /**
     * An empty or null id is logged and ignored.
     */
    public synchronized void doUserQuery(String userId, LookUpMethod lookUpMethod) {

        if (!TextUtils.isEmpty(userId)) {

            List<String> userList = new ArrayList<>();
            userList.add(userId);

            doUserQuery(userList, lookUpMethod);
        } else {
            Log.d(TAG, "request id is null skip function doUserQuery()");
        }

    }

    /**
     * Removes nulls from the caller's own list, so an unmodifiable list throws here. The whole
     * pending queue is then replaced, so ids queued earlier but not yet sent are dropped, while a
     * batch in flight carries on. If a chain is already running, it picks up the new queue in its
     * next round, still using the look-up method it started with.
     */
    public synchronized void doUserQuery(@NonNull List<String> ids, LookUpMethod
            lookUpMethod) {
        ids.removeAll(Collections.singleton(null));
        if (ids.isEmpty()) {
            return;
        }
        Log.d(TAG, "doDalmemexUserQuery()");
        synchronized (pendingUserIds) {
            pendingUserIds.clear();
        }
        pendingUserIds = new ArrayList<>(ids);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!userQueryInProgress) {
                    processUserQueue(lookUpMethod);
                }
            }
        });
    }

    /**
     * Takes at most the method's batch size from the head of the queue into queryingUserIds and
     * sends one request. UsersProfileReceiver calls this again for the next batch until the queue
     * is empty; then the flag is cleared and callbacks are told. Example: with a batch size of 50
     * and 120 ids, three requests go out, for 50, 50 and 20 ids.
     */
    private synchronized void processUserQueue(LookUpMethod lookUpMethod) {
        synchronized (pendingUserIds) {
            // Clear the list of IDs currently being resolved
            queryingUserIds.clear();
            int batchSize = GetUsersProfileRequest.getMaxOfQueryByMethod(lookUpMethod);
            if (pendingUserIds.size() > 0) {
                userQueryInProgress = true;
                // Take another batch of data to resolve
                List<String> toResolveList = new ArrayList<>(pendingUserIds);
                for (int i = 0, l = toResolveList.size(); i < l && i != batchSize; ++i) {
                    queryingUserIds.add(toResolveList.get(i));
                }
                // removeAll drops every copy of the ids taken, so duplicates further down the
                // queue are not sent again.
                pendingUserIds.removeAll(queryingUserIds);
                this.lookUpMethod = lookUpMethod;
                GetUsersProfileRequest getUsersProfileRequest = new GetUsersProfileRequest(
                        new UsersProfileReceiver(), queryingUserIds, lookUpMethod);
                getUsersProfileRequest.sendRequest();
            } else {
                userQueryInProgress = false;
                notifyCallbacks();
            }
        }
    }

    /**
     * Copy-on-write, so notifyCallbacks can iterate while other threads register or unregister.
     */
    private List<Callback> callbacks = new CopyOnWriteArrayList<>();

    public void registerCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            // Inserted at the front, so the most recently registered callback is notified first. A
            // callback already in the list is not added again.
            callbacks.add(0, callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        if (callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
    }
    /**
     * Runs callbacks on whatever thread calls it, which may be a network callback, the scheduler
     * or an executor thread. A callback that touches views must switch to the main thread itself.
     */
    private void notifyCallbacks() {
        for (Callback callback : callbacks) {
            if (callback != null) {
                callback.onContactListRefreshed();
            }
        }
    }

    public interface Callback {
        void onContactListRefreshed();
    }


    /**
     * Built with no Handler, so onChange is not posted to a Looper but runs on the thread that
     * delivers the change.
     */
    class ProfilesObserver extends ContentObserver {

        private ProfilesObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwards to the two-argument form, so either entry point schedules exactly one
            // clear.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "ProfilesObserver.onChange: ", selfChange, " uri:", String.valueOf(uri));
            scheduleRefresh();
        }
    }

    /**
     * Writes the response through ProfilesUtils. If the jid already has a cached row, the cached
     * instance is also patched in place, so holders see the new values before the next cache
     * clear. The response must have a non-null chat; every caller in this class checks that first.
     */
    class SaveProfileRunnable implements Runnable {

        private UserProfileResponse userProfile;

        private SaveProfileRunnable(UserProfileResponse userProfile) {
            this.userProfile = userProfile;
        }

        @Override
        public void run() {
            ProfilesUtils.saveContactToDB(mContext, userProfile);
            if (isInCache(userProfile.getChat().getId())) {
                ProfileItem profile = getProfile(userProfile.getChat().getId(), UserIdType.jid);
                Log.i(TAG, "updating JID...");
                profile.chatId = userProfile.getChat().getId();
                profile.host = userProfile.getChat().getHost();
                profile.setThumbnailUrl(userProfile.getThumbnailUrl());
                profile.setProfileName(userProfile.getDisplayName());
                profile.setProfileStatus(userProfile.getStatusMessage());
                // Canopy URLs are replaced only when the response has a non-empty list. Otherwise
                // the previous value stays.
                if (userProfile.getCanopys() != null && !userProfile.getCanopys().isEmpty()) {
                    List<MyProfileCanopyResponse> canopies = userProfile.getCanopys();
                    if (canopies != null) {
                        List<CanopyInfo> canopyInfos = new ArrayList<>();
                        for (MyProfileCanopyResponse canopy : canopies) {
                            String url = canopy.getUrl();
                            canopyInfos.add(new CanopyInfo(canopy.getKey(), url));
                        }
                        profile.setCanopyURLs(GsonHelper.toJson(canopyInfos));
                    }
                }
                Log.i(TAG, "contact => " + profile);
            }
            // Drops the response reference once saved, so a queued or retained runnable holds no
            // response data.
            userProfile = null;
        }
    }


    /**
     * userId here is the id given by the caller, and it is used only as the last argument of the
     * tracking events. On success with an "id" in the reply, it fetches that user's profile by
     * userId look-up, tracks and refreshes recommendations, and saves it. On failure it schedules
     * a cache clear. A null result is ignored.
     */
    class AddToMayKnowListReceiver implements Receiver {

        private String userId;

        private AddToMayKnowListReceiver(String userId) {
            this.userId = userId;
        }

        @Override
        public void onReceiveResult(Bundle resultData) {
            if (resultData != null) {
                boolean isSuccess = resultData
                        .getBoolean("is_scs");
                if (isSuccess) {
                    Source source = (Source) resultData
                            .getSerializable("source");
                    String id = resultData.getString("id", null);

                    if (!TextUtils.isEmpty(id)) {
                        GetUsersProfileRequest getUserProfileRequest = new GetUsersProfileRequest(new Receiver() {
                            @Override
                            public void onReceiveResult(Bundle resultData) {
                                // The inner result is assumed to be non-null.
                                if (resultData.getBoolean("is_scs")) {
                                    String bodyResponse = resultData.getString("body");
                                    Map<String, UserProfileResponse> responseMap = null;
                                    if (!TextUtils.isEmpty(bodyResponse)) {
                                        responseMap = ResponseParser.parseUsersProfileResponse(bodyResponse);
                                    }
                                    if (responseMap != null) {
                                        for (String key : responseMap.keySet()) {
                                            UserProfileResponse userProfile = responseMap.get(key);
                                            // Entries with no chat are skipped without notifying.
                                            // An empty jid notifies the callbacks and skips the
                                            // entry.
                                            if (userProfile.getChat() == null) {
                                                continue;
                                            }
                                            String jid = userProfile.getChat().getId();
                                            if (TextUtils.isEmpty(jid)) {
                                                notifyCallbacks();
                                                continue;
                                            }
                                            // For the youtuber source or a special user, follow or
                                            // unfollow is tracked according to the returned
                                            // may-know state, and the featured channel list is
                                            // refreshed. Otherwise an add is tracked only when the
                                            // user is now a may-know user, and recommended friends
                                            // are refreshed only for the recommended source.
                                            if (Source.youtuber.equals(source) || userProfile.isSpecialUser()) {
                                                if (userProfile.isMayKnowUser()) {
                                                    StaticTracker.trackFollowEvent(mContext, userProfile.getId(), userProfile.getDisplayName(), userProfile.getChat().getId(), userId);
                                                } else {
                                                    StaticTracker.trackUnFollowEvent(mContext, userProfile.getId(), userProfile.getDisplayName(), userProfile.getChat().getId(), userId);
                                                }
                                                recommendationManager.getFeaturedChannelList(true);
                                            } else {
                                                if (userProfile.isMayKnowUser()) {
                                                    StaticTracker.trackAddFriendsEvent(mContext, userProfile.getId(), userProfile.getChat().getId(), userId);
                                                }
                                                if (Source.recommended.equals(source)) {
                                                    recommendationManager.getRecommendedFriends(true);
                                                }
                                            }
                                            executor.execute(new SaveProfileRunnable
                                                    (userProfile));
                                        }
                                    }
                                }
                            }
                        }, Arrays.asList(id), LookUpMethod.userId);
                        getUserProfileRequest.sendRequest();
                    }
                } else {
                    scheduleRefresh();
                }
            }
        }
    }

    /**
     * On success it saves each returned profile on the executor, then asks processUserQueue for
     * the next batch. On failure or a null result it resets the in-flight state without notifying
     * callbacks; pendingUserIds keeps its ids until the next doUserQuery replaces them.
     */
    class UsersProfileReceiver implements Receiver {

        private UsersProfileReceiver() {
        }

        @Override
        public void onReceiveResult(Bundle resultData) {
            if (resultData != null && resultData.getBoolean("is_scs")) {
                String bodyResponse = resultData.getString("body");

                Map<String, UserProfileResponse> responseMap = null;
                if (!TextUtils.isEmpty(bodyResponse)) {
                    responseMap = ResponseParser.parseUsersProfileResponse(bodyResponse);
                }
                if (responseMap != null) {
                    for (String key : responseMap.keySet()) {
                        UserProfileResponse userProfile = responseMap.get(key);
                            // Entries with no chat are skipped and nothing is saved. An empty chat
                            // id also notifies the callbacks.
                            if (userProfile.getChat() == null) {
                                continue;
                            }
                        String jid = userProfile.getChat().getId();
                        if (TextUtils.isEmpty(userProfile.getChat().getId())) {
                            notifyCallbacks();
                            continue;
                        }
                        executor.execute(new SaveProfileRunnable(userProfile));
                        queryingUserIds.remove(jid);
                    }
                }

                // Runs even when the body is empty or cannot be parsed, so the chain still moves
                // on to the next batch.
                processUserQueue(lookUpMethod);
            } else {
                synchronized (ProfileManager.this) {
                    queryingUserIds.clear();
                    userQueryInProgress = false;
                }
            }
        }
    }

    /**
     * Each page saves the entries that have a display name and a chat id. If the page holds a next
     * cursor, that page is requested and the flag stays set. After the last non-empty page, the
     * flag is cleared and a clear is scheduled after 1000 ms, which notifies the callbacks. An
     * empty page, an unparseable body or a failure clears the flag and notifies at once.
     */
    class MayKnowListReceiver implements Receiver {

        private MayKnowListReceiver() {
        }

        @Override
        public void onReceiveResult(Bundle resultData) {
            boolean isSuccess;
            if (resultData != null) {
                isSuccess = resultData.getBoolean("is_scs");
                if (isSuccess) {
                    String jsonString = resultData.getString("body");
                    MayKnowListResponse response = GsonHelper.fromJson(jsonString, MayKnowListResponse.class);
                    if (response != null) {
                        List<UserProfileResponse> list = response.getData();
                        if (list != null && !list.isEmpty()) {
                            for (UserProfileResponse userProfile : list) {
                                ChatResponse chatProfile = userProfile.getChat();
                                if (!TextUtils.isEmpty(userProfile.getDisplayName())
                                        && (chatProfile != null) && !TextUtils.isEmpty
                                        (chatProfile.getId())) {
                                    executor.execute(new SaveProfileRunnable(userProfile));
                                }
                            }
                            // A present but empty next cursor counts as the end of the list.
                            if (response.getNext() != null && !TextUtils.isEmpty(response
                                    .getNext().getAfter())) {
                                getMayKnowList(response.getNext().getAfter());
                                return;
                            }
                            mayKnowListRefreshing = false;
                            // Replaces any shorter clear that is waiting, so the callbacks fire
                            // once, 1000 ms after the last page was handled.
                            scheduleRefreshAfter(1000);
                            return;
                        }
                        mayKnowListRefreshing = false;
                        notifyCallbacks();
                        return;
                    }
                    mayKnowListRefreshing = false;
                    notifyCallbacks();
                    return;
                }
                mayKnowListRefreshing = false;
                notifyCallbacks();
            }
        }
    }

}
