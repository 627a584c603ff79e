/*
 * Keeps four recommendation lists, for people the user may know, users to explore, featured
 * channels and channel categories, as encrypted JSON in app preferences beside a save timestamp,
 * and mirrors each list in a static in-memory list. The getCached methods fill an empty memory
 * list from the stored JSON and hand back that shared list. When the stored copy is missing or
 * older than 20 minutes, they also start a network refresh. Refreshes and saves run as tasks on
 * the executor, and a successful response is written back through the save methods, which can also
 * empty a memory list so the next getCached call rebuilds it from the new data. Rebuilding,
 * clearing and pruning a memory list happen while holding that list's lock, since both the
 * executor thread and the caller's thread reach it.
 */
package com.dalmemex.client.controller;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.model.utils.ResponseParser;
import com.dalmemex.edge.postdata.batch.BatchRequestData;
import com.dalmemex.edge.request.BatchRequest;
import com.dalmemex.edge.request.EdgeRequest;
import com.dalmemex.edge.request.UserCategoriesDetailRequest;
import com.dalmemex.edge.request.UserCategoriesRequest;
import com.dalmemex.edge.request.batch.BatchResponse;
import com.dalmemex.edge.request.recommended.ExploreUserRequest;
import com.dalmemex.edge.request.recommended.FeaturedChannelRequest;
import com.dalmemex.edge.request.recommended.RecommendedChannelRequest;
import com.dalmemex.edge.request.recommended.RecommendedFriendsRequest;
import com.dalmemex.edge.response.CategoryResponseData;
import com.dalmemex.edge.response.ChannelsCategoryData;
import com.dalmemex.edge.response.RecommendedFriendsData;
import com.dalmemex.edge.response.RecommendedFriendsRespond;
import com.dalmemex.edge.response.UserCategoriesResponse;
import com.dalmemex.util.CollectionUtils;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Prefs;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Each instance owns its own executor, while the four memory lists are static and so shared by
 * every instance; preferences are reached through MainApplication's config on each call.
 */
public class RecommendationManger {
    private final String logTag = getClass().getSimpleName();
    /**
     * In-memory may-know list, rebuilt from the "may_know_users_list" preference when empty and
     * emptied by a save with shouldClearCache set; it also serves as its own lock.
     */
    private static List<RecommendedFriendsData> mayKnowUsersCache = new ArrayList();
    /**
     * In-memory explore list, rebuilt from "explore_users_list" when empty and used as its own
     * lock.
     */
    private static List<RecommendedFriendsData> exploreUsersCache = new ArrayList();
    /**
     * In-memory featured channels, also pruned by removeFeaturedChannel and topped up from stored
     * recommended channels in getCachedChannels.
     */
    private static List<RecommendedFriendsData> featuredChannelsCache = new ArrayList();
    /**
     * In-memory channel categories, loaded whole from "channel_categories" with no cap or
     * reordering.
     */
    private static List<ChannelsCategoryData> channelCategoriesCache = new ArrayList();
    /**
     * With an unbounded queue, a ThreadPoolExecutor starts threads beyond the core size only when
     * the queue is full, so in practice one worker runs the tasks one at a time in submission
     * order and work queued here never overlaps.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 4, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
    /**
     * 20 minutes is 1,200,000 ms; a stored list older than this triggers a network refresh on the
     * next getCached call.
     */
    private final long cacheExpiryMillis = TimeUnit.MILLISECONDS.convert(20, TimeUnit.MINUTES);
    /**
     * Cap on may-know entries taken into memory from the stored list.
     */
    private final int recommendedFriendsLimit = 10;
    /**
     * Cap on explore users taken into memory from the stored list.
     */
    private final int exploreUsersLimit = 20;
    /**
     * Featured slot count used while no "no_of_featured_channel" value is stored; the refresh
     * paths store a value clamped to 5..10.
     */
    private final int defaultFeaturedChannelCount = 5;


    /**
     * A timestamp of 0 is the default read back when nothing was ever saved, so it always counts
     * as expired. The absolute difference means a timestamp lying in the future, such as after the
     * device clock was set back, also expires once it is far enough away. A list saved 21 minutes
     * ago gives 1,260,000 ms, which is above 1,200,000, so it is expired.
     */
    private boolean isCacheExpired(long timestamp, long cacheExpiryMillis) {
        return timestamp == 0 || Math.abs(timestamp - System.currentTimeMillis()) > cacheExpiryMillis;
    }

