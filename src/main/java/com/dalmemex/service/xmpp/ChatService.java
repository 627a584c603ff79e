/*
 * Runs a sticky Android service that keeps one XMPP session, held by a Smackable adapter, and
 * exposes it to client components through the IChatService binder. connect2 starts a background
 * thread that builds the adapter and connects. The thread posts its outcome to mainHandler, where
 * onConnectionEstablished or onConnectionFailed updates the shared connected, connectionState and
 * reconnectDelay fields. After a failure, the service either drops the adapter (no network) or
 * arms an AlarmManager broadcast that ReconnectAlarmReceiver turns back into connect2. Adapter
 * events are relayed by the broadcast helpers to four RemoteCallbackList registries, which must be
 * wired to each new adapter, because connect2 unregisters the old listeners and createSmackAdapter
 * registers fresh ones.
 */
package com.dalmemex.service.xmpp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.controller.SessionTools;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.exceptions.MyXMPPException;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.service.MyBroadcastReceiver;
import com.dalmemex.service.maintain.MaintainServices;
import com.dalmemex.service.xmpp.iq.response.group.CreateGroupResponse;
import com.dalmemex.service.xmpp.iq.response.group.GroupInfoResponse;
import com.dalmemex.service.xmpp.iq.response.group.InviteMembersResponse;
import com.dalmemex.service.xmpp.iq.response.group.KickMemberResponse;
import com.dalmemex.service.xmpp.iq.response.group.LeaveGroupResponse;
import com.dalmemex.service.xmpp.iq.response.group.SetGroupIconResponse;
import com.dalmemex.service.xmpp.iq.response.group.SetGroupNameResponse;
import com.dalmemex.util.GcmUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.Network;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

import unnamed.NotificationHelper;

/**
 * Names used here but not declared in the class, such as mConfig, SERVICE_NOTIFICATION,
 * notifyClient, clearNotification and clearAllNotification, are inherited from GenericService's
 * side of the hierarchy, whose lifecycle methods are chained through super.
 */
public class ChatService extends GenericService {


    public static final String TAG = "CS Service";

    public static final String ACTION = "COM.DALMEMEX.CHATSERVICE";

    /**
     * Start action handled in onStartCommand: it resets reconnectDelay to 5 and calls connect2(0)
     * without touching reconnectEnabled.
     */
    public static final String ACTION_RECONNECT = "COM.DALMEMEX.CHATSERVICE.RECONNECT";

    /**
     * Start action that reports a failure with code -2 when an attempt is running or a session is
     * up, and does nothing otherwise.
     */
    public static final String ACTION_DISCONNECT = "COM.DALMEMEX.CHATSERVICE.DISCONNECT";

    /**
     * Start action that pings the server only when the adapter exists and is authenticated.
     */
    public static final String ACTION_PING = "COM.DALMEMEX.CHATSERVICE.PING";

    /**
     * Start action for an incoming push: it connects with type 1 only if there is no authenticated
     * adapter.
     */
    public static final String ACTION_ACTIVITE_RECEIVE_PUSH = "COM.DALMEMEX.CHATSERVICE.USER.ACTIVE.RECEIVE_PUSH";
    /**
     * No branch of onStartCommand matches this action, so such an intent goes through the default
     * start branch.
     */
    public static final String ACTION_USER_ACTIVE_RECONNECT = "COM.DALMEMEX.CHATSERVICE.USER.ACTIVE.RECONNECT";

    // connection status variables
    private AtomicBoolean connected = new AtomicBoolean(false);

    /**
     * Gate for automatic reconnection: onConnectionFailed schedules an alarm only while it is
     * true, and ReconnectAlarmReceiver ignores alarms while it is false. In this class only
     * manualDisconnect sets it to false.
     */
    private AtomicBoolean reconnectEnabled = new AtomicBoolean(false);

    /**
     * Holds either a ConnectionState constant or whatever raw code was passed to
     * onConnectionFailed, for example -2 from the disconnect action. The binder's
     * getConnectionState returns it only when the service is neither authenticated nor
     * reconnecting with network.
     */
    private int connectionState = ConnectionState.OFFLINE;
    /**
     * Non-null while a connection attempt runs; connect2 refuses to start a second attempt until
     * the worker or performDisconnect clears it.
     */
    private Thread connectingThread;

    // reconnection management
    private int reconnectDelay = 5;
    /**
     * Built once in onCreate and reused, so each new AlarmManager.set replaces the pending
     * reconnect alarm, and the cancel in onDestroy hits the same alarm.
     */
    private PendingIntent reconnectPendingIntent;
    /**
     * Its action must match the IntentFilter registered in onCreate, or the alarm broadcast would
     * never reach reconnectReceiver.
     */
    private Intent reconnectIntent = new Intent("COM.DALMEMEX.CHATSERVICE.RECONNECT_ALARM");
    private BroadcastReceiver reconnectReceiver = new ReconnectAlarmReceiver();

    // Smack connection to XMPP
    private Smackable smackAdapter;
    // notification support

    private NotificationHelper notificationHelper = null;

    /**
     * Created when the service object is constructed, which Android does on the main thread, so
     * every posted Runnable runs there. This serializes state changes and callback broadcasts
     * coming from the worker thread and from the adapter.
     */
    private Handler mainHandler = new Handler();

