/*
 * Keeps the device's broker queue bound to the news exchanges the user subscribed to, and stores
 * arriving news as chat messages with a notification. On start it either fetches the channel list,
 * when the last fetch is over a day old, or goes straight to subscribing. A fetched list is synced
 * into the news channel table, then a content observer is registered and resubscribe runs on a
 * timer. Resubscribe diffs the table against the exchanges already bound, then connects, declares,
 * binds and consumes, moving the int state forward. A connect or bind failure disconnects, and a
 * minute later the service stops itself, which restarts it.
 */
package com.dalmemex.service.news;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalmemex.client.app.MyHandler;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.provider.NewsContract;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.provider.util.NewsUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.GetNewsFeedRequest;
import com.dalmemex.service.RestartMQReceiver;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.service.xmpp.NotificationWorker;
import com.dalmemex.util.JsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConnectThread;
import unnamed.RecoverTask;
import unnamed.ResubscribeTask;
import unnamed.MessageConsumer;
import unnamed.NewsContentObserver;

/**
 * Implements MyHandler.Callback so every message posted to handler arrives in handleMessage, which
 * drives the steps between states.
 */
public class NewsFeedService extends Service implements MyHandler.Callback {
    public static String TAG = "NewsFeedService";
    public static final String ACTION_RESTART = "restart";
    public static final String ACTION_START = "start";
    public static final String ACTION_QUERY_NEWS_FEED = "query";

