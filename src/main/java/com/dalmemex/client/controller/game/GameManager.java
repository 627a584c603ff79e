/*
 * Keeps a local copy of the game catalogue, one session row per opponent and game, and
 * per-opponent score tallies, all through the games content provider, and turns game JSON messages
 * into those records. checkForUpdate refreshes the catalogue from the server at most once a day,
 * comparing the server list with stored rows. prepareSessionJson builds outgoing session JSON from
 * stored state, account info and the opponent's profile. handleLocalGameJson and
 * handleRemoteGameJson feed sent and received messages back in, updating scores and the session
 * row; only remote ones notify registered callbacks. Static helpers render chat text for game
 * events, and one shared instance is reached through getInstance.
 */
package com.dalmemex.client.controller.game;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.game.SessionJson;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.edge.request.EdgeRequest;
import com.dalmemex.edge.request.GamesRequest;
import com.dalmemex.edge.response.GamesResponse;
import com.dalmemex.provider.GamesContract;
import com.dalmemex.provider.GamesDatabase;
import com.dalmemex.provider.util.DatabaseUtils;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.service.xmpp.XmppTimeUtils;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class GameManager
{
    /**
     * Lazily created shared instance; all state lives in the content provider, so one instance is
     * enough.
     */
    private static GameManager instance;
    
    private final String tag = getClass().getSimpleName();

    /**
     * Listener for game messages from the other player; uid is that player's id as worked out by
     * handleGameJson.
     */
    public interface Callback
    {
        void onReceiveGameMessage(String localOrRemoteJson, String uid);
    }

    /**
     * Listeners called by handleRemoteGameJson, newest first; a listener appears at most once.
     */
    private List<Callback> callbacks = new ArrayList<Callback>();
    
    private final Uri gamesUri = GamesContract.Games.CONTENT_URI;
    
    private final Uri sessionsUri = GamesContract.Sessions.CONTENT_URI;
    
    private final Uri scoresUri = GamesContract.Scores.CONTENT_URI;
    
    
    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public synchronized static GameManager getInstance()
    {
        if (instance == null)
            instance = new GameManager();
        return instance;
    }
    
    /**
     * In-chat games need API level 19 (KitKat) or later.
     */
    public static boolean isInChatRoomGamesSupported()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
    
    
    /**
     * Fetches the game list from the server if the last update is more than a day old.
     */
    public void checkForUpdate()
    {
        // The timestamp is written only after a successful fetch, so a failed fetch leaves the old
        // value and the next call tries again.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        long lastTime = sp.getLong("game_list_last_update_timestamp", 0);
        // A missing timestamp reads as 0, so the first call always fetches; after that a fetch
        // happens once more than 86,400,000 ms have passed.
        if (System.currentTimeMillis() - lastTime > TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS))
        {
            fetchGameList();
        }
    }
    
    /**
     * Returns null when gid is not in the stored catalogue or account info cannot be read.
     * Otherwise it reuses the stored session with yoUid for gid, or starts a new one if none is
     * stored, or if shouldStartNew is set and the stored one is over. A new session is not saved
     * here; the only write is saveSession, called from handleGameJson.
     */
    public String prepareSessionJson(String yoUid, String gid, boolean shouldStartNew)
    {
        String json = null;
        
        SessionItem item = null;

        GameItem gameItem = findGameById(gid);
        if (gameItem != null)
        {
            item = findSessionByIds(yoUid, gid);
            if (item == null || shouldStartNew && item.isOver())
            {
                // A new session is stamped with server time rather than device time, written in
                // ISO-8601 form in UTC with milliseconds.
                long now = XmppTimeUtils.getInstance().getServerTime();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                String timestamp = df.format(new Date(now));
                // This constructor gives type "start", msgId 0 and empty JSON objects for both
                // profiles and data.
                item = new SessionItem(yoUid, gameItem.gid, timestamp);
            }
            
            // The stored me_profile holds the local user, so it is parsed and then overwritten
            // with current account details.
            SessionJson.Profile meProfile = GsonHelper.fromJson(item.meProfile, SessionJson.Profile.class);
            try
            {
                AccountInfo accountInfo = AccountManager.getInstance().getAccountInfo();
                meProfile.uid = accountInfo.getUserId();
                meProfile.name = accountInfo.getDisplayName();
                meProfile.img = accountInfo.getProfileImageUrl();
                // A missing image URL becomes an empty string so the JSON always carries the
                // field.
                if (meProfile.img == null) meProfile.img = "";
            }
            catch (Exception e)
            {
                // Any failure reading the account aborts the whole call with null, not a partial
                // JSON.
                e.printStackTrace();
                return null;
            }
            
            // The stored yo_profile holds the opponent; uid is always set, and name and image come
            // from the profiles table when a row exists.
            SessionJson.Profile yoProfile = GsonHelper.fromJson(item.yoProfile, SessionJson.Profile.class);
            yoProfile.uid = yoUid;
            Cursor cursor = ProfilesUtils.getUserProfileCursor(getContext(), new String[] {"name", "pic_url"},
                    "dalmemex_id=" + android.database.DatabaseUtils.sqlEscapeString(String.valueOf(yoUid)));
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    yoProfile.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    yoProfile.img = cursor.getString(cursor.getColumnIndexOrThrow("pic_url"));
                }
                cursor.close();
                // The empty-image default applies only when the cursor came back non-null; with a
                // null cursor, img keeps its stored value.
                if (yoProfile.img == null) yoProfile.img = "";
            }
            
            // Keys are "me" and "yo" from this device's point of view. handleGameJson swaps them
            // for local messages on that basis.
            Map<String, SessionJson.Profile> profiles = new HashMap<String, SessionJson.Profile>();
            profiles.put("me", meProfile);
            profiles.put("yo", yoProfile);
            
            // The stored data text ("{}" for a new session) is parsed as an untyped Map and passed
            // through to the session JSON unchanged.
            Map data = GsonHelper.getGson().fromJson(item.data, new TypeToken<Map>() {}.getType());
            
            SessionJson session = new SessionJson(gameItem.name, gameItem.gid, item.type, item.state, item.turn, data,
                                                  profiles, item.timestamp);
            session.iconUrl = gameItem.iconUrl;
            
            json = GsonHelper.toJson(session);
        }
        return json;
    }
    
    /**
     * Called for a message this device sent. The JSON's "me" is the local user, so handleGameJson
     * swaps the profiles before storing.
     */
    public void handleLocalGameJson(String json, long msgId)
    {
        handleGameJson(json, msgId, false);
    }
    
    /**
     * Called for a message from the other player. Callbacks run only when the JSON parsed and an
     * opponent uid came back.
     */
    public void handleRemoteGameJson(String json, long msgId)
    {
        String uid = handleGameJson(json, msgId, true);
        if (uid != null)
        {
            for (Callback cb : callbacks)
            {
                cb.onReceiveGameMessage(json, uid);
            }
        }
    }
    
    public void registerCallback(Callback cb)
    {
        if (!callbacks.contains(cb))
        {
            callbacks.add(0, cb); // this ensures most recent callback is always first to get called
        }
    }
    
    /**
     * Removing a listener that is not registered does nothing.
     */
    public void unregisterCallback(Callback cb)
    {
        if (callbacks.contains(cb))
            callbacks.remove(cb);
    }
    
    /**
     * Handles a local or remote game message.
     * 
     * @param json string in json format
     * @param msgId message id from database
     * @param isRemote true if received from the other player
     * @return the uid of the other player in the session.
     */
    private String handleGameJson(String json, long msgId, boolean isRemote)
    {
        // In both branches below, meJson ends up as the other player and yoJson as the local user.
        // Remote JSON names its sender "me", and local JSON is swapped to match.
        Log.d(tag, "handleGameJson() " + json + " swap=" + isRemote);
        
        SessionJson session = GsonHelper.fromJson(json, SessionJson.class);
        // Unparsable JSON is dropped with no database change and a null result, so no callbacks
        // fire.
        if (session == null)
        {
            return null;
        }
        
        String uid = null;
        SessionJson.Profile meJson = session.profile.get("me");
        SessionJson.Profile yoJson = session.profile.get("yo");
        if (!isRemote)
        {
            // swap me/you
            SessionJson.Profile temp = meJson;
            meJson = yoJson;
            yoJson = temp;
        }
        // uid is always the opponent's id and keys both the score and session rows.
        uid = meJson.uid;
        
        // update scores
        switch (session.type)
        {
        case "end":
        case "quit":
            // Only "end" and "quit" change scores. A missing row starts at 0/0, and if several
            // rows match, the first one is changed.
            List<ScoreItem> scoreItems = queryScoreList(uid, session.gid);
            ScoreItem scoreItem;
            if (scoreItems.size() == 0)
                scoreItem = new ScoreItem(uid, session.gid, 0, 0);
            else
                scoreItem = scoreItems.get(0);
            // winCount goes up when session.turn equals the opponent's uid, and loseCount goes up
            // otherwise. For example, turn "u2" with opponent "u2" adds one win to that opponent's
            // row.
            if (uid.equals(session.turn))
                scoreItem.winCount++;
            else
                scoreItem.loseCount++;
            updateScore(scoreItem);
            break;
        }
        
        // update session
        switch (session.type)
        {
        case "cancel":
        case "end":
        case "quit":
            // session over
            break;
        }

        // Profiles are stored from the local view: me_profile gets the local user (yoJson) and
        // yo_profile gets the opponent (meJson), which is the layout prepareSessionJson reads
        // back.
        SessionItem item = new SessionItem(uid, session.gid, msgId, session.type, session.state, session.turn,
                                           GsonHelper.toJson(yoJson), GsonHelper.toJson(meJson),
                                           GsonHelper.toJson(session.data), session.gameUpdateAt);
        // saveSession upserts by opponent and game, so each message replaces the row, and msg_id
        // always names the latest message.
        saveSession(item);
        
        return uid;
    }

    /**
     * Asynchronous. The receiver runs when the request completes, parses the body, converts each
     * entry into a GameItem and hands the list to syncGameList.
     */
    private void fetchGameList()
    {
        new GamesRequest(new EdgeRequest.Receiver()
        {
            @Override
            public void onReceiveResult(Bundle data)
            {
                if (data != null)
                {
                    // is_scs marks server success. On failure nothing is stored and the timestamp
                    // is left alone.
                    boolean success = data.getBoolean("is_scs");
                    if (success)
                    {
                        String body = data.getString("body");
                        if (body != null)
                        {
                            GamesResponse response = GsonHelper.fromJson(body, GamesResponse.class);
                            if (response != null && response.data != null)
                            {
                                List<GameItem> games = new ArrayList<GameItem>();
                                for (GamesResponse.Data game : response.data)
                                {
                                    // An empty orientation defaults to portrait. Otherwise the value
                                    // is matched case-insensitively, and unknown values fall back
                                    // to portrait.
                                    GameItem item = new GameItem(game.id, game.name, game.type, game.iconUrl, game.url,
                                                                 game.referenceId, game.createdAt, game.updatedAt,
                                                                 TextUtils.isEmpty(game.orientation) ? GameOrientation.portrait
                                                                         : parseOrientation(game.orientation));
                                    games.add(item);
                                }

                                syncGameList(games);
                            }
                        }
                        
                        // Written whenever is_scs is true, even if the body was missing or did not
                        // parse, so those cases wait a full day before the next try.
                        PreferenceManager.getDefaultSharedPreferences(GameManager.this.getContext()).edit()
                                .putLong("game_list_last_update_timestamp", System.currentTimeMillis()).apply();
                    }
                }
            }
        }).sendRequest();
    }
    
    /**
     * Lowercasing with Locale.US keeps the mapping the same on every device locale (for example,
     * under Turkish rules "I" would not become "i"). "Landscape" gives landscape, while "square"
     * gives portrait.
     */
    private static GameOrientation parseOrientation(String value)
    {
        try
        {
            return GameOrientation.valueOf(value.toLowerCase(Locale.US));
        }
        catch (IllegalArgumentException e)
        {
            return GameOrientation.portrait;
        }
    }
    
    /**
     * Leaves alone games present on both sides, deletes stored games the server no longer lists,
     * and saves server games with no stored match. Matching uses GameItem equality through
     * retainAll and removeAll. Example: stored {A, B}, server {B, C} deletes A and saves C.
     */
    private void syncGameList(List<GameItem> itemsFromServer)
    {
        List<GameItem> gamesToSave;
        List<GameItem> gamesToDelete = queryGameList();
        
        {
            // Find the intersection of the two collections
            List<GameItem> fromServer = new ArrayList<GameItem>(itemsFromServer);
            List<GameItem> inCommon = new ArrayList<GameItem>(gamesToDelete);
            inCommon.retainAll(fromServer); // these are the records in common
            gamesToDelete.removeAll(inCommon);
            fromServer.removeAll(inCommon);
            gamesToSave = fromServer;
            Log.d(tag, "Records in common: " + inCommon.size() + "\n" + "Records to delete: " + gamesToDelete.size() + "\n" + "Records to add: " + gamesToSave.size());
        }
        
        for (GameItem item : gamesToDelete)
            deleteGame(item.gid);
        for (GameItem item : gamesToSave)
            saveGame(item);
    }
    
    /**
     * Returns the number of rows the provider reports as deleted for this gid.
     */
    private int deleteGame(String gid)
    {
        return getContext().getContentResolver().delete(gamesUri, "gid=?", new String[] {gid});
    }
    
    /**
     * Upsert keyed on gid: update when a row exists, insert otherwise. The result is false when no
     * row was updated or the insert returned no URI.
     */
    private boolean saveGame(GameItem item)
    {
        boolean isSuccess = true;

        ContentValues cv = new ContentValues();
        cv.put("gid", item.gid);
        cv.put("name", item.name);
        cv.put("type", item.type);
        cv.put("icon_url", item.iconUrl);
        cv.put("url", item.url);
        // Orientation is stored as its enum ordinal, and queryGames maps it back by position, so
        // reordering GameOrientation would change what stored rows mean.
        cv.put("orientation", item.orientation.ordinal());
        cv.put("reference_id", item.referenceId);
        cv.put("created_at", item.createdAt);
        cv.put("updated_at", item.updatedAt);

        if (hasGame(item.gid))
        {
            int rows = getContext().getContentResolver().update(gamesUri, cv, "gid=?",
                                                                new String[] { item.gid });
            if (rows <= 0)
                isSuccess = false;
        }
        else
        {
            Uri uri = getContext().getContentResolver().insert(gamesUri, cv);
            if (uri == null)
                isSuccess = false;
        }

        return isSuccess;
    }
    
    private boolean hasGame(String gid)
    {
        boolean isExist = false;
        int count = 0;
        // Only the row count matters, so just _id is fetched; a null cursor counts as no game.
        Cursor c = getContext().getContentResolver().query(gamesUri, new String[]{"_id"}, 
                "gid=?", new String[]{gid}, null);
        if (c != null)
        {
            count = c.getCount();
            c.close();
        }
        isExist = count > 0;
        return isExist;
    }
    
    /**
     * Returns null when no stored game has this gid; if several match, the first one is returned.
     */
    public GameItem findGameById(String gid)
    {
        GameItem item = null;
        List<GameItem> items = queryGames("gid=?", new String[] { gid });
        if (items != null && items.size() > 0)
            item = items.get(0);
        return item;
    }
    
    public List<GameItem> queryGameList()
    {
        return queryGames(null, null);
    }
    
    /**
     * With null selection and args, every game row is returned. The result is never null; it is
     * empty when the cursor is null or has no rows.
     */
    private List<GameItem> queryGames(String selection, String[] selectionArgs)
    {
        List<GameItem> items = new ArrayList<GameItem>();

        Cursor c = getContext().getContentResolver().query(gamesUri, new String[] { "gid",
                                                                                    "name",
                                                                                    "type",
                                                                                    "icon_url",
                                                                                    "url",
                                                                                    "reference_id",
                                                                                    "created_at",
                                                                                    "updated_at",
                                                                                    "orientation" },
                                                                selection, selectionArgs, null);
        if (c != null)
        {
            if (c.moveToFirst())
            {
                while (!c.isAfterLast())
                {
                    GameItem item = new GameItem(c.getString(c.getColumnIndexOrThrow("gid")),
                            c.getString(c.getColumnIndexOrThrow("name")),
                            c.getString(c.getColumnIndexOrThrow("type")),
                            c.getString(c.getColumnIndexOrThrow("icon_url")),
                            c.getString(c.getColumnIndexOrThrow("url")),
                            c.getString(c.getColumnIndexOrThrow("reference_id")),
                            c.getString(c.getColumnIndexOrThrow("created_at")),
                            c.getString(c.getColumnIndexOrThrow("updated_at")),
                            GameOrientation.values()[c.getInt(c.getColumnIndexOrThrow("orientation"))]);
                    items.add(item);
                    c.moveToNext();
                }
            }
            c.close();
        }
        
        return items;
    }
    
    /**
     * Returns every session with this opponent, across all games.
     */
    public List<SessionItem> querySessionList(String yoUid)
    {
        return querySessions(yoUid, null, 0);
    }
    
    /**
     * msgId must be positive. A value of 0 or less adds no filter, so the first row of the whole
     * sessions table would come back.
     */
    public SessionItem findSessionByMsgId(long msgId)
    {
        SessionItem item = null;
        List<SessionItem> data = querySessions(null, null, msgId);
        if (data.size() > 0)
            item = data.get(0);
        return item;
    }
    
    public SessionItem findSessionByIds(String yoUid, String gid)
    {
        SessionItem item = null;
        List<SessionItem> data = querySessions(yoUid, gid, 0);
        if (data.size() > 0)
            item = data.get(0);
        return item;
    }
    
    /**
     * Counts this opponent's sessions that are not over and whose turn is not the opponent's,
     * which are the ones waiting on the local user. An empty or null yoUid gives 0.
     */
    public int getPendingSessionCount(String yoUid)
    {
        int count = 0;

        if (!TextUtils.isEmpty(yoUid))
        {
            List<SessionItem> sessions = querySessions(yoUid, null, 0);
            for (SessionItem session : sessions)
            {
                if (session.isOver()) continue;
                if (!session.turn.equals(yoUid))
                    count++; // my turn
            }
        }

        return count;
    }
    
    /**
     * Each non-null id and a positive msgId adds a clause, joined with AND. For example, yoUid
     * "u1" and gid "g2" give "yo_uid=? AND gid=?" with args [u1, g2]. The args list length tracks
     * whether an earlier clause exists.
     */
    private List<SessionItem> querySessions(String yoUid, String gid, long msgId)
    {
        String selection = "";
        List<String> args = new ArrayList<String>();
        if (yoUid != null)
        {
            selection += "yo_uid=?";
            args.add(yoUid);
        }

        if (gid != null)
        {
            if (args.size() > 0)
                selection += " AND ";
            selection += "gid=?";
            args.add(gid);
        }
        
        if (msgId > 0)
        {
            if (args.size() > 0)
                selection += " AND ";
            selection += "msg_id=?";
            args.add(Long.toString(msgId));
        }
        
        List<SessionItem> items = new ArrayList<SessionItem>();
        
        Cursor c = getContext().getContentResolver().query(sessionsUri, new String[] { "yo_uid",
                                                                                    "gid",
                                                                                    "msg_id",
                                                                                    "type",
                                                                                    "state",
                                                                                    "turn",
                                                                                    "me_profile",
                                                                                    "yo_profile",
                                                                                    "data",
                                                                                    "timestamp" },
                selection, args.toArray(new String[args.size()]), null);
        if (c != null)
        {
            if (c.moveToFirst())
            {
                while (!c.isAfterLast())
                {
                    SessionItem item = new SessionItem(c.getString(c.getColumnIndexOrThrow("yo_uid")),
                            c.getString(c.getColumnIndexOrThrow("gid")),
                            c.getInt(c.getColumnIndexOrThrow("msg_id")),
                            c.getString(c.getColumnIndexOrThrow("type")),
                            c.getString(c.getColumnIndexOrThrow("state")),
                            c.getString(c.getColumnIndexOrThrow("turn")),
                            c.getString(c.getColumnIndexOrThrow("me_profile")),
                            c.getString(c.getColumnIndexOrThrow("yo_profile")),
                            c.getString(c.getColumnIndexOrThrow("data")),
                            c.getString(c.getColumnIndexOrThrow("timestamp")));
                    items.add(item);
                    c.moveToNext();
                }
            }
            c.close();
        }
        
        return items;
    }
    
    /**
     * Upsert keyed on opponent uid plus game id, so there is at most one session row per pair when
     * all writes go through here.
     */
    private boolean saveSession(SessionItem item)
    {
        boolean isSuccess;
        
        ContentValues cv = new ContentValues();
        cv.put("yo_uid", item.yoUid);
        cv.put("gid", item.gid);
        cv.put("msg_id", item.msgId);
        cv.put("type", item.type);
        cv.put("state", item.state);
        cv.put("turn", item.turn);
        cv.put("data", item.data);
        cv.put("me_profile", item.meProfile);
        cv.put("yo_profile", item.yoProfile);
        cv.put("timestamp", item.timestamp);

        if (hasSession(item.yoUid, item.gid))
        {
            int rows = getContext().getContentResolver()
                    .update(sessionsUri, cv,
                            "yo_uid=? AND gid=?",
                            new String[]{item.yoUid, item.gid});
            isSuccess = rows > 0;
            Log.d(tag, "UPDATED session: " + isSuccess + "\n" + item.toString());
        }
        else
        {
            Uri uri = getContext().getContentResolver().insert(sessionsUri, cv);
            isSuccess = uri != null;
            Log.d(tag, "INSERTED session: " + isSuccess + "\n" + item.toString());
        }
        
        return isSuccess;
    }
    
    /**
     * Returns true when at least one row matched and was deleted.
     */
    public boolean deleteSession(String yoUid, String gid)
    {
        int rows = getContext().getContentResolver().delete(sessionsUri,
                "yo_uid=? AND gid=?",
                new String[] { yoUid, gid });
        boolean isSuccess = rows > 0;
        Log.d(tag, "DELETED session: " + isSuccess + "\nyoUid: " + yoUid + " gid: " + gid);
        return isSuccess;
    }
    
    private boolean hasSession(String yoUid, String gid)
    {
        boolean isExist = false;
        int count = 0;
        Cursor c = getContext().getContentResolver().query(sessionsUri, new String[] { "_id" },
                "yo_uid=? AND gid=?",
                new String[]{yoUid, gid}, null);
        if (c != null)
        {
            count = c.getCount();
            c.close();
        }
        isExist = count > 0;
        return isExist;
    }
    
    
    // SCORES
    
    public List<ScoreItem> queryScoreList(String yoUid, String gid)
    {
        String selection = "";
        List<String> args = new ArrayList<String>();
        if (yoUid != null)
        {
            selection += "yo_uid=?";
            args.add(yoUid);
        }

        if (gid != null)
        {
            if (args.size() > 0)
                selection += " AND ";
            selection += "gid=?";
            args.add(gid);
        }
        
        List<ScoreItem> items = new ArrayList<ScoreItem>();
        
        Cursor c = getContext().getContentResolver().query(scoresUri, new String[] { "yo_uid",
                                                                                    "gid",
                                                                                    "win_count",
                                                                                    "lose_count" },
                selection, args.toArray(new String[args.size()]), null);
        if (c != null)
        {
            if (c.moveToFirst())
            {
                while (!c.isAfterLast())
                {
                    ScoreItem item = new ScoreItem(c.getString(c.getColumnIndexOrThrow("yo_uid")),
                            c.getString(c.getColumnIndexOrThrow("gid")),
                            c.getInt(c.getColumnIndexOrThrow("win_count")),
                            c.getInt(c.getColumnIndexOrThrow("lose_count")));
                    items.add(item);
                    c.moveToNext();
                }
            }
            c.close();
        }
        
        return items;
    }
    
    /**
     * Upsert keyed on opponent uid plus game id; the counts are written as given, not added to
     * stored values.
     */
    public boolean updateScore(ScoreItem item)
    {
        boolean isSuccess;
        
        ContentValues cv = new ContentValues();
        cv.put("yo_uid", item.yoUid);
        cv.put("gid", item.gid);
        cv.put("win_count", item.winCount);
        cv.put("lose_count", item.loseCount);
        
        if (hasScore(item.yoUid, item.gid))
        {
            int rows = getContext().getContentResolver().update(scoresUri, cv, 
                    "yo_uid=? AND gid=?",
                    new String[] { item.yoUid, item.gid });
            isSuccess = rows > 0;
            Log.d(tag, "UPDATED score: " + isSuccess + "\n" + item.toString());
        }
        else
        {
            Uri uri = getContext().getContentResolver().insert(scoresUri, cv);
            isSuccess = uri != null;
            Log.d(tag, "INSERTED score: " + isSuccess + "\n" + item.toString());
        }
        
        return isSuccess;
    }
    
    /**
     * A null cursor counts as no score row.
     */
    private boolean hasScore(String yoUid, String gid)
    {
        boolean isExist = false;
        int count = 0;
        Cursor c = getContext().getContentResolver().query(scoresUri, new String[] { "_id" }, 
                "yo_uid=? AND gid=?",
                new String[] { yoUid, gid }, null);
        if (c != null)
        {
            count = c.getCount();
            c.close();
        }
        isExist = count > 0;
        return isExist;
    }

    // Utils
    
    private Context getContext()
    {
        // Uses the application context, so the shared instance does not hold on to any Activity.
        return MainApplication.getInstance();
    }
    
    /**
     * An empty or null player name falls back to the player1_name string; otherwise the name is
     * shortened by abbreviateName.
     */
    public static String renderStartMessage(Context context, String playerName, String gameTitle)
    {
        return context.getString(R.string.someone_started_a_new_game,
                                 TextUtils.isEmpty(playerName) ?
                                         context.getString(R.string.player1_name) : abbreviateName(playerName),
                                 gameTitle);
    }
    
    /**
     * Text for a message received from the other player, where the opponent is the actor. Unknown
     * types give an empty string.
     */
    public static String renderMessageByRemoteGameJson(Context context, String type, String otherPlayerName)
    {
        String myName = context.getString(R.string.you);
        String otherName = abbreviateName(otherPlayerName);

        String msg;

        switch (type)
        {
        case "end":
            msg = context.getString(R.string.someone_made_a_move, otherName) + "\n" + context.getString(R.string.someone_lose, myName);
            break;
        case "cancel":
            msg = context.getString(R.string.someone_cancelled_the_game, otherName); 
            break;
        case "quit":
            msg = context.getString(R.string.someone_gave_up, otherName) + "\n" + context.getString(R.string.someone_win, myName);
            break;
        case "move":
            msg = context.getString(R.string.someone_made_a_move, otherName) + "\n" + context.getString(R.string.game_play);
            break;
        default:
            msg = "";
        }

        return msg;
    }
    
    /**
     * Text for a message this device sent, where the local user is the actor, so end and quit use
     * the opposite win and lose strings from the remote version. Unknown types give an empty
     * string.
     */
    public static String renderMessageByLocalGameJson(Context context, String type, String otherPlayerName)
    {
        String myName = context.getString(R.string.you);
        String otherName = abbreviateName(otherPlayerName);

        String msg;

        switch (type)
        {
        case "end":
            msg = context.getString(R.string.someone_made_a_move, myName) + "\n" + context.getString(R.string.someone_win, myName);
            break;
        case "cancel":
            msg = context.getString(R.string.someone_cancelled_the_game, myName); 
            break;
        case "quit":
            msg = context.getString(R.string.someone_gave_up, myName) + "\n" + context.getString(R.string.someone_lose, myName);
            break;
        case "move":
            msg = context.getString(R.string.someone_made_a_move, myName) + "\n" + context.getString(R.string.waiting_for_someone, otherName);
            break;
        default:
            msg = "";
        }

        return msg;
    }
    
    /**
     * Fixed text for an outgoing game message by type, independent of names. Unknown types give an
     * empty string.
     */
    public static String renderOutgoingGameMessage(Context context, String type)
    {
        String msg;
        switch (type)
        {
        case "end":
            msg = context.getString(R.string.game_lose_message);
            break;
        case "move":
            msg = context.getString(R.string.game_move_message);
            break;
        case "cancel":
            msg = context.getString(R.string.game_cancel_message);
            break;
        case "quit":
            msg = context.getString(R.string.game_give_up_message);
            break;
        default:
            msg = "";
        }
        return msg;
    }
    
    /**
     * Names longer than 8 characters keep their first 7 and gain "...", so "Alexandria" becomes
     * "Alexand..."; names of 8 characters or fewer, and null, pass through unchanged.
     */
    private static String abbreviateName(String name)
    {
        if (name != null && name.length() > 8)
            return name.substring(0, 7) + "...";
        return name;
    }

    /**
     * Removing the stored timestamp makes the next checkForUpdate fetch the catalogue at once.
     */
    public void clearAllGameHistory()
    {
        // clear game message
        MessagesUtils.deleteAllGameMsg(MainApplication.getInstance());
        
        // clear all games, scores, sessions table
        DatabaseUtils.clearTablet(new GamesDatabase(MainApplication.getInstance()),
                new String[]{ "games", "scores", "sessions" });
        
        // clear shared pref for last update check
        PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance()).edit()
                .remove("game_list_last_update_timestamp").apply();
    }
}