    // the binding interface to this service
    private IChatService.Stub serviceBinder;

    /**
     * Registries for the four kinds of client listeners. RemoteCallbackList drops an entry when
     * its client process dies, and beginBroadcast/finishBroadcast must bracket each iteration.
     */
    private RemoteCallbackList<IChatServiceCallback> chatCallbacks = new RemoteCallbackList<IChatServiceCallback>();
    private RemoteCallbackList<IChatServiceIQCallBack> iqCallbacks = new RemoteCallbackList<IChatServiceIQCallBack>();
    private RemoteCallbackList<IGroupChatCallback> groupChatCallbacks = new RemoteCallbackList<>();
    private RemoteCallbackList<ISpecialMessageListener> specialMessageListeners = new RemoteCallbackList<>();


    /**
     * Chat currently shown by the client, set through the binder. onNewMessage skips notifications
     * for senders whose address starts with this value.
     */
    protected String mActiveJid = null;
    protected int mActiveChatType = -1;

    // ========================================
    // BIND & UNBIND
    // ========================================

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the stub built in onCreate, so binding before onCreate has run is not possible.
        Log.v(TAG, "onBind from: ", intent.getDataString());
        super.onBind(intent);
        return serviceBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v(TAG, "onRebind from: ", intent.getDataString());
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "onUnbind from: ", intent.getDataString());
        // do return true, then onRebind is called!
        return true;
    }

    // ========================================
    // CREATE
    // ========================================

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        super.onCreate();

        // The binder must exist before any client binds, because onBind just returns this field.
        createServiceBinder();

        // create a reconnection mechanism (delay grows by 1s up to 30s)
        reconnectPendingIntent = PendingIntent.getBroadcast(this, 0, reconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Registered with the same action string as reconnectIntent; onDestroy unregisters it
        // after performDisconnect.
        registerReceiver(reconnectReceiver, new IntentFilter("COM.DALMEMEX.CHATSERVICE.RECONNECT_ALARM"));
        reconnectEnabled.set(true);

        MyBroadcastReceiver.initNetworkStatus(getApplicationContext());

        // reconnectEnabled was set true just above, so the service always starts itself here. The
        // intent carries no action, so onStartCommand takes its default branch and begins the
        // first connection.
        if (reconnectEnabled.get()) {
            Intent intent = new Intent(this, ChatService.class);
            intent.setData(Uri.parse(getClass().getName()));
            startService(intent);
        }
        notificationHelper = NotificationHelper.getInstance();

        // Maps server-side close events onto postConnectionFailed with distinct states; the
        // remaining reconnect notifications are only logged.
        mConnectionListener = new ConnectionListener() {

            @Override
            public void connected(XMPPConnection xmppConnection) {
            }

            @Override
            public void authenticated(XMPPConnection xmppConnection) {
            }

            @Override
            public void connectionClosed() {
                Log.e(TAG, "XMPP Connection:  connectionClosed()");
                postConnectionFailed(ConnectionState.CLOSED_BY_SERVER);
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                Log.e(TAG, "XMPP Connection:  connectionClosedOnError(", e.toString(), ")");
                postConnectionFailed(ConnectionState.CLOSED_ON_ERROR);
            }

            @Override
            public void reconnectingIn(int seconds) {
                Log.e(TAG, "XMPP Connection:  reconnectingIn(", seconds, " seconds)");
            }

            @Override
            public void reconnectionSuccessful() {
                Log.e(TAG, "XMPP Connection:  reconnectionSuccessful()");
            }

            @Override
            public void reconnectionFailed(Exception e) {
                Log.e(TAG, "XMPP Connection:  reconnectionFailed(", e.toString(), ")");
            }
        };
    }


    public ConnectionListener mConnectionListener;

    @Override
    public void onDestroy() { // service destroyed
        Log.v(TAG, "onDestroy");
        super.onDestroy();

        // Cancelling the pending reconnect alarm keeps ReconnectAlarmReceiver from firing connect2
        // on a destroyed service.
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(reconnectPendingIntent);

        // kill unregisters every client and makes the registry reject further registrations, so
        // later broadcasts reach nobody.
        chatCallbacks.kill();

        iqCallbacks.kill();

        groupChatCallbacks.kill();

        specialMessageListeners.kill();

        // Detaches the adapter and interrupts any attempt before the receiver is unregistered.
        performDisconnect();

        unregisterReceiver(reconnectReceiver);


        // Explicit intent with no action, so the restarted instance takes the default branch of
        // onStartCommand and reconnects.
        Intent intent = new Intent();
        intent.setClass(this, ChatService.class);
        startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which START_STICKY restarts can deliver, leaves action null and falls
        // through to the default branch.
        String action = null;
        if (intent != null) {
            String packageName = intent.getDataString();
            action = intent.getAction();
            Log.v(TAG, "onStartCommand: ", action, " by ", packageName);
        } else {
            Log.v(TAG, "onStartCommand: null intent");
        }

        if (ACTION_DISCONNECT.equals(action)) {
            // user want disconnect
            if (connectingThread != null || connected.get()) {
                // -2 is stored as connectionState and broadcast as "not connected". Whether an
                // alarm follows is decided by reconnectEnabled and network state in
                // onConnectionFailed.
                onConnectionFailed(-2);
                return START_STICKY;
            } else {
                // user disconnect but in idle status ... do nothing.
                return START_STICKY;
            }

        } else if (ACTION_RECONNECT.equals(action)) {
            // user want re connect, reset counter first.
            this.reconnectDelay = 5;
            connect2(0);
            return START_STICKY;
        } else if (ACTION_PING.equals(action)) {
            // keep alive: ping the server
            if (smackAdapter != null && smackAdapter.isAuthenticated()) {
                smackAdapter.sendServerPing();
            }
            return START_STICKY;
        } else if (ACTION_ACTIVITE_RECEIVE_PUSH.equals(action)) {
            // if we receive a push notification, and we are not connected to the server, try to reconnect
            if (AccountManager.getInstance().isValidUser()) {
                if (smackAdapter != null) {
                    if (!smackAdapter.isAuthenticated()) {
                        reconnectEnabled.set(true);
                        reconnectDelay = 5;
                        connect2(1);
                        MainApplication.getInstance().setResumeFromBackground(true);
                    }
                } else {
                    reconnectEnabled.set(true);
                    reconnectDelay = 5;
                    connect2(1);
                    MainApplication.getInstance().setResumeFromBackground(true);
                }
                // Runs for any valid user, even when the session is already authenticated.
                MainApplication.getInstance().startDemonServicesAtBackground();
            }

            return START_STICKY;

        } else {
            boolean sentToBackground = MainApplication.getInstance().isApplicationSentToBackgroundWithOutPopup();
            // Equivalent to !sentToBackground || !gcmDevice. Example: in the background on a GCM
            // device it does not connect and leaves the connection to push. In the background
            // without GCM, or in the foreground, it resets the delay to 5 and connects.
            if (!sentToBackground || (sentToBackground && !GcmUtils.isGcmEnableDevice(getApplicationContext()))) {
                reconnectEnabled.set(true);
                reconnectDelay = 5;
                connect2(0);
            }

        }
        // Reached only by the default branch, and only for a valid user.
        if (AccountManager.getInstance().isValidUser()) {
            Intent syncStatIntent = new Intent(getApplicationContext(), MaintainServices.class);
            syncStatIntent.setAction("com.dalmemex.schedule.sync_stat");
            syncStatIntent.setData(Uri.parse(getClass().getName()));
            getApplicationContext().startService(syncStatIntent);
        }

        XmppTimeUtils.getInstance().init();

        // Session recovery runs after connect2 has only started its thread, so it does not wait
        // for the connection.
        if (SessionTools.getInstance().needRecoverySessionData()) {
            SessionTools.getInstance().recoverySession();
        }

        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the task is swiped away, the session is killed and the badge is cleared before the
        // adapter is detached. performDisconnect may still schedule a reconnect alarm if
        // reconnectEnabled is true.
        SessionTools.getInstance().forceKillSession();
        if (smackAdapter != null) {
            smackAdapter.clearBadgeCount();
            performDisconnect();
        }
        // Only on API 19: a one-shot service PendingIntent with request code 1 restarts this
        // service one second later on the elapsed-realtime clock.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
            restartServiceIntent.setPackage(getPackageName());
            //restartService
            PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1
                    , restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmService.set(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 1000,
                    restartServicePendingIntent);
        }
    }

    // ===========================================================
    // INTERNAL METHODS
    // ===========================================================

    private void connect2(final int connectType) {
        Log.v(TAG, "doConnect()");
        // Precondition: a valid account. Otherwise no thread starts and connectionState is left
        // unchanged.
        if (!AccountManager.getInstance().isValidUser()) {
            Log.d(TAG, "user not register yet don't connect to server.");
            return;
        }
        // Only one attempt at a time. A second call while the thread is alive is dropped, and its
        // connectType is lost.
        if (connectingThread != null) {
            Log.d(TAG, "mConnectingThread != null , a connection is still going on!");
            return;
        }

        // Set before the thread starts, so getConnectionState reports CONNECTING even before the
        // adapter exists.
        this.connectionState = ConnectionState.CONNECTING;

        // try to connect asynchronously - would "onConnectionEstablished" its
        // done
        if (smackAdapter != null) {
            // Unhooks the previous adapter's listeners so its late events cannot reach clients.
            // The field itself is replaced later, on the worker thread, by createSmackAdapter.
            smackAdapter.unRegisterCallback();
        }

        if (smackAdapter != null) {
            smackAdapter.unRegisterIQCallback();
        }

        if (smackAdapter != null) {
            smackAdapter.unregisterGroupChatCallback();
        }

        if (smackAdapter != null) {
            smackAdapter.unregisterSpecialMessageListener();
        }

        connectingThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Runs on the worker thread and assigns smackAdapter there; the main thread
                    // and binder methods read the same field.
                    createSmackAdapter();
                    //register smackAdapter callback and specify internal callback
                    if (smackAdapter == null || !smackAdapter.doConnect(connectType)) {

                        postConnectionFailed(ConnectionState.XMPP_FAILED);

                    } else {

                        postConnectionEstablished();

                    }
                } catch (MyXMPPException e) {
                    Log.e(TAG, "MyXMPPException in doConnect():");
                    postConnectionFailed(ConnectionState.XMPP_FAILED);
                    e.printStackTrace();
                } finally {
                    // Inside this anonymous Thread, this is the thread itself, the same monitor
                    // performDisconnect locks around interrupt/join. The field is cleared only if
                    // no newer attempt has replaced it.
                    synchronized (this) {
                        if (connectingThread == this) {
                            connectingThread = null;
                        }
                    }
                }
            }
        };
        connectingThread.start();
    }

    /**
     * Moves the success handling from the worker thread onto mainHandler.
     */
    private void postConnectionEstablished() {
        mainHandler.post(new Runnable() {
            public void run() {
                onConnectionEstablished();
            }
        });
    }

    /**
     * Success resets the backoff to 5 seconds, re-enables reconnection and tells chat callbacks
     * connected=true.
     */
    private void onConnectionEstablished() {
        Log.v(TAG, "connectionEstablished()");
        // reset the connection delay counter
        this.reconnectEnabled.set(true);
        this.reconnectDelay = 5;
        this.connectionState = ConnectionState.ONLINE;
        this.connected.set(true);
        broadcastConnectionStatus(true, true);
    }

    /**
     * Used from the worker thread and adapter callbacks so that onConnectionFailed always runs on
     * the main thread.
     */
    private void postConnectionFailed(final int reason) {
        mainHandler.post(new Runnable() {
            public void run() {
                onConnectionFailed(reason);
            }
        });
    }

    /**
     * Records errorCode as the state, broadcasts it, then picks one of three paths. With no
     * network, the adapter is dropped and no alarm is set. With network and reconnection enabled,
     * an alarm is armed. Otherwise the service notification is cancelled.
     */
    private void onConnectionFailed(int errorCode) {
        Log.e(TAG, "connectionFailed(, ", errorCode, " )");

        this.connectionState = errorCode;
        this.connected.set(false);
        broadcastConnectionStatus(false, reconnectEnabled.get());

        // With no network the delay resets to 5 and the adapter is discarded, so the next connect2
        // builds a fresh one.
        if (!Network.isConnected(this)) {
            Log.e(TAG, "connectionFailed(): no network!");
            this.reconnectDelay = 5;
            this.connectionState = ConnectionState.NO_NETWORK;

            if (smackAdapter != null) {
                smackAdapter.unRegisterCallback();
                smackAdapter.unRegisterIQCallback();
                smackAdapter.unregisterGroupChatCallback();
                smackAdapter.unregisterSpecialMessageListener();
                smackAdapter = null;
            }


            MyBroadcastReceiver.initNetworkStatus(getApplicationContext());
        } else if (reconnectEnabled.get()) {
            // Example: an XMPP_FAILED failure arms a 30 s alarm and leaves the delay at 30. Other
            // codes give 5 s, then 6, 7 and so on up to 30 on successive failures without a
            // success in between.
            if (ConnectionState.XMPP_FAILED == errorCode) {
                reconnectDelay = 30;
            }
            this.connectionState = ConnectionState.CONNECTING;
            Log.e(TAG, "connectionFailed(): registering reconnect in " + reconnectDelay + "s");
            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP wakes the device. The largest offset is 30 * 1000 ms, so the int
            // multiplication stays small.
            alarmMgr.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + reconnectDelay * 1000,
                    reconnectPendingIntent);

            // Next reconnect will plus 1 second, until 30 seconds.
            reconnectDelay++;

            if (reconnectDelay > 30) {
                reconnectDelay = 30;
            }
        } else {
            // Reached after manualDisconnect (reconnectEnabled false) when network is present.
            Log.d(TAG, "connectionFailed(): no reconnect!");
            notificationHelper.cancelNotification(this, SERVICE_NOTIFICATION);
        }
    }

    /**
     * Disabling reconnection first makes the onConnectionFailed call inside performDisconnect take
     * the no-reconnect branch and cancel the notification.
     */
    public void manualDisconnect() {

        Log.v(TAG, "manualDisconnect()");
        this.reconnectEnabled.set(false);

        this.performDisconnect();
    }

    /**
     * Called from onDestroy, onTaskRemoved, manualDisconnect and the adapter's connectionClosed
     * callback. It ends through onConnectionFailed(OFFLINE), which still arms a reconnect alarm
     * when reconnection is enabled and the network is up.
     */
    public void performDisconnect() {

        Log.v(TAG, "performDisconnect()");
        // A local copy is needed because the worker thread may null the field concurrently.
        final Thread thread = connectingThread;
        if (thread != null) {
            synchronized (thread) {
                try {
                    thread.interrupt();
                    // Waits at most 50 ms. The field is cleared in finally either way, unless a
                    // new attempt has already replaced it, so a slow thread may still be running
                    // while a new attempt starts.
                    thread.join(50);
                } catch (InterruptedException e) {
                    Log.e(TAG, "doDisconnect: failed catching connecting thread");
                } finally {
                    if (connectingThread == thread) {
                        connectingThread = null;
                    }
                }
            }
        }

        // Unregisters all four listener kinds, then drops the reference so the binder methods fall
        // into their no-adapter paths.
        if (smackAdapter != null) {
            smackAdapter.unRegisterCallback();
            smackAdapter.unRegisterIQCallback();
            smackAdapter.unregisterGroupChatCallback();
            smackAdapter.unregisterSpecialMessageListener();
            smackAdapter = null;
        }

        onConnectionFailed(ConnectionState.OFFLINE);

        notificationHelper.cancelNotification(this, SERVICE_NOTIFICATION);

    }

    /**
     * A NullPointerException from the SmackableImp constructor leaves smackAdapter null, and
     * connect2 then reports XMPP_FAILED. The four listeners are registered only after construction
     * succeeds, since each register helper dereferences the adapter.
     */
    private void createSmackAdapter() {
        Log.v(TAG, "createAdapter()");
        try {
            smackAdapter = new SmackableImp(mConfig,
                    this.getContentResolver(), this);
        } catch (NullPointerException e) {
            e.printStackTrace();
            smackAdapter = null;
            return;
        }
        registerChatCallback();
        registerIQListener();
        registerGroupChatListener();
        registerSpecialMessageListener2();
    }

    private void createServiceBinder() {
        // Stub methods run on the caller's binder thread, not on mainHandler. Most calls are
        // forwarded to the adapter and silently ignored when there is none.
        serviceBinder = new IChatService.Stub() {

            public void registerCallback(IChatServiceCallback cb) {
                if (cb != null) chatCallbacks.register(cb);
            }

            public void unregisterCallback(IChatServiceCallback cb) {
                if (cb != null) chatCallbacks.unregister(cb);
            }

            // Unlike the reconnect intent, this does not reset reconnectDelay, so the backoff from
            // earlier failures carries over.
            public void connect() {
                reconnectEnabled.set(true);
                connect2(0);
            }

            @Override
            public void updateConnectionType(int connectionType) {
                if (smackAdapter != null) {
                    smackAdapter.updateConnectionType(connectionType);
                }
            }

            public void disconnect() {
                manualDisconnect();
            }

            // Precedence: authenticated wins, then "reconnecting with network" reports CONNECTING,
            // then the stored state. Example: after a failure with code -2, network up and
            // reconnection enabled, clients see CONNECTING rather than -2.
            public int getConnectionState() {
                if (smackAdapter != null && smackAdapter.isAuthenticated()) {
                    return ConnectionState.AUTHENTICATED;

                } else if ((reconnectEnabled.get() && Network.isConnectedOrConnecting(ChatService.this))) {
                    return ConnectionState.CONNECTING;
                } else {
                    return connectionState;
                }

            }

            @Override
            public boolean isAuthenticated() throws RemoteException {
                // Reports false when there is no adapter yet, for example while the first attempt
                // is still building it.
                if (smackAdapter != null) {
                    return smackAdapter.isAuthenticated();
                }
                return false;
            }

            // on clear_message_notifications, delegate to the service's notification handling
            public void clearNotifications(long chatRoomId) {
                clearNotification(chatRoomId);
            }

            public void clearAllNotifications() {
                clearAllNotification();
            }

            // Read by onNewMessage on another thread; the fields are plain, not volatile.
            public void setActiveChatRoom(String activeJid, int type) {
                mActiveJid = activeJid;
                mActiveChatType = type;
            }

            public String getActiveChatRoom() {
                return mActiveJid;
            }

            public void clearActiveChat() {
                mActiveJid = null;
                mActiveChatType = -1;
            }

            // Without an adapter, the message row is marked STATUS_SEND_FAILED in the provider and
            // false is returned. With one, the adapter's own result is returned.
            public boolean sendChatMessage(long messageID) {
                boolean sendResult = false;
                if (smackAdapter != null) {
                    sendResult = smackAdapter.sendChatMessage(messageID);
                } else {
                    MessagesUtils.setStatus(ChatService.this, messageID, ChatsContract.Messages.STATUS_SEND_FAILED);
                }
                return sendResult;
            }

            public void setGroupIcon(String groupJid, String iconUrl, String thumbnailUrl) {
                if (smackAdapter != null) {
                    smackAdapter.setGroupIcon(groupJid, iconUrl, thumbnailUrl);
                }
            }

            // Returns false when there is no adapter, so callers cannot tell a missing session
            // from a refused send.
            public boolean sendAuthorizationMessage(int messageType,
                                                    String toJid, String content) {
                if (smackAdapter != null) {
                    return smackAdapter.sendAuthorizationMessage(messageType, toJid, content);
                }
                return false;
            }

            public boolean sendSnapChatRead(String to) {
                if (smackAdapter != null) {
                    return smackAdapter.sendSnapChatRead(to);
                } else return false;
            }

            public void recycleMessage(String messageId) {
                if (smackAdapter != null) {
                    smackAdapter.recycleMessage(messageId);
                }
            }

            public void clearBadgeCount() {
                if (smackAdapter != null) {
                    smackAdapter.clearBadgeCount();
                }
            }

            public void sendChatState(String toJid, String chatState) {
                if (smackAdapter != null) {
                    smackAdapter.sendChatStateMessage(toJid, chatState);
                }
            }

            public void registerIQCallBack(IChatServiceIQCallBack cb) {
                if (cb != null) iqCallbacks.register(cb);
            }

            public void unregisterIQCallBack(IChatServiceIQCallBack cb) {
                if (cb != null) iqCallbacks.unregister(cb);
            }

            public void getUserLastSeen(List<String> jids) {
                if (smackAdapter != null) {
                    smackAdapter.getUserLastSeen(jids);
                }
            }

            public void sendDalmemexConnectTotalRequest() {
                if (smackAdapter != null) {
                    smackAdapter.sendDalmemexConnectTotalRequest();
                }
            }

            public void sendDalmemexConnectUserListRequest(String country, int page) {
                if (smackAdapter != null) {
                    smackAdapter.sendDalmemexConnectUserListRequest(country, page);
                }
            }

            // Group operations return nothing here. Their results arrive later through
            // registerGroupChatListener and broadcastGroupEvent to IGroupChatCallback clients.
            public void createGroup(String uuid, String groupName, String jids) {
                if (smackAdapter != null) {
                    smackAdapter.createGroup(uuid, groupName, jids);
                }
            }

            // The group name is sent as the group subject.
            public void setGroupName(String groupJid, String groupName) {
                if (smackAdapter != null) {
                    smackAdapter.setGroupSubject(groupJid, groupName);
                }
            }

            public void getGroupInfo(String groupJid) {
                if (smackAdapter != null) {
                    smackAdapter.getGroupInfo(groupJid);
                }
            }

            public void getGroupList() {
                if (smackAdapter != null) {
                    smackAdapter.getGroupList();
                }
            }

            public void inviteMembers(String groupJid, List<String> invitees){
                if (smackAdapter != null){
                    smackAdapter.inviteMembers(groupJid, invitees);
                }
            }
            public void leaveGroup(String groupJid){
                if (smackAdapter != null){
                    smackAdapter.leaveGroup(groupJid);
                }
            }
            public void kickMembers(String groupJid, String members){
                if (smackAdapter != null){
                    smackAdapter.kickMembers(groupJid, members);
                }
            }

            @Override
            public void registerGroupChatCallback(IGroupChatCallback groupChatCallback) throws RemoteException {
                // The null check is on the registry field, not on the callback, unlike the chat
                // and IQ registration methods.
                if (groupChatCallbacks != null) {
                    groupChatCallbacks.register(groupChatCallback);
                }
            }

            @Override
            public void unregisterGroupChatCallback(IGroupChatCallback groupChatCallback) throws RemoteException {
                if (groupChatCallbacks != null) {
                    groupChatCallbacks.unregister(groupChatCallback);
                }
            }

            // 0 signals that no adapter exists to supply server time.
            @Override
            public long getServerTime() throws RemoteException {
                if (smackAdapter != null) {
                    return smackAdapter.getServerTime();
                }
                return 0;
            }

            @Override
            public void registerSpecialMessageListener(ISpecialMessageListener specialMessageListener) throws RemoteException {
                if (specialMessageListeners != null) {
                    specialMessageListeners.register(specialMessageListener);
                }
            }

            @Override
            public void unregisterSpecialMessageListener(ISpecialMessageListener specialMessageListener) throws RemoteException {
                if (specialMessageListeners != null) {
                    specialMessageListeners.unregister(specialMessageListener);
                }
            }

            @Override
            public void sendStreamingMessage(String to, String packetId, String streamUrl, String type, String fileName, String fileSize, String extra) throws RemoteException {
                if (smackAdapter != null){
                    smackAdapter.sendStreamingMessage(to, packetId, streamUrl, type, fileName, fileSize, extra);
                }
            }

            @Override
            public void sendStreamInterActionMessage(String toJid, String specialPrivateId) throws RemoteException {
                if (smackAdapter != null){
                    smackAdapter.sendStreamInterActionMessage(toJid, specialPrivateId);
                }
            }


        };
    }

    /**
     * Register a listener to receive IQ.
     */
    private void registerIQListener() {
        // Requires a non-null smackAdapter; only called from createSmackAdapter after successful
        // construction.
        smackAdapter.registerIQCallback(new ServiceManager.IQCallBack() {
            @Override
            public void onReceiveIQ(IQResponse resp) {
                broadcastIQResponse(resp);
            }
        });
    }

    /**
     * Register a listener to receive special message.
     */
    private void registerSpecialMessageListener2() {
        // Messages this listener receives are re-posted to the main thread by
        // broadcastSpecialMessage before reaching clients.
        smackAdapter.registerSpecialMessageListener(new ServiceManager.SpecialMessageListener() {
            @Override
            public void onReceiveSpecialMessage(IMessage msg) {
                broadcastSpecialMessage(msg);
            }
        });
    }


    /**
     * Register a callback to be invoked when new message received.
     */
    private void registerChatCallback() {
        smackAdapter.registerCallback(new ChatServiceCallback() {

            @Override
            public void onNewMessage(String from, String senderId, int chatType, long messageId) {
                // While the active jid is this exact literal, every new-message notification is
                // suppressed.
                if ("sing_up_fake_jid".equals(mActiveJid)) {
                    return;
                }
                // Prefix match, so a full address with a resource matches the active bare address.
                // Example: active "user@host" and from "user@host/phone" give no notification,
                // while from "other@host" notifies. With no active chat or an empty from, it
                // always notifies.
                if (TextUtils.isEmpty(mActiveJid) || TextUtils.isEmpty(from) || !from.startsWith(mActiveJid)) {
                    notifyClient(from, senderId, chatType, messageId);
                }
            }

            @Override
            public void disconnectOnError() {
                Log.i(TAG, "Smackable disconnected on error");
                // Reported as CLOSED_ON_ERROR, so reconnection follows the normal growing delay.
                postConnectionFailed(ConnectionState.CLOSED_ON_ERROR);
            }

            @Override
            public void connectionClosed() {
                Log.i(TAG, "Smackable connectionClosed");
                // Both Runnables queue on mainHandler in this order. performDisconnect runs first,
                // and its OFFLINE failure arms an alarm and bumps the delay. Then CLOSED_BY_SERVER
                // overwrites the state and re-arms the same PendingIntent. Example: delay 5 arms 5
                // s, then 6 s replaces it, leaving 7.
                mainHandler.post(new Runnable() {
                    public void run() {
                        performDisconnect();
                    }
                });
                postConnectionFailed(ConnectionState.CLOSED_BY_SERVER);
            }

            @Override
            public void onErrorMessage(final String msg) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        // Toasts must be shown from a looper thread, hence the post; they appear
                        // only when ChatServer.DEBUG is set.
                        if (ChatServer.DEBUG)
                            Toast.makeText(ChatService.this, "Error: " + msg, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onChatStateChange(String chatState, String from) {
                // Posted to mainHandler inside broadcastChatState, since adapter events can arrive
                // off the main thread.
                broadcastChatState(chatState, from);

            }
        });
    }

    private void registerGroupChatListener() {
        // Every result type goes through broadcastGroupEvent, which picks the client method by
        // instanceof. Info changes, which carry only a jid, use broadcastGroupInfoChange.
        smackAdapter.registerGroupChatCallback(new ServiceManager.GroupChatEventListener() {
            @Override
            public void onCreateGroupResult(CreateGroupResponse createGroupResponse) {
                broadcastGroupEvent(createGroupResponse);
            }

            @Override
            public void onInviteMemberResult(InviteMembersResponse inviteMembersResponse) {
                broadcastGroupEvent(inviteMembersResponse);
            }

            @Override
            public void onSetGroupNameResult(SetGroupNameResponse setGroupNameResponse) {
                broadcastGroupEvent(setGroupNameResponse);
            }

            @Override
            public void onSetGroupIconResult(SetGroupIconResponse setGroupIconResponse) {
                broadcastGroupEvent(setGroupIconResponse);
            }

            @Override
            public void onKickMemberResult(KickMemberResponse kickMemberResponse) {
                broadcastGroupEvent(kickMemberResponse);
            }

            @Override
            public void onLeaveGroupResult(LeaveGroupResponse leaveGroupResponse) {
                broadcastGroupEvent(leaveGroupResponse);
            }

            @Override
            public void onGroupInfoChange(String groupJid) {
                broadcastGroupInfoChange(groupJid);
            }

            @Override
            public void onGetGroupInfoResult(GroupInfoResponse groupInfoResponse) {
                broadcastGroupEvent(groupInfoResponse);
            }
        });
    }


    /**
     * Send a broadcast to inform about the current connection status
     */
    private void broadcastConnectionStatus(boolean isConnected, boolean isConnecting) {
        Log.v(TAG, ">>> broadcastConnectionStatus, isConnected ", isConnected, " willReconnect ", isConnecting);

        try {
            // Runs synchronously on the caller's thread rather than being posted. beginBroadcast
            // throws IllegalStateException when another broadcast on this list is already open;
            // that is caught here, and finishBroadcast is then skipped because no broadcast was
            // begun.
            int count = chatCallbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    chatCallbacks.getBroadcastItem(i).connectionStatusChanged(isConnected, isConnecting);
                } catch (RemoteException e) {
                    Log.e(TAG, "caught RemoteException: " + e.getMessage());
                }
            }
            chatCallbacks.finishBroadcast();
        } catch (IllegalStateException e) {
            Log.e(TAG, "caught IllegalStateException: " + e.getMessage());
        }

        Log.v(TAG, "<<< broadcastConnectionStatus");
    }

    /**
     * Like the other broadcasters, this one is posted to mainHandler.
     */
    private void broadcastChatState(final String chatState, final String from) {
        // Posting keeps this iteration from overlapping other chatCallbacks broadcasts started
        // from the main thread.
        mainHandler.post(new Runnable() {
            public void run() {
                Log.v(TAG, ">>> onChatStateChange, chatState=" + chatState, " mFromJid=" + from);

                int count = chatCallbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        chatCallbacks.getBroadcastItem(i).onChatStateChange(chatState, from);
                    } catch (RemoteException e) {
                        Log.e(TAG, "ChatServiceCallback RemoteException: " + e.getMessage());
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "caught IllegalStateException: " + e.getMessage());
                    }
                }
                chatCallbacks.finishBroadcast();
                Log.v(TAG, "<<< onChatStateChange()");
            }
        });
    }

    private void broadcastIQResponse(final IQResponse response) {
        mainHandler.post(new Runnable() {
            public void run() {
                Log.v(TAG, ">>> onIQReceivedNotifyUser, response =", response);
                // A RemoteException from one client is logged and the loop continues, so a dead
                // client cannot block the rest.
                int count = iqCallbacks.beginBroadcast();
                Log.d(TAG, "total broadCastItems = ", count);
                for (int i = 0; i < count; i++) {
                    try {
                        iqCallbacks.getBroadcastItem(i).onReceiveIQ(response);
                    } catch (RemoteException e) {
                        Log.e(TAG, "onIQReceivedNotifyUser RemoteException: " + e.getMessage());
                    }
                }
                iqCallbacks.finishBroadcast();

                Log.v(TAG, "<<< onIQReceivedNotifyUser()");
            }
        });

    }

    private void broadcastGroupEvent(final IQResponse response){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, ">>> onGroupEventReceivedNotifyUser, response =", response);
                // Each client gets exactly the method matching the response's runtime type. A
                // response of none of the seven listed types still opens and closes a broadcast
                // but notifies nobody.
                int count = groupChatCallbacks.beginBroadcast();
                Log.d(TAG, "total broadCastItems = ", count);
                for (int i = 0; i < count; i++) {
                    try {
                        if (response instanceof CreateGroupResponse) {
                            groupChatCallbacks.getBroadcastItem(i).onCreateGroupResult(response);
                        }
                        if (response instanceof GroupInfoResponse) {
                            groupChatCallbacks.getBroadcastItem(i).onGetGroupInfoResult(response);
                        }
                        if (response instanceof InviteMembersResponse) {
                            groupChatCallbacks.getBroadcastItem(i).onInviteMemberResult(response);
                        }
                        if (response instanceof LeaveGroupResponse) {
                            groupChatCallbacks.getBroadcastItem(i).onLeaveGroupResult(response);
                        }
                        if (response instanceof KickMemberResponse) {
                            groupChatCallbacks.getBroadcastItem(i).onKickMemberResult(response);
                        }
                        if (response instanceof SetGroupIconResponse) {
                            groupChatCallbacks.getBroadcastItem(i).onSetGroupIconResult(response);
                        }
                        if (response instanceof SetGroupNameResponse) {
                            groupChatCallbacks.getBroadcastItem(i).onSetGroupNameResult(response);
                        }
                    } catch (RemoteException e) {

                        Log.e(TAG, "onGroupEventReceivedNotifyUser  RemoteException: " + e.getMessage());
                    }
                }
                groupChatCallbacks.finishBroadcast();

                Log.v(TAG, "<<< onGroupEventReceivedNotifyUser()");

            }
        });
    }

    private void broadcastGroupInfoChange(final String groupJid){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, ">>> onGroupInfoChangeReceivedNotifyUser, groupJid =", groupJid);
                // Shares groupChatCallbacks with broadcastGroupEvent; both run on mainHandler, so
                // their begin/finish pairs never interleave.
                int count = groupChatCallbacks.beginBroadcast();
                Log.d(TAG, "total broadCastItems = ", count);
                for (int i = 0; i < count; i++) {
                    try {
                        groupChatCallbacks.getBroadcastItem(i).onGroupInfoChange(groupJid);
                    } catch (RemoteException e) {
                        Log.e(TAG, "onGroupInfoChangeReceivedNotifyUser  RemoteException: " + e.getMessage());
                    }
                }
                groupChatCallbacks.finishBroadcast();

                Log.v(TAG, "<<< onGroupInfoChangeReceivedNotifyUser()");
            }
        });

    }
    private void broadcastSpecialMessage(final IMessage msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, ">>> onReceiveSpecialMsgNotifyUser, IMessage =", msg);
                // Listeners get the IMessage object as delivered by the adapter.
                int count = specialMessageListeners.beginBroadcast();
                Log.d(TAG, "total broadCastItems = ", count);
                for (int i = 0; i < count; i++) {
                    try {
                        specialMessageListeners.getBroadcastItem(i).onReceiveSpecialMessage(msg);
                    } catch (RemoteException e) {
                        Log.e(TAG, "onReceiveSpecialMsgNotifyUser  RemoteException: " + e.getMessage());
                    }
                }
                specialMessageListeners.finishBroadcast();

                Log.v(TAG, "<<< onReceiveSpecialMsgNotifyUser()");
            }
        });
    }


    // ===========================================================
    // INNER CLASSES
    // ===========================================================

    class ReconnectAlarmReceiver extends BroadcastReceiver {
        /**
         * Non-static inner class, so it reads the service's fields directly. The private
         * constructor limits creation to this class.
         */
        private ReconnectAlarmReceiver() {
        }

        @Override
        public void onReceive(Context ctx, Intent i) {
            Log.v(TAG, "ReconnectAlarmReceiver onReceive.");
            // Alarms are ignored after manualDisconnect or once connected. A reconnect through
            // this path does not reset reconnectDelay, so the backoff keeps growing until a
            // success.
            if (reconnectEnabled.get()) {
                if (connected.get()) {
                    Log.e(TAG, "Reconnect attempt aborted: we are connected already");
                    return;
                }
                Log.e(TAG, "Connection dropped... Reconnect now...");

                boolean sentToBackground = MainApplication.getInstance().isApplicationSentToBackgroundWithOutPopup();
                // Same gate as the default start branch. Inside it, the connect type works out to
                // 1 only for a backgrounded app on a non-GCM device and to 0 in the foreground.
                if (!sentToBackground || (sentToBackground && !GcmUtils.isGcmEnableDevice(getApplicationContext()))) {
                    connect2(MainApplication.getInstance().isApplicationSentToBackgroundWithOutPopup() ? 1 : 0);
                }
            }
        }
    }
}