    /**
     * One day, 86,400,000 ms. onStartCommand fetches the channel list again only when the stored
     * fetch time is older than this.
     */
    private final long updateInterval = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
    /**
     * 45 days, 3,888,000,000 ms, which is more than an int holds. It is passed as the queue's
     * x-expires argument, so the broker removes the queue after that long unused.
     */
    private final long queueExpiry = TimeUnit.MILLISECONDS.convert(45, TimeUnit.DAYS);
    /**
     * Requested broker heartbeat, in seconds as the RabbitMQ client takes it.
     */
    private final int heartbeatInterval = 30;
    /**
     * Wait after a connect or bind failure before recover stops the service.
     */
    private final long recoverDelay = TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS);
    /**
     * Gap before the next resubscribe pass after msgSubscribeRetry or msgResubscribed.
     */
    private final long resubscribeDelay = TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS);

    /**
     * Codes for handler messages, switched on in handleMessage; the public ones can be posted by
     * any class holding the handler.
     */
    private final int msgRequestFeed = 100;
    private final int msgRegisterObserver = 101;
    public final int msgSubscribeRetry = 102;
    private final int msgFeedResponse = 103;
    private final int msgConnectFailed = 104;
    public final int msgDisconnected = 105;

    private final int msgResubscribed = 108;
    public final int msgCloseChannel = 109;

    /**
     * Progress of the connect and bind cycle, which resubscribe uses to pick its branch.
     * stateConsuming marks a fresh connection with a consumer whose queue has not yet been
     * declared and bound.
     */
    private int state;
    private final int stateIdle = -1;
    private final int stateStarted = 0;
    private final int stateConnecting = 1;
    private final int stateConnected = 2;
    private final int stateBinding = 3;
    private final int stateBound = 4;
    private final int stateRequesting = 5;
    private final int stateConsuming = 6;

    /**
     * Flag kept for helper classes, which set and read it through setRunning and isRunning.
     */
    private boolean running = false;
    private ConnectionFactory connectionFactory = null;
    private Connection connection = null;
    private Channel channel = null;
    /**
     * Per-device queue name, "token." plus the device token, set in onCreate; every declare, bind
     * and consume uses it.
     */
    private String queueName = null;
    /**
     * Empty routing key, used for every bind and unbind.
     */
    private String routingKey = "";
    /**
     * Exchanges bound during this process's life; resubscribe diffs the table against this list.
     * exchangesToBind and exchangesToUnbind are rebuilt on each pass and applied by bindQueues.
     * staleExchanges holds subscribed exchanges the last fetched feed dropped, to be unbound on
     * the next pass.
     */
    private ArrayList<String> boundExchanges = new ArrayList<>();
    private ArrayList<String> exchangesToBind = new ArrayList<>();
    private ArrayList<String> exchangesToUnbind = new ArrayList<>();
    private ArrayList<String> staleExchanges = new ArrayList<>();

    /**
     * Shared with GetNewsFeedRequest: handleMessage puts the handler in it before the request, and
     * msgFeedResponse reads the reply from its bundle.
     */
    private final AsyncRequest.Payload requestPayload = new AsyncRequest.Payload();
    private final MyHandler handler = new MyHandler(this);
    private ContentObserver newsObserver = new NewsContentObserver(this);

    /**
     * Daemon timer for recover tasks, created in onCreate and cancelled in onDestroy;
     * scheduleRecover needs it non-null.
     */
    private Timer timer = null;
    private TimerTask recoverTask = null;

    /**
     * A separate timer, replaced on each scheduleResubscribe call because a cancelled
     * java.util.Timer accepts no new tasks.
     */
    private Timer resubscribeTimer = null;
    private TimerTask resubscribeTask = null;

    /**
     * With an unbounded LinkedBlockingQueue a ThreadPoolExecutor queues tasks rather than adding
     * threads past the core size, so tasks run one at a time on a single thread.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 5, 10, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    /*
    Access for the helper classes
     */
    public static MyHandler getHandler(NewsFeedService service) {
        return service.handler;
    }

    /**
     * Routes a delivered body to handleExchangeMessage, which is synchronized on the service, so
     * it never overlaps resubscribe or bindQueues.
     */
    public static void deliverExchangeMessage(NewsFeedService service, String exchange, String consumerTag, String msg) {
        service.handleExchangeMessage(exchange, consumerTag, msg);
    }

    /**
     * Returns the value it stored, so a caller can set and test in one expression.
     */
    public static boolean setRunning(NewsFeedService service, boolean running) {
        service.running = running;
        return running;
    }

    /**
     * Ends in stopSelf, so onDestroy tears down and starts the service again.
     */
    public static void doRecover(NewsFeedService service) {
        service.recover();
    }

    public static ThreadPoolExecutor getExecutor(NewsFeedService service) {
        return service.executor;
    }

    public static boolean isRunning(NewsFeedService service) {
        return service.running;
    }

    /**
     * Runs resubscribe, including its broker I/O, on the calling thread.
     */
    public static void doResubscribe(NewsFeedService service) {
        service.resubscribe();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        // Starts idle, the only state from which onStartCommand begins a fetch or a subscription.
        setState(stateIdle);
        // Must be set before anything declares, binds or consumes the queue.
        queueName = new String("token." + MyPhoneUtils.getDeviceUniqueToken(this));

        // Created here, so scheduleRecover works only after onCreate has run.
        timer = new Timer("MyTimer", true);

        // Arms a one-shot broadcast to RestartMQReceiver one minute from now.
        onStartNewsService();
        ConnectThread mConnectionThread = new ConnectThread(this);
        mConnectionThread.start();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();

        // Observer, broker links and timers are dropped first, because the restart below runs
        // onCreate and onStartCommand again and registers and connects from scratch.
        ContentResolver resolver = getContentResolver();
        resolver.unregisterContentObserver(newsObserver);
        disconnect();
        if (resubscribeTimer != null) {
            resubscribeTimer.cancel();
        }
        timer.cancel();

        // Every destroy, including the one recover triggers through stopSelf, ends by starting the
        // service again with ACTION_RESTART.
        Intent intent = new Intent();
        intent.setAction(NewsFeedService.ACTION_RESTART);
        intent.setClass(this, NewsFeedService.class);
        startService(intent);
    }

    public void onStartNewsService() {
        Log.d(TAG, "onStartNewsService");
        // RTC_WAKEUP takes wall-clock time, hence now plus one minute from Calendar; the alarm
        // wakes the device if it sleeps.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 1);
        Intent intent = new Intent(this, RestartMQReceiver.class);
        intent.setAction("com.dalmemex.newsservices.restar");
        // Request code 1 with FLAG_ONE_SHOT, so this PendingIntent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved()");
        // Only on API 19 is a restart scheduled, one second later on the elapsed-realtime clock;
        // other versions just call through.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            Intent restartService = new Intent(getApplicationContext(), this.getClass());
            restartService.setAction("restart");
            restartService.setPackage(getPackageName());
            PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePI);
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        // Null, so the service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.w(TAG, "onStartCommand() intent=" + intent);

        String action;
        // A START_STICKY restart delivers a null intent, so it is handled as ACTION_RESTART.
        if (intent == null) {
            action = NewsFeedService.ACTION_RESTART;
        } else {
            action = intent.getAction();
        }

        switch (action) {
            default:
                Log.w(TAG, "Unsupported action: " + action);
                break;
            case NewsFeedService.ACTION_RESTART:
            case NewsFeedService.ACTION_START:
                SharedPreferences localPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                // A missing time defaults to 0, so the first run always fetches. Example: last
                // fetch two hours ago gives 7,200,000 ms, under a day, so it subscribes now and
                // logs 79,200,000 ms till the next update.
                long elapsedTime = System.currentTimeMillis() - localPreferences.getLong("newsfeed_channel_last_update_time", 0);
                if (elapsedTime > updateInterval) {
                    // Fetch path: the feed response later posts msgRegisterObserver, so
                    // subscribing follows the fetch.
                    if (getState() == stateIdle) {
                        setState(stateRequesting);
                        handler.sendEmptyMessage(msgRequestFeed);
                    }
                } else {
                    // Subscribe without fetching; the idle check keeps a repeated start from
                    // registering and scheduling a second time.
                    if (getState() == stateIdle) {
                        setState(stateStarted);
                        Log.d(TAG, (updateInterval - elapsedTime) + "ms till next update!");
                        handler.sendEmptyMessage(msgRegisterObserver);
                    } else {
                        Log.d(TAG, "Service already started");
                    }
                }
                break;
            // Accepted, but does nothing.
            case ACTION_QUERY_NEWS_FEED:
                break;
        }

        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent.
        return Service.START_STICKY;
    }

    private boolean connect() {
        boolean isConnected = true;
        Log.d(TAG, "doConnect() " + ChatServer.RABBITMQ_CLIENT + "@" + ChatServer.RABBITMQ_URL + ":" + ChatServer.RABBITMQ_VHOST);

        // If the connection fails the state stays stateConnecting, and the caller reacts to the
        // false return.
        setState(stateConnecting);
        try {
            // A new factory is built on each call from ChatServer's broker settings.
            connectionFactory = new ConnectionFactory();
            connectionFactory.setHost(ChatServer.RABBITMQ_URL);
            connectionFactory.setVirtualHost(ChatServer.RABBITMQ_VHOST);
            connectionFactory.setUsername(ChatServer.RABBITMQ_CLIENT);
            connectionFactory.setPassword(ChatServer.RABBITMQ_CLIENT_JP);
            connectionFactory.setRequestedHeartbeat(heartbeatInterval);

            connection = connectionFactory.newConnection();
        } catch (Exception e) {
            isConnected = false;
            e.printStackTrace();
        }

        if (isConnected) {
            setState(stateConnected);
        }
        return isConnected;
    }

    private void disconnect() {
        Log.d(TAG, "doDisconnect()");
        // Set to idle first, so a later start or resubscribe pass begins again from connect.
        setState(stateIdle);
        // Channel and connection close in separate try blocks, so a failure on one still lets the
        // other close.
        try {
            if (channel != null && channel.isOpen()) {
                channel.close();
            }
        } catch (AlreadyClosedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (connection != null && connection.isOpen()) {
                connection.close();
            }
        } catch (AlreadyClosedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the connection is nulled. The closed channel object stays, and startConsuming
        // replaces it because it checks isOpen.
        connection = null;
    }

    private void recover() {
        Log.d(TAG, "doRecover()");
        // stopSelf leads to onDestroy, which restarts the service, and that restart is the
        // recovery.
        stopSelf();
    }

    private void scheduleRecover(long delay) {
        Log.d(TAG, "scheduleRecoverTask() in " + delay + "ms");
        // Cancelling and purging the pending task keeps at most one recover queued; each new
        // failure pushes it out by the full delay.
        if (recoverTask != null) {
            recoverTask.cancel();
            timer.purge();
        }
        recoverTask = new RecoverTask(this);
        timer.schedule(recoverTask, delay);
    }

    private boolean declareQueue() {
        boolean queueCreated = false;
        try {
            // Uses a short-lived channel of its own, separate from the consumer channel, and
            // closes it on success.
            Channel queueChannel = connection.createChannel();
            Log.d(TAG, "queueDelete");
            // Deleting first lets the queue be recreated empty with these arguments; the broker
            // refuses to redeclare an existing queue with different arguments.
            queueChannel.queueDelete(queueName);
            Map<String, Object> queueArgs = new HashMap<>();
            queueArgs.put("x-expires", queueExpiry);
            Log.d(TAG, "queueDeclare");
            // Durable, not exclusive, not auto-deleted. A false return makes resubscribe post
            // msgConnectFailed.
            queueChannel.queueDeclare(queueName, true, false, false, queueArgs);
            queueChannel.close();
            Log.d(TAG, "queue is ready");
            queueCreated = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return queueCreated;
    }

    private synchronized boolean bindQueues() {
        Log.d(TAG, "doBindQueue() queueName=" + queueName + " routingKey=" + routingKey);
        setState(stateBinding);
        boolean bindingSucceeded = false;
        // Returns true whenever a connection and factory exist. A failed bind or unbind of one
        // exchange is only logged, and boundExchanges keeps its old entry for it, so the next
        // resubscribe diff tries that exchange again.
        if (connection != null && connectionFactory != null) {
            bindingSucceeded = true;
            Channel bindChannel = null;

            // Unbinds run before binds. The channel is reopened when needed, because a broker
            // error on one exchange closes the channel for the rest.
            for (String exchange : exchangesToUnbind) {
                try {
                    if (bindChannel == null || !bindChannel.isOpen()) {
                        bindChannel = connection.createChannel();
                    }
                    Log.d(TAG, "unbind()" + exchange);
                    bindChannel.queueUnbind(queueName, exchange, routingKey);
                    boundExchanges.remove(exchange);
                } catch (Exception e) {
                    Log.w(TAG, exchange + " failed");
                    e.printStackTrace();
                }
            }
            for (String exchange : exchangesToBind) {
                try {
                    if (bindChannel == null || !bindChannel.isOpen()) {
                        bindChannel = connection.createChannel();
                    }
                    Log.d(TAG, "bind() " + exchange);
                    bindChannel.queueBind(queueName, exchange, routingKey);
                    boundExchanges.add(new String(exchange));
                } catch (Exception e) {
                    Log.w(TAG, exchange + " failed");
                    e.printStackTrace();
                }
            }
            if (bindChannel != null && bindChannel.isOpen()) {
                try {
                    bindChannel.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Set even if some exchanges failed, so later resubscribe passes take the stateBound
            // branch.
            setState(stateBound);
        }
        return bindingSucceeded;
    }

    private boolean startConsuming() {
        boolean isConsuming = true;
        // Returns true without doing anything when the consumer channel is already open, so
        // calling it on every pass adds no second consumer.
        if (channel == null || !channel.isOpen()) {
            try {
                channel = connection.createChannel();
                // Prefetch 1 with autoAck false: the broker keeps at most one unacknowledged
                // message outstanding on this channel.
                channel.basicQos(1);
                channel.basicConsume(queueName, false, new MessageConsumer(this, channel));
                Log.d(TAG, "consume now!");
            } catch (Exception e) {
                isConsuming = false;
                e.printStackTrace();
            }
        }
        return isConsuming;
    }

    private synchronized void resubscribe() {
        Log.d(TAG, "doResubscribe()");

        String[] columns = new String[]{
                "subscribed",
                "exchange_id_index"};

        // Both lists are rebuilt on every pass, under the same lock bindQueues uses.
        exchangesToBind.clear();
        exchangesToUnbind.clear();

        Cursor channels =
                getContentResolver().query(NewsContract.NewsChannel.CONTENT_URI, columns, null, null, null);
        if (channels != null) {
            if (channels.moveToFirst()) {
                String exchangeId;
                boolean subscribed;
                int exchangeIndexCol = channels.getColumnIndexOrThrow("exchange_id_index");
                int subscribedCol = channels.getColumnIndexOrThrow("subscribed");
                int count = channels.getCount();
                for (int i = 0; i < count; ++i) {
                    exchangeId = channels.getString(exchangeIndexCol);
                    subscribed = channels.getInt(subscribedCol) != 0;

                    // Diffs the table against boundExchanges. Example: bound {a, b} with rows a=1,
                    // b=0, c=1 gives unbind {b} and bind {c}, and leaves a alone.
                    if (boundExchanges.contains(exchangeId)) {
                        if (!subscribed) {
                            exchangesToUnbind.add(new String(exchangeId));
                        }
                    } else {
                        if (subscribed) {
                            exchangesToBind.add(new String(exchangeId));
                        }
                    }
                    channels.moveToNext();
                }
            }
            channels.close();
        }

        // Subscribed exchanges that vanished from the last fetched feed are added to the unbinds,
        // then the list is cleared.
        for (String exchange : staleExchanges) {
            exchangesToUnbind.add(new String(exchange));
        }
        staleExchanges.clear();

        switch (getState()) {
            default:
                Log.w(TAG, "unexpected state " + getState());
                break;
            case stateIdle:
            case stateStarted:
            case stateConnecting:
            case stateConnected:
            case stateBinding:
            case stateRequesting:
                // Any state before consuming opens a new connection and attaches a consumer
                // without declaring or binding. The state becomes stateConsuming whatever
                // startConsuming returns, and msgResubscribed brings another pass 5 s later, which
                // declares and binds.
                if (connect()) {
                    startConsuming();
                    setState(stateConsuming);
                    handler.sendEmptyMessage(msgResubscribed);
                } else {
                    Log.w(TAG, "Connection failed");
                    handler.sendEmptyMessage(msgConnectFailed);
                }
                break;
            case stateConsuming:
                // The case falls through on purpose: once the queue is declared, the same pass
                // binds it as stateBound would.
                // The consumer's channel is closed before the queue is deleted, so the broker
                // cancels nothing and startConsuming below attaches a new consumer.
                try {
                    if (channel != null && channel.isOpen()) {
                        channel.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!declareQueue()) {
                    handler.sendEmptyMessage(msgConnectFailed);
                    break;
                }
                // queue is declared, go on binding it
            case stateBound:
                // Applies the diff and makes sure a consumer is attached. bindQueues leaves the
                // state at stateBound, so later passes come back here.
                if (bindQueues()) {
                    startConsuming();
                } else {
                    handler.sendEmptyMessage(msgConnectFailed);
                }
                break;
        }
    }

    private void scheduleResubscribe(long delay) {
        Log.d(TAG, "scheduleResubscribeTask() in " + delay + "ms");
        // The old timer and task are cancelled, so only the most recently scheduled pass runs. A
        // new Timer is needed because a cancelled one rejects new tasks.
        if (resubscribeTimer != null) {
            resubscribeTimer.cancel();
        }
        resubscribeTimer = new Timer("resubscribeTimer", true);
        if (resubscribeTask != null) {
            resubscribeTask.cancel();
        }
        resubscribeTask = new ResubscribeTask(this);
        resubscribeTimer.schedule(resubscribeTask, delay);
    }

    private synchronized void handleExchangeMessage(String exchange, String consumerTag, String msg) {
        Log.d(TAG, "exchange=\"" + exchange + "\" msg=\"" + msg + "\"");

        try {
            // Fields are read by name from the message body; a JSONException drops the message
            // after logging it.
            JSONObject json = new JSONObject(msg);
            String channelId = JsonHelper.getStringFromJson(json, "channelId");
            String msgId = JsonHelper.getStringFromJson(json, "msg_Id");
            String title = JsonHelper.getStringFromJson(json, "title");
            int[] category = JsonHelper.getIntArrayFromJson(json, "category");
            String body = JsonHelper.getStringFromJson(json, "body");
            String thumbnail = JsonHelper.getStringFromJson(json, "thumbnail");
            int media_type = JsonHelper.getIntFromJson(json, "media_type");
            String media = JsonHelper.getStringFromJson(json, "media");
            String url = JsonHelper.getStringFromJson(json, "url");
            String created_at = JsonHelper.getStringFromJson(json, "created_at");
            long timestamp = JsonHelper.getLongFromJson(json, "timestamp");
            // A non-empty title is prefixed to the text. Example: title "Rain" and body "Storm
            // ahead" store "Rain : Storm ahead".
            if (!TextUtils.isEmpty(title)) {
                body = title + " : " + body;
            }

            // Deduplicates by msg_Id against the packet ids of stored messages, so a redelivered
            // message is neither stored nor notified twice.
            Cursor c = MessagesUtils.getMessageByPacketID(getApplicationContext(), msgId,
                    new String[]{"_id"});
            boolean isExist = false;
            if (c != null) {
                isExist = c.getCount() > 0;
                c.close();
            }
            if (!isExist) {
                // Stored under the news JID as both sender and chat, then shown as a notification
                // with the same text.
                MessagesUtils.saveIncomingMessage(this,
                        ChatsContract.News.DALMEMEX_NEWS_JID,
                        null,
                        ChatsContract.News.DALMEMEX_NEWS_JID,
                        3,
                        timestamp,
                        msgId,
                        0,
                        body,
                        0,
                        null,
                        null,
                        null,
                        0,
                        null);
                NotificationWorker.getInstance().show(getApplicationContext(), body);
            } else {
                Log.d(TAG, "duplicate message, msgid = ", msgId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleNewsFeedList(String result) {
        Log.d(TAG, "handleNewsFeedList() " + result);
        try {
            ContentResolver resolver = getContentResolver();
            String exchangeIdIndex, exchange_id, title, img_url, description, available_countries;

            JSONArray feeds;
            staleExchanges.clear();
            JSONObject jsonObject = JsonHelper.stringToJSONObject(result);
            feeds = JsonHelper.getJSONArrayFromJson(jsonObject, "feeds");

            SharedPreferences localPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String oldJsonHash = localPreferences.getString("newsfeed_json_hash", null);
            // String.hashCode of the raw response serves as a version tag. When the text is the
            // same as last time, the table rewrite is skipped, but the fetch time is still stored.
            String jsonHash = Integer.toString(result.hashCode());
            if (jsonHash.equals(oldJsonHash)) {
                Log.d(TAG, "DB is up-to-date.");
            } else {
                // Seeds staleExchanges with every subscribed exchange, and each one found again in
                // the feed is removed below. Example: subscribed {x, y} and a feed with only x
                // leave {y}, which the next resubscribe unbinds.
                Cursor channels =
                        resolver.query(NewsContract.NewsChannel.CONTENT_URI, new String[]{"exchange_id_index"}, "subscribed!=0", null, null);
                if (channels != null) {
                    if (channels.moveToFirst()) {
                        int exchangeIndexCol = channels.getColumnIndexOrThrow("exchange_id_index");
                        int count = channels.getCount();
                        for (int i = 0; i < count; ++i) {
                            String exchangeId = channels.getString(exchangeIndexCol);
                            staleExchanges.add(new String(exchangeId));
                            channels.moveToNext();
                        }
                    }
                    channels.close();
                }

                int count = feeds.length();
                for (int i = 0; i < count; ++i) {
                    JSONObject feed = feeds.getJSONObject(i);
                    exchangeIdIndex = JsonHelper.getStringFromJson(feed, "exchange_id_index");
                    // Entries without an exchange_id_index are skipped and not written.
                    if (TextUtils.isEmpty(exchangeIdIndex)) {
                        Log.w(TAG, "Empty exchangeIdIndex!");
                    } else {
                        exchange_id = JsonHelper.getStringFromJson(feed, "exchange_id");
                        title = JsonHelper.getStringFromJson(feed, "title");
                        img_url = JsonHelper.getStringFromJson(feed, "img_url");
                        available_countries = JsonHelper.getStringFromJson(feed, "available_countries");
                        description = JsonHelper.getStringFromJson(feed, "description");

                        // An existing row, found by exchange_id, is deleted and added again with
                        // its old subscribed flag and the new hash. New channels start
                        // unsubscribed.
                        int subscribed = 0;
                        long localId = NewsUtils.getId(this, exchange_id);
                        if (-1 != localId) {
                            subscribed = NewsUtils.getNewsSubscribed(this, localId);
                            NewsUtils.deleteNewsChannel(this, localId);
                            staleExchanges.remove(exchangeIdIndex);
                        }
                        NewsUtils.addNewsChannel(this, subscribed, exchange_id, exchangeIdIndex, title, img_url,
                                available_countries, description, jsonHash);
                    }
                }

                // Runs after every entry is written, and its count is only logged. The hash is
                // saved only after this, so a failure earlier makes the next fetch rewrite the
                // table again.
                int deleteCount = NewsUtils.deleteUnmatchedNewsChannels(this, jsonHash);
                Log.d(TAG, "new/update=" + count + " delete=" + deleteCount);
                localPreferences.edit()
                        .putString("newsfeed_json_hash", jsonHash)
                        .commit();
            }
            // Stored only when the try block gets this far, so a failed parse leaves the old time
            // and the next start fetches again.
            localPreferences.edit()
                    .putLong("newsfeed_channel_last_update_time", System.currentTimeMillis())
                    .commit();
            // Both the success and failure paths post msgRegisterObserver, so subscribing goes
            // ahead even when the feed could not be applied.
            handler.sendEmptyMessage(msgRegisterObserver);
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(msgRegisterObserver);
        }
    }

    /*
    Callback
     */
    @Override
    public void handleMessage(Message msg) {
        Log.d(TAG, "what=" + msg.what + " mState=" + getState());
        switch (msg.what) {
            default:
                break;
            case msgRequestFeed:
                // The request gets the service handler and answers with msgFeedResponse.
                requestPayload.handler = handler;
                GetNewsFeedRequest.start(this, requestPayload, msgFeedResponse);
                break;
            case msgRegisterObserver:
                ContentResolver resolver = getContentResolver();
                // Observes the channel table and its descendant URIs. Unless the state is already
                // bound, a resubscribe is scheduled 1 ms out and runs on the resubscribe timer's
                // thread.
                resolver.registerContentObserver(
                        NewsContract.NewsChannel.CONTENT_URI, true, newsObserver);
                int state = getState();
                if (state != stateBound) {
                    scheduleResubscribe(1);
                }
                break;
            case msgSubscribeRetry:
            case msgResubscribed:
                scheduleResubscribe(resubscribeDelay);
                break;
            case msgFeedResponse:
                if (requestPayload != null && requestPayload.bundle != null) {
                    // The response string comes from the bundle the request filled in the shared
                    // payload.
                    String response = requestPayload.bundle.getString("response");
                    handleNewsFeedList(response);
                }
                break;
            case msgConnectFailed:
            case msgDisconnected:
                // disconnect sets idle. The recover a minute later stops the service, and
                // onDestroy starts it again.
                disconnect();
                scheduleRecover(recoverDelay);
                break;
            case msgCloseChannel:
                try {
                    // Closes only the consumer channel and keeps the connection; the next
                    // startConsuming opens a new channel.
                    if (channel != null && channel.isOpen()) {
                        channel.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /*
    Getters / Setters
     */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