    /**
     * Picks the entries worth showing for a storage key and returns a new list, leaving the input
     * unchanged; null entries are dropped in every branch. All branches need a linked account, a
     * non-empty display name and a false may-know flag. The two channel keys let special users
     * through, while the people lists exclude them.
     */
    private List<RecommendedFriendsData> filterUsers(String prefsKey, List<RecommendedFriendsData> userList) {
        List<RecommendedFriendsData> filteredList = new ArrayList();
        if ("may_know_users_list".equals(prefsKey)) {
            for (RecommendedFriendsData data : userList) {
                if (data != null && data.isLinkToAccount() && !data.isMayKnowUser() && !TextUtils.isEmpty(data.getDisplayName()) && !data.isMayKnowUser() && !data.isSpecialUser()) {
                    filteredList.add(data);
                }
            }
        } else if ("featured_channel".equals(prefsKey) || "recommended_channel".equals(prefsKey)) {
            for (RecommendedFriendsData recommendedFriendsData : userList) {
                if (recommendedFriendsData != null && recommendedFriendsData.isLinkToAccount() && !TextUtils.isEmpty(recommendedFriendsData.getDisplayName()) && !recommendedFriendsData.isMayKnowUser()) {
                    filteredList.add(recommendedFriendsData);
                }
            }
        } else {
            // Any other key, including "explore_users_list", gets the same test as the may-know
            // branch.
            for (RecommendedFriendsData recommendedFriendsData2 : userList) {
                if (recommendedFriendsData2 != null && recommendedFriendsData2.isLinkToAccount() && !recommendedFriendsData2.isMayKnowUser() && !TextUtils.isEmpty(recommendedFriendsData2.getDisplayName()) && !recommendedFriendsData2.isSpecialUser()) {
                    filteredList.add(recommendedFriendsData2);
                }
            }
        }
        return filteredList;
    }

    /**
     * Default save path: entries pass through filterUsers before being stored.
     */
    public void saveCachedRecommendedData(String prefsKey, List<RecommendedFriendsData> userList, boolean shouldClearCache) {
        saveCachedRecommendedData(prefsKey, userList, true, shouldClearCache);
    }

