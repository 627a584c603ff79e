/*
 * Runs one XMPP client session over Smack for the chat service. The constructor builds a TLS
 * configuration. doConnect connects, logs in and sends presence, then registers the message, ping,
 * pong, IQ and group listeners and resends stored unsent messages. Incoming messages, acks and
 * outgoing chat messages share one SerialExecutor, so they run one at a time in enqueue order on
 * worker threads, and results go to the messages provider and the registered callbacks. A
 * repeating 15-minute alarm pings the server and arms an 18-second pong deadline; if no pong
 * arrives, the session is torn down through unRegisterCallback.
 */
package com.dalmemex.service.xmpp;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.game.SessionJson;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.controller.game.GameManager;
import com.dalmemex.edge.request.GetUsersProfileRequest;
import com.dalmemex.exceptions.MyXMPPException;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.provider.ProfilesContract;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.provider.util.DictionaryUtils;
import com.dalmemex.provider.util.GroupsUtils;
import com.dalmemex.provider.util.MessageMediaUtils;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.service.xmpp.group.DalmemexGroupChatManager;
import com.dalmemex.service.xmpp.group.GroupChatManagerImpl;
import com.dalmemex.service.xmpp.iq.DalmemexConnectIQ;
import com.dalmemex.service.xmpp.iq.DalmemexConnectTotalIQ;
import com.dalmemex.service.xmpp.iq.response.DalmemexConnectResponse;
import com.dalmemex.service.xmpp.iq.DalmemexBaseIQ;
import com.dalmemex.service.xmpp.iq.DalmemexLastOnlineIQ;
import com.dalmemex.service.xmpp.iq.DalmemexServerResponseCode;
import com.dalmemex.service.xmpp.iq.management.ClearBadgeCountIQ;
import com.dalmemex.service.xmpp.iq.response.LastOnlineResponse;
import com.dalmemex.service.xmpp.iq.response.group.CreateGroupResponse;
import com.dalmemex.service.xmpp.iq.response.group.GroupInfoResponse;
import com.dalmemex.service.xmpp.iq.response.group.InviteMembersResponse;
import com.dalmemex.service.xmpp.iq.response.group.KickMemberResponse;
import com.dalmemex.service.xmpp.iq.response.group.LeaveGroupResponse;
import com.dalmemex.service.xmpp.iq.response.group.SetGroupIconResponse;
import com.dalmemex.service.xmpp.iq.response.group.SetGroupNameResponse;
import com.dalmemex.service.xmpp.message.ConnectionType;
import com.dalmemex.service.xmpp.message.StartStramingMessage;
import com.dalmemex.service.xmpp.message.StreamInterActMsg;
import com.dalmemex.util.GcmUtils;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Helper;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;
import com.dalmemex.util.Prefs;
import com.dalmemex.util.XMPPHelper;
import com.dalmemex.xmpp.extension.DalmemexPacketExtension;
import com.dalmemex.xmpp.extension.DalmemexPacketExtensionProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.delay.provider.DelayInfoProvider;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.disco.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.forward.provider.ForwardedProvider;
import org.jivesoftware.smackx.muc.provider.MUCUserProvider;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.ping.packet.Pong;
import org.jivesoftware.smackx.ping.provider.PingProvider;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.time.packet.Time;

public class SmackableImp implements Smackable {

    final private String logTag = "CS Smackable";
    /**
     * Projection read by doSendChatMessage. Columns are looked up by name, so their order here
     * does not matter, but every name read with getColumnIndexOrThrow must stay in this list or
     * that lookup throws.
     */
    private static final String[] MESSAGE_COLUMNS = new String[]{ "to_jid_id", "to_jid_domain_id",
            "group_uuid_id", "sent_time", "body_type",
            "body_text", "body_media_id", "body_res_id",
            "packet_id", "remaining_time", "description",
            "comic_avatar"};

    /**
     * Created once in the constructor and kept for the life of this object; tryToConnect
     * disconnects and reconnects this same connection rather than building a new one.
     */
    private final XMPPConnection mXMPPConnection;
    private ConnectionConfiguration mConnectionConfiguration;
    private DalmemexGroupChatManager mGroupChatManager;
    /**
     * Own address, built as username@server in the constructor; sendPacket stamps it as the sender
     * of outgoing packets, and incoming-message acks are addressed to it.
     */
    private String mLocalJid;
    private final Prefs prefs;
    private Context mContext;

    private ContentResolver mContentResolver;
    /**
     * Receives chat-state, new-message and error reports; registerCallback sets it and
     * unRegisterCallback clears it, after which the null-checked reports are dropped.
     */
    private ChatServiceCallback chatServiceCallback;
    private PacketListener mMessageListener;
    private PacketListener mIQListener;
    /**
     * Receives the responses that the IQ listener builds from last-online and connect IQs; set and
     * cleared by registerIQCallback and unRegisterIQCallback.
     */
    private ServiceManager.IQCallBack iqCallBack;

    private ServiceManager.GroupChatEventListener groupChatEventListener;
    private ConnectionListener mDebugConnectionListener;

    private PendingIntent pingPendingIntent;
    private PacketListener pingPacketListener;
    private PacketListener pongPacketListener;
    private PendingIntent pongTimeoutPendingIntent;
    /**
     * The two action strings tie the alarms to the receivers: registerPongListener wraps these
     * intents in broadcast PendingIntents and registers the receivers with IntentFilters on the
     * same strings, so changing one string means changing its filter too.
     */
    private Intent pingIntent = new Intent("com.dalmemex.PING_ALARM");
    private Intent pongTimeoutIntent = new Intent("com.dalmemex.PONG_TIMEOUT_ALARM");
    /**
     * ID of the last ping sent by sendServerPing; the pong listener compares each incoming IQ's ID
     * with it to cancel the pong-timeout alarm.
     */
    private String mLastPingId;
    private PongTimeoutReceiver pongTimeoutReceiver = new PongTimeoutReceiver();
    private BroadcastReceiver pingReceiver = new PingAlarmReceiver();
    private Timer timer = null;
    /**
     * Read once in the constructor. When true and the app is in the background,
     * processIncomingMessage still stores a new message but skips the onNewMessage callback.
     */
    private boolean gcmEnabled = true;
    /**
     * Guards doConnect against starting a second attempt: tryToConnect sets it first thing and
     * doConnect's finally clears it.
     */
    private boolean connecting = false;
    /**
     * Selects outgoing one-to-one rows to resend after login. Status 14 is what sendChatMessage
     * writes when not logged in, and 12 is what doSendChatMessage writes just before sending, so
     * rows left in either state are picked up again. Only rows whose group_uuid_id is -1 match, so
     * group messages are not resent here.
     */
    private static String UNSENT_MESSAGES_WHERE =
            "origin=1 AND group_uuid_id=-1 AND (status=11 OR status=14 OR status=12)";

    static {
        // Runs once when the class loads, so every provider is in Smack's ProviderManager before
        // any connection parses a stanza.
        registerProviders();
    }


    /**
     * Builds the configuration and the connection but does not connect; doConnect must succeed
     * before sends can work. groupChatListener is an instance field initializer, and Java runs
     * those before the constructor body, so it is already non-null when it is handed to the group
     * chat manager here.
     */
    @SuppressLint("TrulyRandom")
    public SmackableImp(Prefs prefs, ContentResolver contentResolver, Service context) {
        Log.d(logTag, "new SmackableImp");

        this.prefs = prefs;
        this.mContext = context;
        mContentResolver = contentResolver;

        // Falls back to ChatServer.DOMAIN when prefs.server is empty. The socket host is always
        // ChatServer.SERVER_HOST, so only the XMPP service name and mLocalJid depend on this
        // choice.
        String server = !TextUtils.isEmpty(prefs.server) ? prefs.server : ChatServer.DOMAIN;

        Log.d(logTag, "Server: ", ChatServer.SERVER + ":" + prefs.port + " Domain: " + server);
        Log.d(logTag, "login username=", prefs.username);
        mLocalJid = prefs.username + "@" + server;

        // Create a connection
        mConnectionConfiguration = new ConnectionConfiguration(ChatServer.SERVER_HOST, prefs.port, server);

        // enable debug mode.
        mConnectionConfiguration.setDebuggerEnabled(ChatServer.DEBUG);

        // Unregister some SASL mechanisms
        SASLAuthentication.unregisterSASLMechanism("KERBEROS_V4");
        SASLAuthentication.unregisterSASLMechanism("GSSAPI");

        // Smack waits up to 15000 ms for a reply to a request before timing out; tryToConnect sets
        // the same value again before each connect.
        SmackConfiguration.setDefaultPacketReplyTimeout(15000);

        // From Ice Cream Sandwich on, the system CA store "AndroidCAStore" is used with no path.
        // Older releases use a BKS file named by javax.net.ssl.trustStore or, when that property
        // is unset, java.home/etc/security/cacerts.bks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mConnectionConfiguration.setKeystoreType("AndroidCAStore");
            mConnectionConfiguration.setKeystorePath(null);
        } else {
            mConnectionConfiguration.setKeystoreType("BKS");
            String path = System.getProperty("javax.net.ssl.trustStore");
            if (path == null)
                path = System.getProperty("java.home") + File.separator + "etc"
                        + File.separator + "security" + File.separator
                        + "cacerts.bks";
            mConnectionConfiguration.setKeystorePath(path);
        }

        // Enable TLS security mode
        mConnectionConfiguration.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        // The custom SSLContext uses the application's trust manager for certificate checks. If
        // building it throws, no custom context is set, so Smack keeps its own SSL setup and
        // construction carries on.
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");

            SecureRandom secureRandom = new SecureRandom();

            sslContext.init(null, new TrustManager[] {MainApplication.getInstance().mMTM}, secureRandom);