    /**
     * Writes happen on the executor, so the new data is not yet in preferences when this returns.
     * A null list is ignored, leaving the old JSON and timestamp in place. An empty list is stored
     * and refreshes the timestamp, so no refetch happens for the next 20 minutes.
     */
    public void saveCachedRecommendedData(final String prefsKey, final List<RecommendedFriendsData> userList, final boolean shouldFilter, final boolean shouldClearCache) {
        this.executor.execute(new Runnable() {
            public void run() {
                if (userList != null) {
                    // The timestamp is stored under the data key plus "_timestamp", the same name
                    // the getCached methods read.
                    String prefsTimestampKey = prefsKey + "_timestamp";
                    String jsonData = GsonHelper.toJson(shouldFilter ? RecommendationManger.this.filterUsers(prefsKey, userList) : userList);
                    Prefs config = MainApplication.getInstance().getConfig();
                    config.putEncryptStringPrefs(prefsKey, jsonData);
                    // Stamped after the JSON is written, so the 20-minute window counts from this
                    // save.
                    config.putLongPrefs(prefsTimestampKey, System.currentTimeMillis());
                    // Clearing makes the next getCached call rebuild the memory list from the JSON
                    // just stored; otherwise the old entries keep being served until the list is
                    // emptied some other way.
                    if (shouldClearCache) {
                        switch (prefsKey) {
                            case "may_know_users_list":
                                synchronized (RecommendationManger.mayKnowUsersCache) {
                                    RecommendationManger.mayKnowUsersCache.clear();
                                }
                                break;
                            case "explore_users_list":
                                synchronized (RecommendationManger.exploreUsersCache) {
                                    RecommendationManger.exploreUsersCache.clear();
                                }
                                break;
                            case "featured_channel":
                                synchronized (RecommendationManger.featuredChannelsCache) {
                                    RecommendationManger.featuredChannelsCache.clear();
                                }
                                break;
                            // Keys with no memory list here, such as "recommended_channel", have
                            // nothing to clear; getCachedChannels reads that key straight from
                            // preferences when topping up.
                            default:
                                break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Same store-then-stamp order as saveCachedRecommendedData, but without filtering. A null list
     * is ignored, and only the categories memory list can be cleared, whatever key is passed.
     */
    public void saveCachedChannelCategories(final String prefsKey, final List<ChannelsCategoryData> categoryList, final boolean shouldClearCache) {
        this.executor.execute(new Runnable() {
            public void run() {
                if (categoryList != null) {
                    String prefsTimestampKey = prefsKey + "_timestamp";
                    String jsonData = GsonHelper.toJson(categoryList);
                    Prefs config = MainApplication.getInstance().getConfig();
                    config.putEncryptStringPrefs(prefsKey, jsonData);
                    config.putLongPrefs(prefsTimestampKey, System.currentTimeMillis());
                    if (shouldClearCache) {
                        synchronized (RecommendationManger.channelCategoriesCache) {
                            RecommendationManger.channelCategoriesCache.clear();
                        }
                    }
                }
            }
        });
    }

    /**
     * Puts entries with a thumbnail URL first, then cuts the list to maxCount. With shuffling,
     * each group is shuffled on its own, so thumbnail users still lead. For example, 3 with
     * thumbnails and 12 without, with maxCount 10, gives the 3 followed by 7 of the others. A null
     * input yields an empty list.
     */
    private List<RecommendedFriendsData> selectThumbnailUsers(int maxCount, List<RecommendedFriendsData> userList, boolean shouldShuffle) {
        List<RecommendedFriendsData> selectedUsers = new ArrayList();
        List<RecommendedFriendsData> nonThumbnailUsers = new ArrayList();
        if (userList != null) {
            for (RecommendedFriendsData user : userList) {
                if (TextUtils.isEmpty(user.getThumbnailUrl())) {
                    nonThumbnailUsers.add(user);
                } else {
                    selectedUsers.add(user);
                }
            }
            if (shouldShuffle) {
                Collections.shuffle(selectedUsers);
                Collections.shuffle(nonThumbnailUsers);
            }
            selectedUsers.addAll(nonThumbnailUsers);
            // Keeps subList from asking for more entries than the list holds.
            int finalCount = selectedUsers.size() < maxCount ? selectedUsers.size() : maxCount;
            if (!selectedUsers.isEmpty()) {
                selectedUsers = selectedUsers.subList(0, finalCount);
            }
        }
        return selectedUsers;
    }

    /**
     * Scans the whole list, so if an id appears more than once the last match is removed, and only
     * one entry goes per call. Returns false for an empty id or no match, which lets callers skip
     * rewriting storage.
     */
    private boolean removeUserById(List<RecommendedFriendsData> userList, String userId) {
        int userIndex = -1;
        int listSize = userList.size();
        if (!TextUtils.isEmpty(userId)) {
            for (int i = 0; i < listSize; i++) {
                RecommendedFriendsData user = userList.get(i);
                if (user != null && user.getId().equals(userId)) {
                    userIndex = i;
                }
            }
            if (userIndex >= 0 && userIndex < listSize) {
                userList.remove(userIndex);
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the stored list, removes the id and writes the JSON back only when something was
     * removed. The timestamp is left alone, so the removal does not postpone a refresh.
     */
    private void removeUserFromPrefs(String prefsKey, String userId) {
        Prefs config = MainApplication.getInstance().getConfig();
        List<RecommendedFriendsData> userList = GsonHelper.fromJson(config.getEncryptStringPrefs(prefsKey, null), new TypeToken<List<RecommendedFriendsData>>() {
        }.getType());
        if (!CollectionUtils.isEmpty(userList) && removeUserById(userList, userId)) {
            config.putEncryptStringPrefs(prefsKey, GsonHelper.toJson(userList));
        }
    }

    /**
     * Drops a channel from the featured memory list and from both stored channel lists, so the
     * top-up in getCachedChannels does not bring it back from stored recommended channels. Because
     * this runs on the executor, it takes effect after any save queued earlier.
     */
    public void removeFeaturedChannel(final String userId) {
        this.executor.execute(new Runnable() {
            public void run() {
                synchronized (RecommendationManger.featuredChannelsCache) {
                    RecommendationManger.this.removeUserById(RecommendationManger.featuredChannelsCache, userId);
                }
                RecommendationManger.this.removeUserFromPrefs("featured_channel", userId);
                RecommendationManger.this.removeUserFromPrefs("recommended_channel", userId);
            }
        });
    }

    /**
     * Returns the shared memory list itself, so later clears and rebuilds made on other threads
     * show through it. An empty memory list is rebuilt from stored JSON as up to 10 entries,
     * thumbnail users first and shuffled, so each rebuild can change the order.
     */
    public List<RecommendedFriendsData> getCachedRecommendedFriends() {
        Prefs config = MainApplication.getInstance().getConfig();
        // Timestamp and JSON are read before taking the lock, and the expiry decision below uses
        // these values even if a save lands in between.
        long cacheTimestamp = config.getLongPrefs("may_know_users_list_timestamp", 0);
        String jsonCache = config.getEncryptStringPrefs("may_know_users_list", null);
        boolean cacheExpired = isCacheExpired(cacheTimestamp, this.cacheExpiryMillis);
        synchronized (mayKnowUsersCache) {
            if (CollectionUtils.isEmpty(mayKnowUsersCache)) {
                List<RecommendedFriendsData> cachedUsers = GsonHelper.fromJson(jsonCache, new TypeToken<List<RecommendedFriendsData>>() {
                }.getType());
                mayKnowUsersCache.clear();
                mayKnowUsersCache.addAll(selectThumbnailUsers(recommendedFriendsLimit, cachedUsers, true));
                mayKnowUsersCache.removeAll(Collections.singleton(null));
            }
        }
        if (cacheExpired) {
            // The clear flag is set only when nothing was stored yet. With stale but present data,
            // the current memory list keeps being shown, and the fetched data appears once that
            // list is next emptied.
            getRecommendedFriends(TextUtils.isEmpty(jsonCache));
        }
        return mayKnowUsersCache;
    }

    /**
     * Same flow as getCachedRecommendedFriends, with a cap of 20.
     */
    public List<RecommendedFriendsData> getCachedExploreUsers() {
        Prefs config = MainApplication.getInstance().getConfig();
        long cacheTimestamp = config.getLongPrefs("explore_users_list_timestamp", 0);
        String jsonCache = config.getEncryptStringPrefs("explore_users_list", null);
        boolean cacheExpired = isCacheExpired(cacheTimestamp, this.cacheExpiryMillis);
        synchronized (exploreUsersCache) {
            if (CollectionUtils.isEmpty(exploreUsersCache)) {
                List<RecommendedFriendsData> cachedUsers = GsonHelper.fromJson(jsonCache, new TypeToken<List<RecommendedFriendsData>>() {
                }.getType());
                exploreUsersCache.clear();
                exploreUsersCache.addAll(selectThumbnailUsers(exploreUsersLimit, cachedUsers, true));
                exploreUsersCache.removeAll(Collections.singleton(null));
            }
        }
        if (cacheExpired) {
            // Here the clear flag is whether the memory list is still empty after the rebuild, so
            // a stored but empty list also asks for a clear.
            getExploreList(exploreUsersCache.isEmpty());
        }
        return exploreUsersCache;
    }

    /**
     * The number of slots comes from the stored count, default 5. Featured channels keep server
     * order. When they fill fewer slots than the count, the rest is topped up from up to 20
     * shuffled recommended channels, merged through unionNonDuplicate and cut to the count. For
     * example, a count of 7 with 4 stored featured channels takes 3 recommended ones. Once the
     * list is full the top-up stops. While it stays short, every call redoes it with a fresh
     * shuffle.
     */
    public List<RecommendedFriendsData> getCachedChannels() {
        Prefs config = MainApplication.getInstance().getConfig();
        // Count written by the featured-channel refreshes, clamped to 5..10; before any refresh
        // the default of 5 applies.
        int channelCount = config.getIntPrefs("no_of_featured_channel", defaultFeaturedChannelCount);
        long cacheTimestamp = config.getLongPrefs("featured_channel_timestamp", 0);
        String jsonCache = config.getEncryptStringPrefs("featured_channel", null);
        boolean cacheExpired = isCacheExpired(cacheTimestamp, this.cacheExpiryMillis);
        // One list type serves both the featured and the recommended JSON.
        Type listType = new TypeToken<List<RecommendedFriendsData>>() {
        }.getType();
        synchronized (featuredChannelsCache) {
            if (CollectionUtils.isEmpty(featuredChannelsCache)) {
                List<RecommendedFriendsData> cachedChannels = GsonHelper.fromJson(jsonCache, listType);
                List<RecommendedFriendsData> selectedChannels = selectThumbnailUsers(channelCount, cachedChannels, false);
                featuredChannelsCache.clear();
                featuredChannelsCache.addAll(selectedChannels);
                featuredChannelsCache.removeAll(Collections.singleton(null));
            }
            // Checked on every call, not only after a rebuild, so a list shortened by
            // removeFeaturedChannel is refilled on the next call.
            int remainingCount = channelCount - featuredChannelsCache.size();
            if (remainingCount > 0) {
                List<RecommendedFriendsData> recommendedChannels = GsonHelper.fromJson(config.getEncryptStringPrefs("recommended_channel", null), listType);
                List<RecommendedFriendsData> combinedChannels = CollectionUtils.unionNonDuplicate(featuredChannelsCache, selectThumbnailUsers(20, recommendedChannels, true));
                featuredChannelsCache.clear();
                featuredChannelsCache.addAll(combinedChannels.subList(0, combinedChannels.size() < channelCount ? combinedChannels.size() : channelCount));
            }
        }
        if (cacheExpired) {
            // The save is asked to clear memory only if no channels are in memory even after the
            // top-up.
            getFeaturedChannelList(featuredChannelsCache.isEmpty());
        }
        return featuredChannelsCache;
    }

    /**
     * Categories are loaded as stored, with no cap or shuffle; a missing or unparsable JSON leaves
     * the memory list empty.
     */
    public List<ChannelsCategoryData> getCachedChannelCategories() {
        Prefs config = MainApplication.getInstance().getConfig();
        long cacheTimestamp = config.getLongPrefs("channel_categories_timestamp", 0);
        String jsonCache = config.getEncryptStringPrefs("channel_categories", null);
        boolean cacheExpired = isCacheExpired(cacheTimestamp, this.cacheExpiryMillis);
        synchronized (channelCategoriesCache) {
            if (CollectionUtils.isEmpty(channelCategoriesCache)) {
                List<ChannelsCategoryData> cachedCategories = GsonHelper.fromJson(jsonCache, new TypeToken<List<ChannelsCategoryData>>() {
                }.getType());
                channelCategoriesCache.clear();
                if (cachedCategories != null) {
                    channelCategoriesCache.addAll(cachedCategories);
                }
                channelCategoriesCache.removeAll(Collections.singleton(null));
            }
        }
        if (cacheExpired) {
            // As with the may-know list, the refresh clears memory only when nothing was stored
            // yet.
            getChannelCategories(TextUtils.isEmpty(jsonCache));
        }
        return channelCategoriesCache;
    }

    /**
     * Bypasses the caches: the request reports to the caller's Handler, and nothing is stored
     * here.
     */
    public void getRecommendedFriends(Handler handler, int limit, String nextParam) {
        new RecommendedFriendsRequest(handler, limit, nextParam).sendRequest();
    }

    /**
     * Fetches the may-know list on the executor. A successful response with a parsable body and a
     * data list is saved, filtered, under "may_know_users_list". A failure, a missing bundle or an
     * unparsable body leaves storage untouched, so the old timestamp stays and the next getCached
     * call tries again.
     */
    public void getRecommendedFriends(final boolean shouldClearCache) {
        this.executor.execute(new Runnable() {
            public void run() {
                new RecommendedFriendsRequest(new EdgeRequest.Receiver() {
                    public void onReceiveResult(Bundle resultData) {
                        // A result counts only when the bundle carries "is_scs" set to true; the
                        // JSON body is read from "body".
                        if (resultData != null && resultData.getBoolean("is_scs")) {
                            RecommendedFriendsRespond responseData = GsonHelper.fromJson(resultData.getString("body"), RecommendedFriendsRespond.class);
                            if (responseData != null) {
                                List<RecommendedFriendsData> friendsList = responseData.getData();
                                if (friendsList != null) {
                                    RecommendationManger.this.saveCachedRecommendedData("may_know_users_list", friendsList, shouldClearCache);
                                }
                            }
                        }
                    }
                }).sendRequest();
            }
        });
    }

    /**
     * Same as getRecommendedFriends(boolean), but for the explore list stored under
     * "explore_users_list".
     */
    public void getExploreList(final boolean shouldClearCache) {
        this.executor.execute(new Runnable() {
            public void run() {
                new ExploreUserRequest(new EdgeRequest.Receiver() {
                    public void onReceiveResult(Bundle resultData) {
                        if (resultData != null && resultData.getBoolean("is_scs")) {
                            RecommendedFriendsRespond responseData = GsonHelper.fromJson(resultData.getString("body"), RecommendedFriendsRespond.class);
                            if (responseData != null) {
                                List<RecommendedFriendsData> exploreList = responseData.getData();
                                if (exploreList != null) {
                                    RecommendationManger.this.saveCachedRecommendedData("explore_users_list", exploreList, shouldClearCache);
                                }
                            }
                        }
                    }
                }).sendRequest();
            }
        });
    }

    /**
     * Fetches four lists in one batch call and stores each one. Responses are taken by position,
     * in the order the requests are added below: may-know users, featured channels, recommended
     * channels, then categories.
     */
    public void getRecommendedData() {
        this.executor.execute(new Runnable() {
            public void run() {
                ArrayList<BatchRequestData> requestList = new ArrayList();
                requestList.add(new BatchRequestData.Builder().setMethod(BatchRequestData.Method.GET).setRelativeUrl("/v1/recommended_users?limit=50").build());
                requestList.add(new BatchRequestData.Builder().setMethod(BatchRequestData.Method.GET).setRelativeUrl("/v1/featured_channel_users?limit=50").build());
                requestList.add(new BatchRequestData.Builder().setMethod(BatchRequestData.Method.GET).setRelativeUrl("/v1/channel_users?limit=50").build());
                requestList.add(new BatchRequestData.Builder().setMethod(BatchRequestData.Method.GET).setRelativeUrl("/v1/channel_user_categories?limit=50").build());
                new BatchRequest(new EdgeRequest.Receiver() {
                    public void onReceiveResult(Bundle resultData) {
                        if (resultData.getBoolean("is_scs")) {
                            List<BatchResponse> responseList = ResponseParser.parseBatchResponse(resultData.getString("body"));
                            if (!CollectionUtils.isEmpty(responseList)) {
                                BatchResponse recommendedFriendsResponse = responseList.get(0);
                                if (recommendedFriendsResponse != null) {
                                    RecommendedFriendsRespond responseData = GsonHelper.fromJson(recommendedFriendsResponse.getBody(), RecommendedFriendsRespond.class);
                                    if (responseData != null) {
                                        List<RecommendedFriendsData> friendsList = responseData.getData();
                                        if (friendsList != null) {
                                            // Saved with the memory list cleared, so the next
                                            // getCachedRecommendedFriends reshuffles from this
                                            // data.
                                            RecommendationManger.this.saveCachedRecommendedData("may_know_users_list", friendsList, true);
                                        }
                                    }
                                }
                                BatchResponse featuredChannelResponse = responseList.get(1);
                                if (featuredChannelResponse != null) {
                                    RecommendedFriendsRespond responseData = GsonHelper.fromJson(featuredChannelResponse.getBody(), RecommendedFriendsRespond.class);
                                    if (responseData != null) {
                                        List<RecommendedFriendsData> channelList = responseData.getData();
                                        if (channelList != null) {
                                            int totalCount = responseData.getTotal();
                                            // Clamps the server's total to 5..10: 3 gives 5, 7
                                            // stays 7 and 25 gives 10. getCachedChannels uses this
                                            // as its slot count.
                                            int channelCount = totalCount < 5 ? 5 : totalCount > 10 ? 10 : totalCount;
                                            MainApplication.getInstance().getConfig().putIntPrefs("no_of_featured_channel", channelCount);
                                            // Saved without clearing memory, so the featured list
                                            // already in memory stays until it is emptied
                                            // elsewhere.
                                            RecommendationManger.this.saveCachedRecommendedData("featured_channel", channelList, false);
                                        }
                                    }
                                }
                                BatchResponse recommendedChannelResponse = responseList.get(2);
                                if (recommendedChannelResponse != null) {
                                    RecommendedFriendsRespond responseData = GsonHelper.fromJson(recommendedChannelResponse.getBody(), RecommendedFriendsRespond.class);
                                    if (responseData != null) {
                                        List<RecommendedFriendsData> channelList = responseData.getData();
                                        if (channelList != null) {
                                            RecommendationManger.this.saveCachedRecommendedData("recommended_channel", channelList, false);
                                        }
                                    }
                                }
                                BatchResponse channelCategoriesResponse = responseList.get(3);
                                if (channelCategoriesResponse != null) {
                                    UserCategoriesResponse responseData = GsonHelper.fromJson(channelCategoriesResponse.getBody(), UserCategoriesResponse.class);
                                    if (responseData != null) {
                                        // Category entries are mapped to the display type before
                                        // storing, and memory is not cleared.
                                        List<ChannelsCategoryData> categoryList = RecommendationManger.this.toChannelCategories(responseData.getData());
                                        if (categoryList != null) {
                                            RecommendationManger.this.saveCachedChannelCategories("channel_categories", categoryList, false);
                                            return;
                                        }
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                }, requestList).sendRequest();
            }
        });
    }

    /**
     * Sends a recommended-channel request straight to the caller's Handler; nothing is cached.
     */
    @Deprecated
    public void getRecommendedChannel(Handler handler, int limit, String nextParam) {
        new RecommendedChannelRequest(handler, limit, nextParam).sendRequest();
    }

    /**
     * Fetches recommended channels page by page until more than 10 filtered channels are held or
     * the pages run out, then stores them under "recommended_channel"; getCachedChannels reads
     * that key to fill open featured slots.
     */
    private void refreshRecommendedChannels(final boolean shouldClearCache) {
        this.executor.execute(new Runnable() {
            public void run() {
                new UserCategoriesDetailRequest(new EdgeRequest.Receiver() {
                    public void onReceiveResult(Bundle resultData) {
                        if (resultData != null && resultData.getBoolean("is_scs")) {
                            RecommendedFriendsRespond responseData = GsonHelper.fromJson(resultData.getString("body"), RecommendedFriendsRespond.class);
                            if (responseData != null) {
                                List<RecommendedFriendsData> channelList = responseData.getData();
                                if (channelList == null) {
                                    return;
                                }
                                List<RecommendedFriendsData> filteredChannels = RecommendationManger.this.filterUsers("recommended_channel", channelList);
                                // More than 10 is enough to stop. A first page that filters to 11
                                // is stored at once, while 10 or fewer goes on to the next page if
                                // a cursor is given.
                                if (filteredChannels.size() > 10) {
                                    // The incoming flag is passed on as the filter flag and the
                                    // clear flag is false. When called with false from
                                    // getFeaturedChannelList, the already filtered list is stored
                                    // as is.
                                    RecommendationManger.this.saveCachedRecommendedData("recommended_channel", filteredChannels, shouldClearCache, false);
                                } else if (responseData.getNext() == null || TextUtils.isEmpty(responseData.getNext().getAfter())) {
                                    RecommendationManger.this.saveCachedRecommendedData("recommended_channel", filteredChannels, shouldClearCache, false);
                                } else {
                                    // The accumulator carries the filtered channels so far and
                                    // requests the page after the cursor.
                                    new UserCategoriesDetailRequest(new RecommendedChannelAccumulator(filteredChannels), responseData.getNext().getAfter()).sendRequest();
                                }
                            }
                        }
                    }
                }).sendRequest();
            }
        });
    }

    /**
     * Direct request for one category's channels, reported to the caller's Handler; nothing is
     * cached.
     */
    public void getSpecificFeaturedChannel(Handler handler, int limit, String nextParam, String categoryId) {
        new UserCategoriesDetailRequest(handler, limit, nextParam, categoryId).sendRequest();
    }

    /**
     * Fetches featured channels, then stores the clamped slot count and the filtered list. When
     * the server returned fewer than 5 channels, it also refreshes the recommended channels used
     * to fill the remaining slots.
     */
    public void getFeaturedChannelList(final boolean shouldClearCache) {
        this.executor.execute(new Runnable() {
            public void run() {
                new FeaturedChannelRequest(new EdgeRequest.Receiver() {
                    public void onReceiveResult(Bundle resultData) {
                        if (resultData != null && resultData.getBoolean("is_scs")) {
                            RecommendedFriendsRespond responseData = GsonHelper.fromJson(resultData.getString("body"), RecommendedFriendsRespond.class);
                            if (responseData != null) {
                                int totalCount = responseData.getTotal();
                                int channelCount = totalCount < 5 ? 5 : totalCount > 10 ? 10 : totalCount;
                                // The count is stored even when the data list is missing.
                                MainApplication.getInstance().getConfig().putIntPrefs("no_of_featured_channel", channelCount);
                                List<RecommendedFriendsData> channelList = responseData.getData();
                                if (channelList != null) {
                                    RecommendationManger.this.saveCachedRecommendedData("featured_channel", channelList, shouldClearCache);
                                    // The test uses the response size before filtering. Since the
                                    // slot count is at least 5, fewer than 5 returned channels
                                    // always leaves slots to fill.
                                    if (channelList.size() < 5) {
                                        RecommendationManger.this.refreshRecommendedChannels(false);
                                    }
                                }
                            }
                        }
                    }
                }).sendRequest();
            }
        });
    }

    /**
     * Fetches categories. A single page is stored directly; otherwise a CategoryAccumulator
     * follows the cursor and stores the merged list at the end. Only the single-page path passes
     * the caller's clear flag, while the accumulator saves with it off.
     */
    public void getChannelCategories(final boolean shouldClearCache) {
        this.executor.execute(new Runnable() {
            public void run() {
                new UserCategoriesRequest(new EdgeRequest.Receiver() {
                    public void onReceiveResult(Bundle resultData) {
                        if (resultData != null && resultData.getBoolean("is_scs")) {
                            UserCategoriesResponse responseData = GsonHelper.fromJson(resultData.getString("body"), UserCategoriesResponse.class);
                            if (responseData != null) {
                                List<ChannelsCategoryData> categoryList = RecommendationManger.this.toChannelCategories(responseData.getData());
                                if (responseData.getNext() == null || TextUtils.isEmpty(responseData.getNext().getAfter())) {
                                    RecommendationManger.this.saveCachedChannelCategories("channel_categories", categoryList, shouldClearCache);
                                    return;
                                }
                                new UserCategoriesRequest(new CategoryAccumulator(categoryList), responseData.getNext().getAfter()).sendRequest();
                            }
                        }
                    }
                }).sendRequest();
            }
        });
    }

    /**
     * Copies name, description, id, cover image URL and icon URL into the display type; a null
     * input yields an empty list.
     */
    private List<ChannelsCategoryData> toChannelCategories(List<CategoryResponseData> responseDataList) {
        List<ChannelsCategoryData> categoryList = new ArrayList();
        if (responseDataList != null) {
            for (CategoryResponseData responseData : responseDataList) {
                ChannelsCategoryData category = new ChannelsCategoryData();
                category.setCategoryName(responseData.getName());
                category.setDescription(responseData.getDescription());
                category.setCategory_id(responseData.getCategory_id());
                category.setImageURL(responseData.getCover_image_url());
                category.setIconURL(responseData.getIcon_image_url());
                categoryList.add(category);
            }
        }
        return categoryList;
    }

    // Collects channel categories page by page until no further page is left.
    class CategoryAccumulator implements EdgeRequest.Receiver {
        /**
         * Categories gathered from earlier pages; each page creates a new accumulator holding the
         * merged list instead of growing this one.
         */
        private List<ChannelsCategoryData> accumulatedCategories;

        private CategoryAccumulator(List<ChannelsCategoryData> accumulatedCategories) {
            this.accumulatedCategories = accumulatedCategories;
        }

        @Override
        public void onReceiveResult(Bundle resultData) {
            // A failed page ends the chain silently, and the categories stored before stay in
            // place.
            if (resultData.getBoolean("is_scs")) {
                UserCategoriesResponse responseData = GsonHelper.fromJson(resultData.getString("body"), UserCategoriesResponse.class);
                if (responseData != null) {
                    List<ChannelsCategoryData> categoryList = RecommendationManger.this.toChannelCategories(responseData.getData());
                    // Earlier pages come first, then the new page, merged by unionNonDuplicate.
                    List<ChannelsCategoryData> combinedCategories = CollectionUtils.unionNonDuplicate(accumulatedCategories, categoryList);
                    if (responseData.getNext() != null && !TextUtils.isEmpty(responseData.getNext().getAfter())) {
                        new UserCategoriesRequest(new CategoryAccumulator(combinedCategories), responseData.getNext().getAfter()).sendRequest();
                    } else {
                        // The final save leaves the memory list as it is.
                        RecommendationManger.this.saveCachedChannelCategories("channel_categories", combinedCategories, false);
                    }
                }
            }
        }
    }

    // Collects recommended channels page by page until more than 10 are found or no further page is left.
    class RecommendedChannelAccumulator implements EdgeRequest.Receiver {
        /**
         * Filtered channels gathered from earlier pages.
         */
        private List<RecommendedFriendsData> accumulatedChannels;

        private RecommendedChannelAccumulator(List<RecommendedFriendsData> accumulatedChannels) {
            this.accumulatedChannels = accumulatedChannels;
        }

        @Override
        public void onReceiveResult(Bundle resultData) {
            // A failed page ends the chain silently, and nothing gathered so far is stored.
            if (resultData.getBoolean("is_scs")) {
                RecommendedFriendsRespond responseData = GsonHelper.fromJson(resultData.getString("body"), RecommendedFriendsRespond.class);
                if (responseData != null) {
                    // A page with no data counts as empty, so paging can still continue from its
                    // cursor.
                    List<RecommendedFriendsData> channelList = responseData.getData() == null ? new ArrayList<RecommendedFriendsData>() : responseData.getData();
                    // The new page is filtered before merging and placed first, with earlier pages
                    // after it.
                    List<RecommendedFriendsData> combinedChannels = CollectionUtils.unionNonDuplicate(RecommendationManger.this.filterUsers("recommended_channel", channelList), accumulatedChannels);
                    // Same stop rule as refreshRecommendedChannels: with 6 held and a page adding
                    // 5 channels that do not overlap, 11 results, which is stored without asking
                    // for more.
                    if (combinedChannels.size() > 10) {
                        // Already filtered, so both filtering and clearing are off for this save.
                        RecommendationManger.this.saveCachedRecommendedData("recommended_channel", combinedChannels, false, false);
                    } else if (responseData.getNext() != null && !TextUtils.isEmpty(responseData.getNext().getAfter())) {
                        new UserCategoriesDetailRequest(new RecommendedChannelAccumulator(combinedChannels), responseData.getNext().getAfter()).sendRequest();
                    } else {
                        RecommendationManger.this.saveCachedRecommendedData("recommended_channel", combinedChannels, false, false);
                    }
                }
            }
        }
    }
}