            mConnectionConfiguration.setCustomSSLContext(sslContext);
        } catch (GeneralSecurityException e) {
            Log.d(logTag, "initialize MemorizingTrustManager: " + e);
            if (chatServiceCallback != null) {
	            chatServiceCallback.onErrorMessage("GeneralSecurityException: initialize MemorizingTrustManager, " + e);
            }
        }

        // With reconnection off, Smack does not reconnect by itself after a drop; a new session
        // starts only when doConnect is called again.
        mConnectionConfiguration.setReconnectionAllowed(false);

        // Initial presence is not sent at login; setStatusFromConfig sends it afterwards with a
        // foreground or background status. The roster is not fetched at login either.
        mConnectionConfiguration.setSendPresence(false);
        mConnectionConfiguration.setRosterLoadedAtLogin(false);

        Log.i(logTag, "new XMPPConnection");
        mXMPPConnection = new XMPPTCPConnection(mConnectionConfiguration);

        mGroupChatManager = new GroupChatManagerImpl(mContext, mXMPPConnection);
        mGroupChatManager.addGroupChatEventListener(groupChatListener);
        gcmEnabled = GcmUtils.isGcmEnableDevice(mContext);
    }

    /**
     * Maps element name and namespace pairs to parsers. The cz/cz:ext pair lets
     * processIncomingMessage cast extensions to DalmemexPacketExtension. The two delay providers
     * cover the urn:xmpp:delay and legacy jabber:x:delay forms, which processIncomingMessage looks
     * up in that order.
     */
    static void registerProviders() {

        /* Advanced Features */
        ProviderManager.addIQProvider("query", "http://jabber.org/protocol/disco#info",
                new DiscoverInfoProvider());
        ProviderManager.addExtensionProvider("delay", "urn:xmpp:delay", new DelayInfoProvider());
        ProviderManager.addExtensionProvider("x", "jabber:x:delay", new DelayInfoProvider());
        ProviderManager.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());
        ProviderManager.addExtensionProvider("forwarded", "urn:xmpp:forward:0", new ForwardedProvider());
        ProviderManager.addIQProvider("query", "urn:xmpp:time", new DiscoverInfoProvider());
        // Parsers for the two connect IQs; the IQ listener picks their responses out by
        // instanceof, so these registrations must stay for iqCallBack to receive them.
        ProviderManager.addIQProvider("query", DalmemexConnectIQ.NAME_SPACE, new DalmemexConnectIQ.Provider());
        ProviderManager.addIQProvider("query", DalmemexConnectTotalIQ.NAME_SPACE, new DalmemexConnectTotalIQ.Provider());
        ProviderManager.addExtensionProvider("received", "urn:xmpp:receipts",
                new DeliveryReceipt.Provider());
        ProviderManager.addExtensionProvider("request", "urn:xmpp:receipts",
                new DeliveryReceiptRequest.Provider());

        // Parses the cz:ext extension into DalmemexPacketExtension. processIncomingMessage casts the
        // result to that type.
        ProviderManager.addExtensionProvider("cz", "cz:ext", new DalmemexPacketExtensionProvider());

        /* PING Support	*/
        ProviderManager.addIQProvider("ping", "urn:xmpp:ping", new PingProvider());

        /* DalmemexLastOnline Support	*/
        ProviderManager.addIQProvider("query", "cz_last", new DalmemexLastOnlineIQ.Provider());

        // Identity advertised in service discovery replies for connections created afterwards.
        ServiceDiscoveryManager.setDefaultIdentity(new DiscoverInfo.Identity("dalmemex",
                "dalmemex", "phone"));

    }

    /**
     * Returns whether the session ends up connected and authenticated. If an attempt is already
     * marked as running, it returns false without touching the connection. A MyXMPPException from
     * tryToConnect propagates after the finally clears connecting, so no listener is registered on
     * failure. On success, each packet listener is removed before it is added again, so repeated
     * logins do not stack them.
     */
    @Override
    public synchronized boolean doConnect(int connectionType) throws MyXMPPException {
        boolean result = false;

        if (!connecting) {
            try {
                tryToConnect(connectionType);
            } finally {
                connecting = false;
            }

            result = isAuthenticated();
            if (result) {
                // Logged in; register listeners and resend pending messages
                registerMessageListener();
                registerDebugConnectionListener();
                registerPingListener();
                registerPongListener();
                registerIQListener();
                rebindGroupChatListener();
                SmackAndroid.init(mContext);
                // Runs after the message listener is registered, so the server's serverReply
                // stanzas for resent messages already have a listener to update their status.
                resendUnsentMessages();

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                // tryToConnect sets connecting before any network work. It is cleared once the
                // attempt ends, whether or not login succeeded.
                connecting = false;
            }

        }
        return result;
    }

    /**
     * Any failure is rethrown as MyXMPPException built from the caught exception's localized
     * message and that exception's own cause. The caller sees only this one exception type.
     */
    private void tryToConnect(int connectionType) throws MyXMPPException {
        connecting = true;
        Log.d(logTag, "tryToConnect");

        try {
            // A live connection is closed first so connect() always starts a fresh stream; a
            // failure while closing is only reported and does not stop the new attempt.
            if (mXMPPConnection.isConnected()) {
                Log.d(logTag, "an existing mXMPPConnection.isConnected()");

                try {
                    Log.e(logTag, "disconnecting existing mXMPPConnection");
                    mXMPPConnection.disconnect();
                } catch (Exception e) {
                    // ignore it!
                    Log.d(logTag, "conn.disconnect() failed: " + e);
	                if (chatServiceCallback != null) {
		                chatServiceCallback.onErrorMessage("Exception: conn.disconnect() failed, " + e);
	                }
                }
            }

	        SmackConfiguration.setDefaultPacketReplyTimeout(15000);

            Log.d(logTag, "mXMPPConnection.connect();");
            mXMPPConnection.connect();
            // connect() can return without throwing and still leave the socket down; this check
            // turns that case into a MyXMPPException so doConnect treats it as a failure.
            if (!mXMPPConnection.isConnected()) {
                Log.e(logTag, "mXMPPConnection is not connected. throw new exception");
                throw new MyXMPPException("SMACK connect failed without exception!");
            }

            Log.d(logTag, "mXMPPConnection.groConnectionListener()");
            // The Service given to the constructor must be a ChatService. Any other Service makes
            // this cast throw, and the generic catch below rewraps that as MyXMPPException.
            mXMPPConnection.addConnectionListener(((ChatService) mContext).mConnectionListener);

            Log.d(logTag, "initServiceDiscovery()");
            initServiceDiscovery();

            //only do the login if not logged in yet
            if (!mXMPPConnection.isAuthenticated()) {
                // An empty username aborts before login with "no username"; the password is not
                // checked here, and the resource is always "android".
                if (TextUtils.isEmpty(prefs.username)) {
                    throw new MyXMPPException("no username");
                }

                mXMPPConnection.login(prefs.username, prefs.password, "android");
            }

            Log.d(logTag, "setStatusFromConfig()");
            // Presence goes out only after login, because the configuration disables automatic
            // presence.
            setStatusFromConfig(connectionType);
        } catch (XMPPException e) {
	        // The DIGEST-MD5 failure text is matched exactly and also reported to the callback;
	        // every XMPPException is rethrown either way.
	        if ("SASL authentication failed using mechanism DIGEST-MD5".equals(e.getMessage())) {
		        if (chatServiceCallback != null) {
			        chatServiceCallback.onErrorMessage("XMPPException: SASL authentication failed using mechanism DIGEST-MD5, " + e.getMessage());
		        }
	        }
	        throw new MyXMPPException(e.getLocalizedMessage(), e.getCause());
        } catch (Exception e) {
            Log.e(logTag, "Exception: " + e.getLocalizedMessage());
	        e.printStackTrace();
	        throw new MyXMPPException(e.getLocalizedMessage(), e.getCause());
        }
    }

    /**
     * Advertises the disco#info, receipts and ping features and sets Smack's PingManager interval
     * to 10000. These managers are per connection, so this runs on every connect.
     */
    private void initServiceDiscovery() {
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(mXMPPConnection);
        sdm.addFeature("http://jabber.org/protocol/disco#info");
        sdm.addFeature("urn:xmpp:receipts");

        sdm.addFeature("urn:xmpp:ping");
        PingManager.getInstanceFor(mXMPPConnection).setPingInterval(10000);
    }

    @Override
    public void setStatusFromConfig(int connectionType) {
        // Sends available presence at priority 0, with status "available" for a foreground
        // connection type and "availableBackground" otherwise. updateConnectionType just resends
        // it, and when the socket is down sendPacket logs the failure and drops it.
        Presence presence = new Presence(Presence.Type.available);
        presence.setMode(Presence.Mode.available);
        presence.setStatus( ConnectionType.isForegroundConnection(connectionType) ? "available" : "availableBackground");
        presence.setPriority(0);
        sendPacket(presence);
    }

    @Override
    public synchronized boolean isAuthenticated() {
        // True only while the socket is up and login has completed. doConnect uses it to decide
        // success, and sendChatMessage uses it to choose between queueing a send and marking the
        // row 14.
        return mXMPPConnection != null && mXMPPConnection.isConnected()
                && mXMPPConnection.isAuthenticated();
    }

    @Override
    public void registerCallback(ChatServiceCallback chatServiceCallback) {
        Log.d(logTag, "registerCallback ", chatServiceCallback);
        this.chatServiceCallback = chatServiceCallback;
    }

    /**
     * Tears down in order: packet and connection listeners, both alarms, both receivers, then the
     * connection. All steps sit in one try, so the first one that throws, such as unregistering a
     * receiver that was never registered, skips the rest of the block and is reported as
     * "Exception ". The disconnect and the callback reset below still run. The pong-timeout
     * receiver also uses this method.
     */
    @Override
    public void unRegisterCallback() {
	    Log.d(logTag, "unRegisterCallback()");

	    if (timer != null) {
		    timer.cancel();
		    timer = null;
	    }

	    try {
            if (mMessageListener != null) {
                mXMPPConnection.removePacketListener(mMessageListener);
                mMessageListener = null;
            }

            if(mGroupChatManager != null) {
            ((GroupChatManagerImpl)mGroupChatManager).unbindPacketListener();
            }

            if (ChatServer.DEBUG && mDebugConnectionListener != null) {
                mXMPPConnection.removeConnectionListener(mDebugConnectionListener);
                mDebugConnectionListener = null;
            }

            if (pingPacketListener != null) {
                mXMPPConnection.removePacketListener(pingPacketListener);
                pingPacketListener = null;
            }
            if (pongPacketListener != null) {
                mXMPPConnection.removePacketListener(pongPacketListener);
                pongPacketListener = null;
            }
            ((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).cancel(pingPendingIntent);
            ((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).cancel(pongTimeoutPendingIntent);

            mContext.unregisterReceiver(pingReceiver);

            mContext.unregisterReceiver(pongTimeoutReceiver);
        } catch (Exception e) {
		    if (chatServiceCallback != null) {
			    chatServiceCallback.onErrorMessage("Exception ");
		    }
	    }

        // Disconnecting does network I/O, so it runs on its own thread; the caller may be the main
        // thread when a broadcast receiver triggers this.
        if (mXMPPConnection.isConnected()) {
            // disconnect on a background thread
            new Thread() {
                @Override
                public void run() {
                    Log.d(logTag, "shutdown thread started");
                    try {
                        mXMPPConnection.disconnect();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                    Log.d(logTag, "shutdown thread finished");
                }
            }.start();
        }
	    // Cleared last so the error report in the catch above can still reach the callback.
	    chatServiceCallback = null;
    }

    /**
     * Sends an XEP-0184 receipt, as a normal-type message, for packetID; if the connection is
     * down, the failure is only logged.
     */
    public void sendReceipt(String toJid, String packetID) {
        Log.d(logTag, "sending XEP-0184 ack to ", toJid, " id=", packetID);
        final Message ackPacket = new Message(toJid, Message.Type.normal);
        DeliveryReceipt dr = new DeliveryReceipt(packetID);
        ackPacket.addExtension(dr);
        try {
            mXMPPConnection.sendPacket(ackPacket);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendServerPing() {
        Ping ping = new Ping();
        ping.setType(IQ.Type.GET);
        ping.setTo(prefs.server);
        mLastPingId = ping.getPacketID();
        try {
            mXMPPConnection.sendPacket(ping);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateConnectionType(int connectType) {
        setStatusFromConfig( connectType );
    }

    /**
     * The filter passes every IQ and the listener matches by mLastPingId, so any IQ carrying the
     * ping's ID cancels the pong deadline. This method also creates both PendingIntents, registers
     * both receivers and starts the ping alarm: first at now + 900000 ms (15 minutes), then about
     * every 15 minutes. The alarm is inexact, so Android may batch it, and RTC_WAKEUP wakes the
     * device.
     */
    private void registerPongListener() {
        if (pongPacketListener != null) {
            mXMPPConnection.removePacketListener(pongPacketListener);
        }

        PacketFilter pongPacketFilter = new PacketFilter() {
            public boolean accept(Packet packet) {
                if (packet instanceof IQ) {
                    return true;
                }
                return false;
            }
        };
        pongPacketListener = new PacketListener() {
            public void processPacket(Packet packet) {
                if (packet != null && packet.getPacketID().equals(mLastPingId)) {
                    Log.d(logTag, ">>> Pong: " + packet.toXML());
                    ((AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE)).cancel(pongTimeoutPendingIntent);
                }
            }
        };
        mXMPPConnection.addPacketListener(pongPacketListener, pongPacketFilter);

        // register ping alarm and pong time out alarm. Start next ping after 15 min interval
        pingPendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, pingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        pongTimeoutPendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, pongTimeoutIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mContext.registerReceiver(pingReceiver, new IntentFilter("com.dalmemex.PING_ALARM"));
        mContext.registerReceiver(pongTimeoutReceiver, new IntentFilter("com.dalmemex.PONG_TIMEOUT_ALARM"));
        ((AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 900000L, 900000L, pingPendingIntent);
    }

    /**
     * Answers each incoming Ping IQ with a Pong built from that ping, so the reply goes back to
     * the server that asked; if the connection is down, the failure is only logged.
     */
    private void registerPingListener() {
        // react on server pings
        if (pingPacketListener != null) {
            mXMPPConnection.removePacketListener(pingPacketListener);
        }

        PacketTypeFilter pingPackageFilter = new PacketTypeFilter(Ping.class);
        pingPacketListener = new PacketListener() {
            public void processPacket(Packet packet) {
                try {
                    if (packet != null) {
                        Ping ping = (Ping) packet;
                        Log.d(logTag, "Received Ping packet: ", ping.toXML());
                        Pong pong = new Pong(ping);
                        Log.d(logTag, "Sending Pong packet: ", pong.toXML());
                        mXMPPConnection.sendPacket(pong);
                    }
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
        };
        mXMPPConnection.addPacketListener(pingPacketListener, pingPackageFilter);
    }

    /**
     * Installed only when ChatServer.DEBUG is true; unRegisterCallback removes it under the same
     * condition.
     */
    private void registerDebugConnectionListener() {

        // log connection events
        if (ChatServer.DEBUG) {
            if (mDebugConnectionListener != null) {
                mXMPPConnection.removeConnectionListener(mDebugConnectionListener);
            }
            mDebugConnectionListener = new ConnectionListener() {

                @Override
                public void connected(XMPPConnection connection) {
                }

                @Override
                public void connectionClosed() {
                    Log.v(logTag, "Connection Listener: ", "connection closed");
                }

                @Override
                public void connectionClosedOnError(Exception e) {
                    Log.v(logTag, "Connection Listener: ", "connection closed ", e.toString());
                }

                @Override
                public void reconnectingIn(int seconds) {
                    Log.v(logTag, "Connection Listener: ", "reconnecting in ", seconds, " seconds");
                }

                @Override
                public void reconnectionSuccessful() {
                    Log.v(logTag, "Connection Listener: ", "reconnection successful");

                }

                @Override
                public void reconnectionFailed(Exception e) {
                    Log.v(logTag, "Connection Listener: ", "reconnection failed ", e.toString());
                }

                @Override
                public void authenticated(XMPPConnection connection) {
                }

            };
            mXMPPConnection.addConnectionListener(mDebugConnectionListener);
        }

    }
	/**
	 * Called on each successful login: the group manager's existing packet binding is undone
	 * before a new one is made on the current connection.
	 */
	private void rebindGroupChatListener() {
		if(mGroupChatManager != null) {
        ((GroupChatManagerImpl)mGroupChatManager).unbindPacketListener();
        }
		if(mGroupChatManager != null) {
			((GroupChatManagerImpl) mGroupChatManager).bindPacketListener();
		}
	}

    /**
     * Hands every Message stanza to dispatchIncomingMessage. The previous listener is removed
     * first, so each message is processed once even after several logins.
     */
    private void registerMessageListener() {
        // do not register multiple packet listeners
        if (mMessageListener != null) {
            mXMPPConnection.removePacketListener(mMessageListener);
        }

        PacketTypeFilter filter = new PacketTypeFilter(Message.class);
        mMessageListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                if (packet instanceof Message)
                    dispatchIncomingMessage((Message) packet);
            }
        };
        mXMPPConnection.addPacketListener(mMessageListener, filter);
    }

		/**
		 * The filter accepts both connect IQs and any DalmemexBaseIQ whose namespace is empty or
		 * does not start with "cz_group#", so group IQs are left out here. The listener builds a
		 * response only for the last-online and the two connect types, so other accepted IQs reach
		 * no callback.
		 */
		private void registerIQListener() {
			// do not register multiple packet listeners
			if (mIQListener != null) {
				mXMPPConnection.removePacketListener(mIQListener);
			}

			PacketFilter filter = new PacketFilter() {
				@Override
				public boolean accept(Packet packet) {
					// accept Dalmemex IQs that are not group IQs, and the connect IQs
					if (packet instanceof DalmemexConnectIQ || packet instanceof DalmemexConnectTotalIQ) {
						return true;
					}
					if (packet instanceof DalmemexBaseIQ) {
						String namespace = ((DalmemexBaseIQ) packet).getNameSpace();
						if (TextUtils.isEmpty(namespace)) {
							return true;
						} else if (!namespace.startsWith("cz_group#")) {
							return true;
						}
					}
					return false;
				}
			};
			mIQListener = new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					if (packet instanceof IQ) {
						Log.d(logTag, "iq = ", packet.toXML());

						IQ iq = (IQ) packet;
						// An error IQ is given XMPP_ERROR and the error condition text. Any other
						// type leaves errorCode at -1, and the positive check below then keeps the
						// response's own status and alert.
						int errorCode = -1;
						String errorMsg = "";
						if (IQ.Type.ERROR == iq.getType()) {
							errorCode = DalmemexServerResponseCode.XMPP_ERROR;
							XMPPError error = iq.getError();
							errorMsg = error.getCondition();
						}

						IQResponse iqResponse = null;

						if (packet instanceof DalmemexLastOnlineIQ) {
							Log.d(logTag,
									"processPacket DalmemexLastOnlineIQ Response");
							DalmemexLastOnlineIQ lastIQ = (DalmemexLastOnlineIQ) packet;
							iqResponse = new LastOnlineResponse(
									lastIQ.getResultCode(),
									lastIQ.getResultBody());
						} else if (packet instanceof DalmemexConnectTotalIQ) {
							// Both connect responses carry their own namespace, so the callback
							// can tell a total reply from a user-list reply.
							iqResponse = new DalmemexConnectResponse(DalmemexConnectTotalIQ.NAME_SPACE,
									((DalmemexConnectTotalIQ) packet).getResult());
						} else if (packet instanceof DalmemexConnectIQ) {
							iqResponse = new DalmemexConnectResponse(DalmemexConnectIQ.NAME_SPACE,
									((DalmemexConnectIQ) packet).getResult());
						}


						if (errorCode > 0 && iqResponse != null) {
							iqResponse.mAlertMsg = errorMsg;
							iqResponse.mStatusCode = errorCode;
						}

						if(iqResponse != null) {
							if(iqCallBack != null) {
								iqCallBack.onReceiveIQ(iqResponse);
							}
						}
					}
				}
			};
			mXMPPConnection.addPacketListener(mIQListener, filter);
		}


    /**
     * Moves processing off Smack's listener thread onto the serial executor, so messages are
     * processed one after another in arrival order.
     */
    private void dispatchIncomingMessage(final Message message) {

        serialExecutor.enqueue(new Runnable() {

            @Override
            public void run() {
                processIncomingMessage(message);
            }
        });
    }

    /**
     * Handles one incoming message and stops at the first rule that applies. A non-error
     * chat-state message goes to onChatStateChange. Chat and groupchat messages with an ID get an
     * ack. serverReply, read and error stanzas only update the status of our own stored message.
     * Anything else is read for its timestamp and cz:ext data: a known msgType is stored and may
     * notify, and -1 goes to the special-message path. A parsing exception is reported, and
     * processing continues with whatever fields were already filled.
     */
    private synchronized void processIncomingMessage(Message message) {
        Log.v(logTag, ">>>>>>");
        Log.v(logTag, ">>>>>> processIncomingMessage. packet: size=",message.toXML().length(),"\n",message.toXML());
        String fromJid = null;
        String msgPacketStanzaID = null;
        String bodyText = null;
        boolean groupMessage = false;
        String extMsgType = "";
        int msgType = -1;
        // Defaults to the local receive time. The delay stamp below replaces it; on outgoing
        // messages doSendChatMessage fills that stamp with the stored sent_time.
        long sentTimeOnServer = System.currentTimeMillis();
        String preview = null;
        String mediaUrl = null;
        String resIdText = "";
        String description = null;
        String senderPhone = null;
        String comicAvatar = null;
        DalmemexPacketExtension dalmemexExt = null;

        try {
            fromJid = XMPPHelper.getJabberID(message.getFrom());
            msgPacketStanzaID = message.getPacketID();
            bodyText = message.getBody();
            senderPhone = message.getSender();

            // Decides both the chat category used when saving and whether a missing name is
            // fetched as group info or as a user profile.
            groupMessage = XMPPHelper.isGroupJid(fromJid);

            PacketExtension chatstateExtension = message.getExtension("http://jabber.org/protocol/chatstates");
            if (chatstateExtension != null && Message.Type.error != message.getType()) {
                chatServiceCallback.onChatStateChange(fromJid, chatstateExtension.getElementName());
                return;
            }

            // The ack is a clientReply addressed to our own JID and carries the received ID. This
            // method already runs on the serial executor, so the queued ack is sent only after
            // this message finishes processing.
            if ((Message.Type.chat == message.getType() || Message.Type.groupchat == message.getType()) && !TextUtils.isEmpty(msgPacketStanzaID)) {
                sendPacketAck(msgPacketStanzaID,mLocalJid);
            }

            // Status updates for our own messages are keyed by stanza ID, which doSendChatMessage
            // stores as packet_id before sending: serverReply gives STATUS_SENT and read gives
            // STATUS_ACKED.
            if (Message.Type.serverReply == message.getType()) {
                // server acknowledged one of our messages
                MessagesUtils.setStatus(mContext, msgPacketStanzaID, ChatsContract.Messages.STATUS_SENT);
                return;
            }

            if (Message.Type.read == message.getType()) {
                // User has read a message from us.
                MessagesUtils.setStatus(mContext, msgPacketStanzaID, ChatsContract.Messages.STATUS_ACKED);
                return;

            }

            if (Message.Type.error == message.getType()) {
                Log.e(logTag, "Type=ERROR, Body=", bodyText);
                // An error whose condition is item_not_found still marks the message sent; any
                // other condition marks it failed.
                if(!message.getError().getCondition().equals(XMPPError.Condition.item_not_found.toString())) {
                    MessagesUtils.setStatus(mContext, msgPacketStanzaID, ChatsContract.Messages.STATUS_SEND_FAILED);
                    return;
                }else{
                    MessagesUtils.setStatus(mContext, msgPacketStanzaID, ChatsContract.Messages.STATUS_SENT);
                    return;
                }
            }

			/* Add timestamp if exists */
            DelayInformation timestamp;
            timestamp = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
            // The legacy jabber:x:delay form is tried only when urn:xmpp:delay is absent. An
            // exception there is reported but not fatal, and the local time stays in place.
            if (timestamp == null) {
                try {
                    timestamp = (DelayInformation) message.getExtension("x", "jabber:x:delay");
                } catch (Exception e) {
                    Log.e(logTag, "delayInfo exception: ", e.getMessage());
	                if (chatServiceCallback != null) {
		                chatServiceCallback.onErrorMessage("delayInfo exception: " + e.getMessage());
	                }
                }
            }

            if (timestamp != null) {
                sentTimeOnServer = timestamp.getStamp().getTime();
            }


            try {
                dalmemexExt = (DalmemexPacketExtension) message.getExtension("cz", "cz:ext");
                if (dalmemexExt != null) {
                    Log.v(logTag,"<dalmemex> found");
                    // Codes without a type name, such as the recall (77), travel in the "type" child.
                    msgType = dalmemexExt.getType() != -1 ? dalmemexExt.getType() : Helper.tryToParseInt(dalmemexExt.getValue("type"), -1);
                    preview = dalmemexExt.getValue("preview");
                    mediaUrl = dalmemexExt.getValue("url");

                    resIdText = dalmemexExt.getValue("resid");
                    description = dalmemexExt.getValue("description");
                    // parsed value is not used
                    Helper.tryToParseInt(dalmemexExt.getValue("duration"), -1);
                    // extMsgType is consulted only when msgType stays -1; it carries the streaming
                    // kinds handled after the try blocks.
                    extMsgType = dalmemexExt.getMsgType();
                    comicAvatar = dalmemexExt.getValue("avatar");
                } else {
                    Log.v(logTag,"<dalmemex> not found");
                    // Without cz:ext, a group message that carries an update type is treated as a
                    // group change. The group profile and multi-user chat rows are created first
                    // if missing, so the cases below have rows to act on. No case sets msgType, so
                    // the message ends in the -1 path afterwards.
                    if (groupMessage && message.getUpdateType() != null) {
                        final String[] jid = XMPPHelper.splitJid(fromJid);
                        final String dalmemexId = jid[0];
                        final String domain = jid[1];
                        ProfilesUtils.getIdOrCreate(mContext, dalmemexId, domain, ProfilesContract.Profiles.TYPE_GROUP_ID);
                        long chatId = ChatsUtils.getIdOrCreate(mContext, dalmemexId, ChatsContract.Chats.TYPE_MULTIPLE_USERS_CHAT);

                        final long localSyncTime = GroupsUtils.getSyncTime(mContext, dalmemexId);
                        // A missing update timestamp counts as 0, so an admin change without one
                        // is dropped whenever the local sync time is above 0.
                        final long receivedTime = message.getUpdateTimeStamp() == null ? 0 : message.getUpdateTimeStamp().getTime();
                        final String updateUser = message.getUpdateUser();

                        switch (message.getUpdateType()) {
                            case leave:
                                GroupsUtils.removeMember(mContext, dalmemexId, message.getUpdateUser());
                                break;
                            case join:
                                // For a group that already has a display name, the member is added
                                // locally and a profile query is sent for the group's id; a group
                                // without a name is fetched whole with getGroupInfo instead.
                                if (ProfilesUtils.haveDisplayName(mContext, dalmemexId)) {
                                    Log.d(logTag,"existing group add member ");
                                    GroupsUtils.addMember(mContext, dalmemexId, updateUser);
                                    List<String> usernames = new ArrayList<>();
                                    usernames.add(dalmemexId);
                                    MainApplication.getInstance().getProfileManager().doUserQuery(usernames, GetUsersProfileRequest.LookUpMethod.jid);
                                }else{
                                    Log.d(logTag,"new group add get group Info ");
                                    mGroupChatManager.getGroupInfo(fromJid);
                                }
                                break;
                            case subject:
                                String groupName = message.getUpdateBody();
                                ProfilesUtils.setGroupName(mContext, chatId, dalmemexId, domain, message.getUpdateUser(), groupName, receivedTime);
                                break;
                            case icon:
                                // The icon change is stored as a TYPE_GROUP_ICON_CHANGED row
                                // before the new group info is requested.
                                MessagesUtils.saveGroupMessage(mContext, chatId, dalmemexId, message.getUpdateUser(), null, ChatsContract.Messages.TYPE_GROUP_ICON_CHANGED);
                                mGroupChatManager.getGroupInfo(fromJid);
                                break;
                            case admin:
                                // Skips stale admin updates. With a local sync time of 200, a
                                // change stamped 150 is ignored, while one stamped 250 is applied
                                // and passes 250 to setAdmin.
                                if(receivedTime < localSyncTime) {
                                    break;
                            }
                                GroupsUtils.setAdmin(mContext, dalmemexId, updateUser, receivedTime);
                                break;
                            default:
                                break;
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(logTag, "failed to process packet:");
                e.printStackTrace();
	            if (chatServiceCallback != null) {
		            chatServiceCallback.onErrorMessage("Exception: failed to process packet: ");
	            }
                // Only the avatar is reset after a failure; the other fields read before it are
                // kept and used below.
                comicAvatar = null;
            }
        } catch (Exception e) {
            Log.e(logTag, "failed to process packet:");
            e.printStackTrace();
	        if (chatServiceCallback != null) {
		        chatServiceCallback.onErrorMessage("Exception: failed to process packet: ");
	        }
            comicAvatar = null;
        }

        if (-1 == msgType) {
            if (!TextUtils.isEmpty(extMsgType)) {
                IMessage iMessage = null;
                dalmemexExt = (DalmemexPacketExtension) message.getExtension("cz", "cz:ext");
                // The order of the prefix checks matters, because "stream-end" also starts with
                // "stream": "stream-end" and "watching" give a StreamInterActMsg, and "stream"
                // gives a StartStramingMessage. Any other kind leaves iMessage null, which is
                // still passed on when a listener is registered. Without a listener, control falls
                // through to the warning.
                if (extMsgType.startsWith("stream-end") || extMsgType.startsWith("watching")) {
                    iMessage = new StreamInterActMsg(fromJid, extMsgType);
                }else if(extMsgType.startsWith("stream")) {
                    iMessage= new StartStramingMessage(fromJid, dalmemexExt.getValue("protocol"),
                            dalmemexExt.getValue("host"), dalmemexExt.getValue("port"),
                            dalmemexExt.getValue("app"), dalmemexExt.getValue("streamid"),
                            dalmemexExt.getValue("animation"));
                }

                if (specialMessageListener != null) {
                    specialMessageListener.onReceiveSpecialMessage(iMessage);
                    return;
                }
            }
            Log.w(logTag, "Unknown message type.  Stop handling.");
        }else {
            Log.v(logTag, "From:", "jid: =",fromJid);
            Log.v(logTag, "Group? ", groupMessage);
            Log.v(logTag, "Body Type: ", msgType);
            Log.v(logTag, "Body Text:", bodyText);
            Log.v(logTag, "sender :",senderPhone);
            boolean newMessage = false;

            // A name lookup is sent for each message until a display name exists: a user id
            // triggers a profile query, and a group id triggers getGroupInfo.
            if(!TextUtils.isEmpty(fromJid)) {
                final String[] jdParts = XMPPHelper.splitJid(fromJid);
                if (!ProfilesUtils.haveDisplayName(mContext, jdParts[0])) {
                    if (!groupMessage) {
                        List<String> usernames = new ArrayList<>();
                        usernames.add(jdParts[0]);
                        MainApplication.getInstance().getProfileManager().doUserQuery(usernames, GetUsersProfileRequest.LookUpMethod.jid);
                    } else if (mGroupChatManager != null) {
                        mGroupChatManager.getGroupInfo(fromJid);
                    }
                }
            }
            long messageId = -1L;

            // The resid text from the extension; "" when there was none.
            int resourceId = Helper.tryToParseInt(resIdText,-1);

            switch (msgType) {
                case ChatsContract.Messages.TYPE_TEXT:
                case ChatsContract.Messages.TYPE_PLAIN_TEXT:
                case ChatsContract.Messages.TYPE_IMAGE:
                case ChatsContract.Messages.TYPE_VIDEO:
                case ChatsContract.Messages.TYPE_VOICE_NOTE:
                    // Category: a group JID gives the multi-user chat, otherwise a broadcast
                    // sender gives the subscription chat, else the single-user chat. Only these
                    // five body types are saved as new messages.
                    int messageCategory = ChatsContract.Chats.TYPE_SINGLE_USER_CHAT;
                    if (groupMessage) {
                        messageCategory = ChatsContract.Chats.TYPE_MULTIPLE_USERS_CHAT;
                    }else if(ProfilesUtils.isBroadCastUserByDalmemexID(mContext,fromJid)){
                        messageCategory = ChatsContract.Chats.TYPE_SUBSCRIPTION_CHAT;
                    }

                    // The stanza ID is stored with the row; sendSnapChatRead and recycleMessage
                    // later find messages by that packet ID. The returned row id drives the
                    // notification check below.
                    messageId = MessagesUtils.saveIncomingMessage(mContext, fromJid, null, senderPhone, messageCategory,sentTimeOnServer,
                            msgPacketStanzaID, msgType, bodyText, resourceId, mediaUrl, preview, description,
                            0, comicAvatar);

                    Log.v(logTag, "message_id:", messageId);
                    newMessage = true;
                    break;
                case ChatsContract.Messages.TYPE_SECRET_EXPIRED:

                    Cursor cursor;
                    // msgType is set only inside the branch where the extension was found, so
                    // dalmemexExt is non-null here. "mid" is the packet ID that recycleMessage
                    // puts in its confirmation.
                    String stanzaId = dalmemexExt.getValue("mid");
                    if(!TextUtils.isEmpty(stanzaId)){
                        cursor = MessagesUtils.getMessageByPacketID(mContext, stanzaId, new String[] {"remaining_time","start_reading_time"});
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {

                                boolean isRecycle = false;
                                int remTime = cursor.getInt(cursor.getColumnIndexOrThrow("remaining_time"));
                                long readTime = cursor.getLong(cursor.getColumnIndex("start_reading_time"));
                                // Recycles only messages with time left that were never opened.
                                // For example, remaining_time 10 with start_reading_time 0 is
                                // recycled, while remaining_time 10 with start_reading_time 5 is
                                // kept.
                                if(remTime >0 && readTime <=0 ){
                                    isRecycle = true;
                                }

                                if(isRecycle){
                                    MessagesUtils.recycleMessage(mContext, stanzaId);

                                }

                            }
                            cursor.close();
                        }
                    }

                    break;
                default:
                    Log.e(logTag, "Unhandled message type: ", msgType);
                    break;
            }

            // A saved row notifies only when a callback is registered and NotificationWorker has
            // not already handled the stanza ID. Even then, with GCM enabled and the app in the
            // background, the method returns without calling onNewMessage.
            if (newMessage && messageId > 0L) {
                int chatType = groupMessage ? ChatsContract.Chats.TYPE_MULTIPLE_USERS_CHAT : ChatsContract.Chats.TYPE_SINGLE_USER_CHAT;

                if (chatServiceCallback!=null) {
                    if(!NotificationWorker.getInstance().alreadyNotifyClientbyGcm(msgPacketStanzaID)) {
                        if (gcmEnabled && MainApplication.getInstance().isAppIsInBackground()) {
                            return;
                        }
                        chatServiceCallback.onNewMessage(fromJid, senderPhone, chatType, messageId);
                    }
                }
            }

            Log.v(logTag, "<<<<<<");
        }
    }

    /**
     * Queued on the same serial executor as message processing, so acks keep their order relative
     * to it. The packet ID is set inside the task, and send failures are only logged.
     */
    private synchronized void sendPacketAck(String packetId, final String to) {
        final Message ack = new Message(to, Message.Type.clientReply);
        serialExecutor.enqueue(new Runnable() {

            @Override
            public void run() {
                ack.setPacketID(packetId);
                Log.v(logTag, ">>>>>> Send packet\n", ack.toXML());

                try {
                    mXMPPConnection.sendPacket(ack);
                } catch (Exception e) {
                    Log.e(logTag, "**** [Error in sending packet] ***** ", e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * success starts true and only the offline branch clears it, so an id below 1 and a queued
     * send both return true; a queued send that fails later marks its row STATUS_SEND_FAILED. When
     * offline, the row gets status 14, which UNSENT_MESSAGES_WHERE picks up at the next login for
     * one-to-one outgoing rows.
     */
    @Override
    public boolean sendChatMessage(final long messageId) {
        boolean success = true;

        if (messageId < 1) {
            Log.v(logTag, "====================================================================");
            Log.e(logTag, "sendChatMessage(", messageId, "): unable to send chat message because id is invalid.");
            Log.v(logTag, "====================================================================");
        } else if (!isAuthenticated()) {
            Log.v(logTag, "====================================================================");
            Log.e(logTag, "sendChatMessage(", messageId, "): unable to send chat message because not authenticiated.");
            Log.v(logTag, "====================================================================");

            ContentValues cv = new ContentValues();
            cv.put("status", 14);
            mContext.getContentResolver().update(ChatsContract.Messages.CONTENT_URI, cv, "_id=" + messageId, null);

            success = false;
        } else {
            serialExecutor.enqueue(new Runnable() {
                @Override
                public void run() {
                    doSendChatMessage(messageId);
                }
            });
        }
        return success;

    }

    /**
     * Reads the row through MESSAGE_COLUMNS, builds the address and a cz:ext extension from it,
     * and sends. Nothing is sent when the row is missing or the recipient id or domain resolves
     * empty. The row gets status 12 and a packet ID before the send, so it stays selectable by
     * UNSENT_MESSAGES_WHERE until a serverReply moves it on, and a resend reuses the same ID.
     */
    public void doSendChatMessage(final long messageId) {
        Log.v(logTag, "====================================================================");
        Log.v(logTag, "sendChatMessage(", messageId, "):");

        String to = null;
        Message.Type msgType;
        boolean sendMsg = true;
        boolean isGroup;
        Cursor cursor = mContext.getContentResolver().query(ChatsContract.Messages.CONTENT_URI, MESSAGE_COLUMNS,
                "_id=" + messageId, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long groupUuidId = cursor.getLong(cursor.getColumnIndexOrThrow("group_uuid_id"));
                long sentTime = cursor.getLong(cursor.getColumnIndexOrThrow("sent_time"));
                int bodyType = cursor.getInt(cursor.getColumnIndexOrThrow("body_type"));
                long bodyMediaId = cursor.getLong(cursor.getColumnIndexOrThrow("body_media_id"));
                String body_text = cursor.getString(cursor.getColumnIndexOrThrow("body_text"));

                String toJid = DictionaryUtils.getWord(mContext, cursor.getLong(cursor.getColumnIndexOrThrow("to_jid_id")));
                String groupUuid = DictionaryUtils.getWord(mContext, groupUuidId);
                String des = cursor.getString(cursor.getColumnIndex("description"));
                String packetId = cursor.getString(cursor.getColumnIndexOrThrow("packet_id"));
                int remainingTime = cursor.getInt(cursor.getColumnIndexOrThrow("remaining_time"));
                int toJidId = cursor.getInt(cursor.getColumnIndex("to_jid_id"));
                int toDomainId = cursor.getInt(cursor.getColumnIndex("to_jid_domain_id"));
                String toDalmemexId = DictionaryUtils.getWord(mContext, toJidId);
                String toDalmemexDomain = DictionaryUtils.getWord(mContext, toDomainId);
                String comicAvatar = cursor.getString(cursor.getColumnIndex("comic_avatar"));

                Log.d(logTag, "to=", toJid, ",group=", groupUuid, ",type=", bodyType, ",body=", body_text);

                // Group rows have a group_uuid_id above 0; a row whose group word is g1 with
                // domain word dom goes to g1@dom. With USE_NEW_GROUP_SERVER every message is type
                // chat; otherwise groups use groupchat.
                isGroup = groupUuidId > 0L;
                msgType = ChatServer.USE_NEW_GROUP_SERVER ? Message.Type.chat : isGroup ? Message.Type.groupchat : Message.Type.chat;

                if (isGroup) {
                    to = groupUuid + "@" + toDalmemexDomain;
                    sendMsg = !TextUtils.isEmpty(groupUuid) && !TextUtils.isEmpty(toDalmemexDomain);
                } else {
                    to = toDalmemexId + "@" + toDalmemexDomain;
                    sendMsg = !TextUtils.isEmpty(toDalmemexId) && !TextUtils.isEmpty(toDalmemexDomain);
                }
                if (sendMsg) {

                    ContentValues cv = new ContentValues();
                    if (TextUtils.isEmpty(packetId)) {
                        // The new ID is stored in the same update as status 12, so the ID sent is
                        // the one that later serverReply and read stanzas match.
                        packetId = Packet.nextID() + "-" + System.currentTimeMillis();
                        cv.put("packet_id", packetId);
                    }

                    cv.put("status", 12);
                    mContext.getContentResolver().update(ChatsContract.Messages.CONTENT_URI, cv, "_id=" + messageId, null);

                    Message message = new Message(to, msgType);
                    // sendPacket is bypassed below, so the sender is set here explicitly.
                    message.setFrom(mLocalJid);

                    String destUrl = null;

                    if (bodyMediaId > 0L) {
                        destUrl = MessageMediaUtils.getRemoteUrlByMessageId(mContext, messageId);
                        Log.d(logTag, "MessageMediaUtils.getRemotePath url=", destUrl);
                    }

                    // Starts from the row's body type; text types overwrite it with 0 below.
                    DalmemexPacketExtension extension = new DalmemexPacketExtension("cz",
                            "cz:ext", bodyType);
                    extension.setValue("avatar", comicAvatar);

                    // An empty body becomes "." for text-like types. Media types below replace it
                    // with a single space.
                    if (TextUtils.isEmpty(body_text)) {
                        body_text = ".";
                    }
                    String path;
                    switch (bodyType) {
                        case ChatsContract.Messages.TYPE_TEXT:
                        case ChatsContract.Messages.TYPE_PLAIN_TEXT:
                            // Text and plain text both go out with extension type 0, whichever of
                            // the two the row holds.
                            extension.setType(0);
                            message.setBody(body_text);
                            break;

                        case ChatsContract.Messages.TYPE_IMAGE:
                            message.setBody(" ");
                            extension.setValue("url", destUrl);

                            path = MessageMediaUtils.getLocalPath(mContext, bodyMediaId);
                            if (!TextUtils.isEmpty(path)) {
                                File file = new File(path);
                                if (file.exists()) {
                                    long fileSize = file.length();
                                    if (fileSize > 0) {
                                        extension.setValue("size",
                                                Long.toString(fileSize));
                                    }

                                    // A thumbnail preview is attempted only when the local file
                                    // exists and the row has a media id above 0.
                                    long mId = cursor.getLong(cursor.getColumnIndexOrThrow("body_media_id"));
                                    if (mId > 0L) {
                                        Bitmap srcBit = ImageUtil.createThumbnail(path,
                                                200);
                                        if (srcBit != null) {
                                            // The thumbnail is bounded by 200, and the JPEG
                                            // quality is 80 for timed messages (remaining_time
                                            // above 0) and 35 otherwise. The bytes travel
                                            // Base64-encoded as "preview", which the receiving
                                            // side stores with the message.
                                            ByteArrayOutputStream buffer = ImageUtil.encodeToJpegBytes(srcBit, remainingTime > 0 ? 80 : 35);
                                            if (buffer != null) {

                                                byte[] prev_photo = buffer.toByteArray();

                                                Log.d(logTag, "uploadPhoto:",
                                                        "thumbnail binary size:", prev_photo.length);

                                                try {
                                                    buffer.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                String encodedPhoto = Base64.encodeToString(
                                                        prev_photo, Base64.DEFAULT);

                                                Log.d(logTag, "photo base 64 size:", encodedPhoto.length());
                                                extension.setValue("preview", encodedPhoto);
                                            }
                                        }
                                    }
                                }
                            }
                            break;

                        case ChatsContract.Messages.TYPE_VIDEO:
                            message.setBody(" ");
                            extension.setValue("url", destUrl);

                            path = MessageMediaUtils.getLocalPath(mContext, bodyMediaId);
                            if (!TextUtils.isEmpty(path)) {
                                File file = new File(path);
                                if (file.exists()) {
                                    long fileSize = file.length();
                                    if (fileSize > 0) {
                                        extension.setValue("size", Long.toString(fileSize));

                                    }
                                }

                            }
                            break;
                        case ChatsContract.Messages.TYPE_VOICE_NOTE:

                            message.setBody(" ");
                            extension.setValue("url",destUrl);
                            // Voice notes find their file through local_file_dir and
                            // local_file_name in the media table. Size and duration are sent only
                            // when that file exists and is non-empty, so a missing file sends the
                            // url alone; durationVal stays -1 when there is no media row.
                            String[] mediaProjection = {
                                    "local_file_dir",
                                    "local_file_name",
                                    "duration"
                            };
                            Cursor mediaCursor = MessageMediaUtils.getMediaInfo(mContext,bodyMediaId,mediaProjection);
                            File file =null;
                            int durationVal =-1;
                            if(mediaCursor != null){
                                if(mediaCursor.moveToFirst()){
                                    String mediaDir=mediaCursor.getString(mediaCursor.getColumnIndex("local_file_dir"));
                                    String mediaName =mediaCursor.getString(mediaCursor.getColumnIndex("local_file_name"));
                                    durationVal = mediaCursor.getInt(mediaCursor.getColumnIndexOrThrow("duration"));
                                    if(!TextUtils.isEmpty(mediaDir) && !TextUtils.isEmpty(mediaName)){
                                        file = new File(mediaDir,mediaName);
                                    }
                                }
                                mediaCursor.close();
                            }
                            if(file != null && file.exists()) {
                                long fileSize = file.length();
                                if (fileSize > 0) {
                                    extension.setValue("size", Long.toString(fileSize));
                                    extension.setValue("duration",""+durationVal);
                                }
                            }

                            break;
                        case ChatsContract.Messages.TYPE_GAME:
                            // The description holds the session JSON. A "start" state keeps the
                            // stored body and marks the extension "game:start"; any other state
                            // replaces the body with text rendered from the session type. If the
                            // JSON does not parse, no body or data is set in this case.
                            SessionJson sessionJson = GsonHelper.fromJson(des,SessionJson.class);
                            if(sessionJson != null){
                                if(sessionJson.state.equals("start")){
                                    extension.setMsgType("game:start");
                                }else {
                                    body_text = GameManager.renderOutgoingGameMessage(mContext, sessionJson.type);
                                }
                                message.setBody(body_text);
                                extension.setValue("data",des);
                            }
                            Log.d(logTag, "doSendChatMessage() "+extension.getMsgType());
                            Log.d(logTag, ">>body="+body_text);
                            Log.d(logTag, ">>json="+des);

                            break;
                        case ChatsContract.Messages.TYPE_GROUP_CREATED:
                        case ChatsContract.Messages.TYPE_GROUP_MEMBER_ADDED:
                        case ChatsContract.Messages.TYPE_GROUP_MEMBER_LEFT:
                        case ChatsContract.Messages.TYPE_GROUP_MEMBER_BANNED:
                        case ChatsContract.Messages.TYPE_GROUP_SUBJECT_CHANGED:
                        case ChatsContract.Messages.TYPE_GROUP_ICON_CHANGED:
                        case ChatsContract.Messages.TYPE_GROUP_ADMIN_CHANGED:
                            message.setBody(body_text);
                            break;
                        default:
                            message.setBody(body_text);
                            break;
                    }

                    // Any non-empty description is attached, including the game JSON that already
                    // went out as "data".
                    if (!TextUtils.isEmpty(des)) {
                        extension.setValue("description", des);
                    }

                    // A remaining_time above 0 marks a timed message; the receiver's expiry
                    // handling and recycleMessage act only on such messages.
                    if (remainingTime > 0) {

                        message.setSecretTime(remainingTime);
                    }

                    message.addExtension(extension);
                    // The delay stamp carries the stored sent_time, which the receiving side uses
                    // as its sent time in place of its own receive time.
                    message.addExtension(new DelayInformation(new Date(sentTime)));
                    // Delivery receipts are requested only for one-to-one messages.
                    if (!isGroup) {
                        message.addExtension(new DeliveryReceiptRequest());
                    }

                    message.setPacketID(packetId);
                    Log.v(logTag, ">>>>>> Send packet\n", message.toXML());

                    try {
                        mXMPPConnection.sendPacket(message);
                    } catch (Exception e) {
                        Log.e(logTag, "**** [Error in sending packet] ***** ", e.getMessage());
                        e.printStackTrace();
                        MessagesUtils.setStatus(mContext, messageId, ChatsContract.Messages.STATUS_SEND_FAILED);
                    }
                }
            }
            cursor.close();
        }
        Log.v(logTag, "====================================================================");
    }

    /**
     * Queries on a new thread so the provider read stays off doConnect's caller. Each id goes
     * through sendChatMessage, which queues it, so resends leave in cursor order, one at a time.
     * Rows reached after the session drops are set back to 14.
     */
    private void resendUnsentMessages() {
        // resend pending messages on a background thread
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Cursor cursor = mContentResolver.query(ChatsContract.Messages.CONTENT_URI, new String[]{"_id"},
                        UNSENT_MESSAGES_WHERE, null, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                            if (id > 0L) {
                                sendChatMessage(id);
                            }
                        }
                        while (cursor.moveToNext());
                    }

                    cursor.close();
                }
            }
        });
        thread.start();
    }

    @Override
    public boolean sendAuthorizationMessage(int bodyType, String toJid, String body) {
        boolean success = true;
        Message.Type msgType = Message.Type.chat;
        Message message = new Message(toJid + "@" + ChatServer.DOMAIN, msgType);
        DefaultPacketExtension dalmemexExt = new DefaultPacketExtension("cz",
                "cz:ext");
        dalmemexExt.setValue("type", Integer.toString(bodyType));
        message.setBody(body);
        message.addExtension(dalmemexExt);
        message.addExtension(new DelayInformation(new Date(System.currentTimeMillis())));
        message.addExtension(new DeliveryReceiptRequest());
        message.setPacketID(Packet.nextID());
        Log.v(logTag, ">>>>>> Send Authorization Request packet\n", message.toXML());

        try {
            mXMPPConnection.sendPacket(message);
        } catch (Exception e) {
            Log.e(logTag, "**** [Error in sending packet] ***** ", e.getMessage());
            e.printStackTrace();
            success = false;
        }
        return success;
    }


    /**
     * params must be the exact name of a ChatState constant, such as "composing"; any other string
     * makes valueOf throw IllegalArgumentException before anything is sent.
     */
    @Override
    public void sendChatStateMessage(String toJid, String params) {
        Message msg = new Message(toJid, Message.Type.chat);
        msg.setFrom(mLocalJid);
        ChatState chatState = ChatState.valueOf(params);
        msg.addExtension(new ChatStateExtension(chatState));
        Log.d(logTag, "message = ", msg.toString());
        sendPacket(msg);
    }

    @Override
    public void registerIQCallback(ServiceManager.IQCallBack iqCallBack) {
        this.iqCallBack = iqCallBack;
    }

    @Override
    public void unRegisterIQCallback() {
        this.iqCallBack = null;
    }



    /**
     * Sets mLocalJid as the sender of every packet it sends. Returns false when the socket is down
     * or sending throws, and the packet is not kept for a later retry.
     */
    private boolean sendPacket(Packet packet) {
        boolean success = true;

        try {
            if (mXMPPConnection.isConnected()) {
                packet.setFrom(mLocalJid);
                mXMPPConnection.sendPacket(packet);
            } else {
                success = false;
                Log.i(logTag, "**** [Error in send packet ", packet.getClass().getName(), "] ***** ", " reason =  not connected to server.");
            }
        } catch (Exception e) {
            success = false;
            Log.e(logTag, "**** [Error in send packet ", packet.getClass().getName(), "] ***** ", e.getMessage());
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Finds the message by packet ID, rebuilds the sender's address and sends a receipt plus a
     * cz:ext with type -1. Returns true once an address is found, whatever sendPacket returns, and
     * false for an empty ID, a missing row or an empty sender id.
     */
    @Override
    public boolean sendSnapChatRead(String packetID) {
        boolean success = false;
        if (!TextUtils.isEmpty(packetID)) {

            Cursor msgCursor = MessagesUtils.getMessageByPacketID(mContext, packetID, new String[]{"from_jid_id", "from_jid_domain_id"});
            if (msgCursor != null) {

                String fromJid = "";
                if (msgCursor.moveToFirst()) {
                    long msgId = msgCursor.getLong(msgCursor.getColumnIndexOrThrow("from_jid_id"));
                    fromJid = DictionaryUtils.getWord(mContext, msgId);
                    // The sender's id and domain are stored apart; the receipt goes to both joined.
                    String domain = DictionaryUtils.getWord(mContext, msgCursor.getLong(1));
                    // getLong(1) reads from_jid_domain_id, the second column of the projection. An
                    // id word u1 with domain dom gives u1@dom, and an empty domain leaves u1
                    // alone.
                    if (!TextUtils.isEmpty(fromJid) && !TextUtils.isEmpty(domain)) {
                        fromJid += "@" + domain;
                    }
                }

                if (!TextUtils.isEmpty(fromJid)) {

                    Message readReceipt = new Message(fromJid, Message.Type.chat);
                    DeliveryReceipt dr = new DeliveryReceipt(packetID);
                    DalmemexPacketExtension dalmemexPacketExtension = new DalmemexPacketExtension("cz", "cz:ext", -1);

                    readReceipt.addExtension(dr);
                    readReceipt.addExtension(dalmemexPacketExtension);

                    sendPacket(readReceipt);

                    success = true;
                }
                msgCursor.close();
            }
        }

        return success;
    }

    /**
     * Acts only on timed messages (remaining_time above 0). When both ids are known, it sends a
     * TYPE_SECRET_EXPIRED confirmation whose "mid" is the original packet ID. The local row is
     * deleted only when that confirmation was sent successfully.
     */
    @Override
    public void recycleMessage(String stanzaId) {

        Cursor rcCursor = MessagesUtils.getMessageByPacketID(mContext, stanzaId);
        if (rcCursor != null) {
            if (rcCursor.moveToFirst()) {

                long fromId = rcCursor.getLong(rcCursor.getColumnIndexOrThrow("from_uuid_id"));
                long toId = rcCursor.getLong(rcCursor.getColumnIndexOrThrow("to_uuid_id"));
                long groupId = rcCursor.getLong(rcCursor.getColumnIndexOrThrow("group_uuid_id"));

                String fromUuid = DictionaryUtils.getWord(mContext, fromId);
                String toUuid = DictionaryUtils.getWord(mContext, toId);
                String groupJid = DictionaryUtils.getWord(mContext, groupId);

                String msgID = rcCursor.getString(rcCursor.getColumnIndexOrThrow("packet_id"));
                int remainingTime = rcCursor.getInt(rcCursor.getColumnIndexOrThrow("remaining_time"));

                long chatId = rcCursor.getLong(rcCursor.getColumnIndex("chat_id"));
                long msgRowId = rcCursor.getLong(rcCursor.getColumnIndex("_id"));


                if (remainingTime > 0) {

                    String to;
                    boolean sendRC = false;
                    boolean success = false;
                    boolean isGroupChat = (groupId > 0);

                    if(isGroupChat) {
                        to = groupJid + "@" + ChatServer.GROUP_DOMAIN;

                    }else {
                        sendRC = !TextUtils.isEmpty(fromUuid) && !TextUtils.isEmpty(toUuid);
                        // map the fun zone id to its JID
                        if (toUuid.equals("funzone")) {
                            toUuid = ChatsContract.FunZone.DALMEMEX_FUNZONE_JID;
                        }
                        to = toUuid;
                    }

                    Message.Type msgType = ChatServer.USE_NEW_GROUP_SERVER ? Message.Type.chat : isGroupChat ? Message.Type.groupchat : Message.Type.chat;

                    // Send recycle confirmation using XMPP
                    if(sendRC) {
                        Message recycleConfirmation = new Message(to, msgType);
                        recycleConfirmation.setPhone(fromUuid);
                        DalmemexPacketExtension dalmemexPacketExtension = new DalmemexPacketExtension("cz", "cz:ext", ChatsContract.Messages.TYPE_SECRET_EXPIRED);
                        // The sender id is URL-encoded before it goes into the extension.
                        dalmemexPacketExtension.setValue("sender", Helper.encodeURL(fromUuid));
                        dalmemexPacketExtension.setValue("mid", msgID);
                        dalmemexPacketExtension.setValue("type", Integer.toString(ChatsContract.Messages.TYPE_SECRET_EXPIRED));
                        // The packet ID is the sender id, a dash, then Smack's next ID, such as
                        // u1- followed by that ID.
                        recycleConfirmation.setPacketID(fromUuid + "-" + Packet.nextID());
                        recycleConfirmation.addExtension(dalmemexPacketExtension);
                        success = sendPacket(recycleConfirmation);
                    }
                    if (success){
                        MessagesUtils.deleteSnapChatMsg(mContext, chatId, msgRowId);
                    }

                }

            }

            rcCursor.close();
        }
    }

    @Override
    public void clearBadgeCount() {
		Log.d(logTag, "clearBadgeCount()");
        sendPacket(new ClearBadgeCountIQ());
    }

	@Override
	public void getUserLastSeen(List<String> userDalmemexIds) {
		// The reply arrives later as a DalmemexLastOnlineIQ and reaches iqCallBack as a
		// LastOnlineResponse through the IQ listener.
		Log.d(logTag, "getUserLastSeen( " + userDalmemexIds + " )");
		DalmemexLastOnlineIQ iq = new DalmemexLastOnlineIQ(userDalmemexIds);
		iq.setTo(prefs.server);
		sendPacket(iq);
	}

	@Override
	public void sendDalmemexConnectTotalRequest() {
		// Both connect replies come back through the IQ listener as a DalmemexConnectResponse
		// carrying the request's namespace; the page number is sent as a decimal string.
		sendPacket(new DalmemexConnectTotalIQ());
	}

	@Override
	public void sendDalmemexConnectUserListRequest(String country, int page) {
		sendPacket(new DalmemexConnectIQ(country, String.valueOf(page)));
	}

	//---------------------------- Group related methods --------------------------------
	@Override
	public void createGroup(String groupId, String groupSubject, String groupIcon) {
		// Group calls are forwarded unchanged; their results return later through
		// groupChatListener to the listener set by registerGroupChatCallback.
		mGroupChatManager.createGroup(groupId, groupSubject, groupIcon);
	}

	@Override
	public void setGroupSubject(String groupId, String groupSubject) {
		mGroupChatManager.setGroupSubject(groupId, groupSubject);
	}

	@Override
	public void setGroupIcon(String groupId, String iconUrl, String thumbnailUrl) {
		mGroupChatManager.setGroupIcon(groupId, iconUrl, thumbnailUrl);
	}
	@Override
	public void getGroupInfo(final String groupJid) {

		mGroupChatManager.getGroupInfo(groupJid);
	}
	@Override
	public void getGroupList() {
		mGroupChatManager.getGroupList();
	}

	@Override
	public void  inviteMembers(String groupId,List<String> invitees) {
		mGroupChatManager.inviteMembers(groupId, invitees);
	}

	@Override
	public void leaveGroup(String groupId) {
		mGroupChatManager.leaveGroup(groupId);
	}


	@Override
	public void  kickMembers(String groupId, String removees) {
		mGroupChatManager.kickMembers(groupId, removees);
	}
	//----------------------------
    private DalmemexGroupChatManager.GroupChatEventListener groupChatListener = new DalmemexGroupChatManager.GroupChatEventListener() {
		// Each result is forwarded only while a listener is registered; results that arrive while
		// none is registered are dropped.
		@Override
		public void onCreateGroupResult(CreateGroupResponse createGroupResponse) {
				if (groupChatEventListener != null) {
					groupChatEventListener.onCreateGroupResult(createGroupResponse);
				}
		}

		@Override
		public void onInviteMemberResult(InviteMembersResponse inviteMembersResponse) {
			if (groupChatEventListener != null) {
				groupChatEventListener.onInviteMemberResult(inviteMembersResponse);
			}
		}

		@Override
		public void onSetGroupNameResult(SetGroupNameResponse setGroupNameResponse) {
			if (groupChatEventListener != null) {
				groupChatEventListener.onSetGroupNameResult(setGroupNameResponse);
			}
		}

		@Override
		public void onSetGroupIconResult(SetGroupIconResponse setGroupIconResponse) {
			if (groupChatEventListener != null) {
				groupChatEventListener.onSetGroupIconResult(setGroupIconResponse);
			}
		}

		@Override
		public void onKickMemberResult(KickMemberResponse kickMemberResponse) {
			if (groupChatEventListener != null) {
				groupChatEventListener.onKickMemberResult(kickMemberResponse);
			}
		}

		@Override
		public void onLeaveGroupResult(LeaveGroupResponse leaveGroupResponse) {
			if (groupChatEventListener != null) {
				groupChatEventListener.onLeaveGroupResult(leaveGroupResponse);
			}
		}

		@Override
		public void onGroupInfoChange(final String groupJid) {
			if (groupChatEventListener != null) {
				groupChatEventListener.onGroupInfoChange(groupJid);
			}
		}

		@Override
		public void onGetGroupInfoResult(GroupInfoResponse infoResponse) {

			if (groupChatEventListener != null) {
				groupChatEventListener.onGetGroupInfoResult(infoResponse);
			}
		}
	};

	@Override
	public void registerGroupChatCallback(ServiceManager.GroupChatEventListener listener) {
		// Holds one listener; a new registration replaces the previous one.
		this.groupChatEventListener = listener;
	}

	@Override
	public void unregisterGroupChatCallback() {
		this.groupChatEventListener = null;
	}
	//--------------------------------

    @Override
    public long getServerTime() {
		// Blocks the caller up to 500 ms for the urn:xmpp:time reply; a timeout or a dropped
		// connection returns 0. The collector is cancelled in the finally so it stops gathering
		// packets.
		Log.i(logTag, "getServerTime()");
        Time time = new Time();
        time.setTo(prefs.server);
        time.setFrom(mLocalJid);
		Log.i(logTag, "Time iq = ", time.toXML());
    	Time iq = null;
        try {
	        PacketCollector collector = mXMPPConnection.createPacketCollectorAndSend(time);
	        try {
	            iq = (Time) collector.nextResult(500);
	        } finally {
	            collector.cancel();
	        }
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        Long serverTime = iq == null ? 0 : iq.getTime().getTime();
		Log.i(logTag, "getServerTime(), time ==> ", serverTime);
        return serverTime;
    }

	/**
	 * Receives the streaming messages built in processIncomingMessage; one listener at a time.
	 */
	private ServiceManager.SpecialMessageListener specialMessageListener;

	@Override
	public void registerSpecialMessageListener(ServiceManager.SpecialMessageListener specialMessageListener) {
		this.specialMessageListener = specialMessageListener;
	}

	@Override
	public void unregisterSpecialMessageListener() {
		this.specialMessageListener = null;
	}

	@Override
	public void sendStreamingMessage(String to, String protocol, String host, String port, String app, String streamId, String animation) {
		Message message = new Message();
		message.setTo(to);
		// Uses the kind "stream" and the same keys that processIncomingMessage reads for a
		// StartStramingMessage; animation is left out when empty.
		DalmemexPacketExtension extension = new DalmemexPacketExtension("cz", "cz:ext", "stream");
		extension.setValue("protocol", protocol);
		extension.setValue("host", host);
		extension.setValue("port", port);
		extension.setValue("app", app);
		extension.setValue("streamid", streamId);
		if (!TextUtils.isEmpty(animation)) {
			extension.setValue("animation", animation);
		}
		message.addExtension(extension);
		sendPacket(message);
	}

	@Override
	public void sendStreamInterActionMessage(String to, String action) {
		Message message = new Message();
		message.setTo(to);
		// The action string becomes the extension's kind; the receiving side turns kinds starting
		// with "stream-end" or "watching" into a StreamInterActMsg.
		message.addExtension(new DalmemexPacketExtension("cz", "cz:ext", action));
		sendPacket(message);
	}

	/**
	 * Fires when the 18-second deadline set by PingAlarmReceiver passes without a matching pong.
	 * It asks the callback to disconnect, then tears down listeners, alarms and the connection.
	 * unRegisterCallback clears chatServiceCallback, so later reports need registerCallback again.
	 */
	class PongTimeoutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
	        Log.d(logTag, "Pong Timeout Alarm received.");
	        if (chatServiceCallback != null) {
		        chatServiceCallback.disconnectOnError();
	        }
	        unRegisterCallback();
        }
    }
    
    class PingAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs about every 15 minutes. When logged in, it arms the pong deadline at now +
            // 15000 + 3000 = 18000 ms and then pings; when not logged in, it arms nothing.
            if (mXMPPConnection.isAuthenticated()) {
                Log.d(logTag, "Ping Alarm received.");
                // The deadline is set before the ping goes out, so a quick pong can cancel it.
                ((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15000L + 3000L, pongTimeoutPendingIntent);
                sendServerPing();
            } else {
                Log.d(logTag, "Ping Alarm received, but not connected to server.");
            }
        }
    }

    /**
     * Starts a new thread for each task; ordering comes from SerialExecutor, which hands it only
     * one task at a time.
     */
    class ThreadPerTaskExecutor implements Executor {
        @Override
        public void execute(Runnable r) {
            new Thread(r).start();
        }
    }

    /**
     * Shared by dispatchIncomingMessage, sendPacketAck and sendChatMessage, so incoming
     * processing, acks and outgoing chat messages all run one at a time in enqueue order.
     */
    SerialExecutor serialExecutor = new SerialExecutor(new ThreadPerTaskExecutor());

    /**
     * Runs queued tasks strictly one after another, each on its own thread. enqueue starts the
     * chain only when nothing is active, and each task calls scheduleNext when it ends. For
     * example, enqueue A and B while idle: A starts and B waits; when A ends, B starts; when B
     * ends, active becomes null.
     */
    class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        final Executor executor;
        Runnable active;

        SerialExecutor(Executor executor) {
            this.executor = executor;
        }

        public synchronized void enqueue(final Runnable r) {
            tasks.offerLast(new SerialRunnable(r));
            if (active == null) {
                scheduleNext();
            }
        }

        @Override
        public void execute(Runnable r) {
            enqueue(r);
        }

        /**
         * Synchronized with enqueue on the same object, so a task added while the last one
         * finishes is either polled here or starts its own chain, never both.
         */
        protected synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null) {
                executor.execute(active);
            }
        }

        class SerialRunnable implements Runnable {

            Runnable r;

            public SerialRunnable(Runnable r) {

                this.r = r;
            }

            @Override
            public void run() {
                try {

                    Thread thread = Thread.currentThread();
                    Log.d(logTag, "<" + thread.getName() + ">id:" + thread.getId() + ", Priority:" + thread.getPriority() + ", Group:" + thread.getThreadGroup().getName());

                    // With ThreadPerTaskExecutor each task runs on a new thread without a looper,
                    // so this logs only if a different executor is passed in.
                    if (Looper.myLooper() == Looper.getMainLooper()){
                        Log.w(logTag, "warning: on main thread");
                    }

                    if(r != null) {
                        r.run();
                    }
                } finally {
                    // Runs in the finally so a task that throws still passes control on; otherwise
                    // active would stay set and every later task would wait forever.
                    scheduleNext();
                }
            }
        }
    }
}
