/*
 * Binds to the chat service as soon as it is constructed and relays the service's callbacks to app
 * code. When the connection arrives, the binder is wrapped in a ChatServiceAdapter and four
 * callback stubs are registered with it. Each stub passes incoming events on to its own local
 * listener list, which callers fill through the register methods. Connection events also show
 * toasts on the UI thread of the attached activity, if one is set. Until onServiceConnected runs,
 * mAdapter stays null, so the adapter-forwarding methods do nothing; unbindService removes the
 * stubs and releases the binding, and finalize calls it too.
 */
package com.dalmemex.client.controller;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.service.xmpp.ChatService;
import com.dalmemex.service.xmpp.ChatServiceAdapter;
import com.dalmemex.service.xmpp.ConnectionState;
import com.dalmemex.service.xmpp.IChatService;
import com.dalmemex.service.xmpp.IChatServiceCallback;
import com.dalmemex.service.xmpp.IChatServiceIQCallBack;
import com.dalmemex.service.xmpp.IGroupChatCallback;
import com.dalmemex.service.xmpp.IMessage;
import com.dalmemex.service.xmpp.IQResponse;
import com.dalmemex.service.xmpp.ISpecialMessageListener;
import com.dalmemex.service.xmpp.iq.response.group.CreateGroupResponse;
import com.dalmemex.service.xmpp.iq.response.group.GroupInfoResponse;
import com.dalmemex.service.xmpp.iq.response.group.InviteMembersResponse;
import com.dalmemex.service.xmpp.iq.response.group.KickMemberResponse;
import com.dalmemex.service.xmpp.iq.response.group.LeaveGroupResponse;
import com.dalmemex.service.xmpp.iq.response.group.SetGroupIconResponse;
import com.dalmemex.service.xmpp.iq.response.group.SetGroupNameResponse;
import com.dalmemex.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceManager {
    public Intent mServiceIntent;
    /**
     * Null until the first onServiceConnected; every method that forwards to the service checks it
     * first.
     */
    public ChatServiceAdapter mAdapter;
    public ServiceConnection mServiceConnection;

    /**
     * Used only as the target for toasts; it can be null, and then no toast is shown.
     */
    private Activity activity;
    private Context context;

    public ServiceManager(Context context) {
        this.context = context;

        mServiceIntent = new Intent(context, ChatService.class);
        mServiceIntent.setAction("COM.DALMEMEX.CHATSERVICE");
        mServiceIntent.setData(Uri.parse(getClass().getName()));

        mServiceConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName className, IBinder service) {
                // Runs on every connect, so a reconnect builds a fresh adapter around the new
                // binder and registers the same four stubs on it again.
                mAdapter = new ChatServiceAdapter(IChatService.Stub.asInterface(service));
                mAdapter.registerCallback(mServiceCallback);
                mAdapter.registerIQCallBack(mIQCallback);
                mAdapter.registerGroupChatEventCallBack(mGroupChatEventCallBack);
                mAdapter.registerSpecialMessageListener(specialMessageCallback);
            }

            // Only logs: mAdapter keeps pointing at the old adapter, so forwarding calls still go
            // to it after a disconnect.
            public void onServiceDisconnected(ComponentName className) {
                Log.i("ServiceManager", "called onServiceDisconnected()");
            }

        };

        // bind to Service
        bindService();
    }

    // The IChatServiceCallback implementation
    public IChatServiceCallback.Stub mServiceCallback = new IChatServiceCallback.Stub() {

        // Listeners are called on the thread that delivers this callback, not on the UI thread;
        // only the toast is posted to the UI thread through the activity.
        @Override
        public void connectionStatusChanged(boolean isConnected, boolean willReconnect) {
            Log.d("ServiceManager", "mServiceCallback.connectionStatusChanged(isConnected=",
                isConnected, ",willReconnect=", willReconnect);
            showResourceToast(isConnected ? R.string.toast_connected : R.string.toast_disconnected);
            // Listeners are added at index 0, so the most recently registered one is called first.
            // The copy-on-write list iterates a snapshot, so a listener that unregisters during
            // dispatch still receives the current event without a ConcurrentModificationException.
            for (Callback callback : callbacks) {
                // The register methods accept null, and the list stores it, so null entries are
                // skipped here rather than called.
                if (callback != null) {
                    callback.connectionStatusChanged(isConnected, willReconnect);
                }
            }
        }

        // The integer status is turned into a toast text by showConnectionStatus before listeners
        // see the raw value.
        @Override
        public void onConnectionStatusChanged(int connStatus) {
            Log.d("ServiceManager", "mServiceCallback.connectionStatusChanged(", connStatus, ")");
            showConnectionStatus(connStatus);
            for (Callback callback : callbacks) {
                if (callback != null) {
                    callback.onConnectionStatusChanged(connStatus);
                }
            }
        }

        @Override
        public void onChatStateChange(String chatId, String state) {
            for (Callback back : callbacks) {
                if (back != null) {
                    back.onChatStateChange(chatId, state);
                }
            }
        }
    };

    // The IChatServiceIQCallBack implementation
    public IChatServiceIQCallBack.Stub mIQCallback = new IChatServiceIQCallBack.Stub() {

        @Override
        public void onReceiveIQ(IQResponse response) {
            for (IQCallBack back : iqCallbacks) {
                if (back != null) {
                    back.onReceiveIQ(response);
                }
            }
        }
    };

    // The IGroupChatCallback implementation
    public IGroupChatCallback.Stub mGroupChatEventCallBack = new IGroupChatCallback.Stub() {

        // The service must deliver a CreateGroupResponse here; any other IQResponse subtype makes
        // the cast throw ClassCastException. The same holds for each typed result below.
        @Override
        public void onCreateGroupResult(IQResponse response) {
            for (GroupChatEventListener listener : groupChatEventListeners) {
                if (listener != null) {
                    listener.onCreateGroupResult((CreateGroupResponse) response);
                }
            }
        }

        @Override
        public void onInviteMemberResult(IQResponse response) {
            for (GroupChatEventListener listener : groupChatEventListeners) {
                if (listener != null) {
                    listener.onInviteMemberResult((InviteMembersResponse) response);
                }
            }
        }

        @Override
        public void onSetGroupNameResult(IQResponse response) {
            for (GroupChatEventListener listener : groupChatEventListeners) {
                if (listener != null) {
                    listener.onSetGroupNameResult((SetGroupNameResponse) response);
                }
            }
        }

        @Override
        public void onSetGroupIconResult(IQResponse response) {
            for (GroupChatEventListener listener : groupChatEventListeners) {
                if (listener != null) {
                    listener.onSetGroupIconResult((SetGroupIconResponse) response);
                }
            }

        }

        @Override
        public void onKickMemberResult(IQResponse response) {
            for (GroupChatEventListener listener : groupChatEventListeners) {
                if (listener != null) {
                    listener.onKickMemberResult((KickMemberResponse) response);
                }
            }

        }

        @Override
        public void onLeaveGroupResult(IQResponse response) {
            for (GroupChatEventListener listener : groupChatEventListeners) {
                if (listener != null) {
                    listener.onLeaveGroupResult((LeaveGroupResponse) response);
                }
            }

        }

        // Carries only the room string, so no cast is needed, unlike the other group events.
        @Override
        public void onGroupInfoChange(String room) {
            for (GroupChatEventListener listener : groupChatEventListeners) {
                if (listener != null) {
                    listener.onGroupInfoChange(room);
                }
            }
        }

        @Override
        public void onGetGroupInfoResult(IQResponse response) {
            for (GroupChatEventListener listener : groupChatEventListeners) {
                if (listener != null) {
                    listener.onGetGroupInfoResult((GroupInfoResponse) response);
                }
            }
        }
    };

    /**
     * Registered with the adapter like the three public stubs, but private, so only this class can
     * reach it.
     */
    private ISpecialMessageListener.Stub specialMessageCallback = new ISpecialMessageListener.Stub() {

        @Override
        public void onReceiveSpecialMessage(IMessage message) {
            for (SpecialMessageListener listener : specialMessageListeners) {
                if (listener != null) {
                    listener.onReceiveSpecialMessage(message);
                }
            }
        }
    };

    /**
     * Field initializers, including these lists and the stubs above, run before the constructor
     * body, so they all exist before bindService is called.
     */
    private List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
    private List<IQCallBack> iqCallbacks = new CopyOnWriteArrayList<IQCallBack>();
    private List<GroupChatEventListener> groupChatEventListeners = new CopyOnWriteArrayList<GroupChatEventListener>();
    private List<SpecialMessageListener> specialMessageListeners = new CopyOnWriteArrayList<SpecialMessageListener>();

    /**
     * Runs only when the garbage collector finalizes this object, at no fixed time. If the binding
     * was already released, unbindService catches the resulting IllegalArgumentException.
     */
    @Override
    public void finalize() {
        unbindService();
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. A true result means only that the
     * bind request was accepted; mAdapter is set later, when onServiceConnected arrives.
     */
    public boolean bindService() {
        boolean result = context.bindService(mServiceIntent, mServiceConnection,
            Context.BIND_AUTO_CREATE);
        Log.i("ServiceManager", "bindService=", result);
        return result;
    }

    /**
     * The stubs are unregistered while the binder is still live, before the binding is dropped. A
     * second call makes context.unbindService throw IllegalArgumentException, so it returns false.
     * mAdapter is not cleared, so later forwarding calls still reach the old adapter.
     */
    public boolean unbindService() {
        boolean result = true;
        try {
            if (mAdapter != null) {
                mAdapter.unregisterCallback(mServiceCallback);
                mAdapter.unregisterIQCallBack(mIQCallback);
                mAdapter.unregisterGroupChatEventCallBack(mGroupChatEventCallBack);
                mAdapter.unregisterSpecialMessageListener(specialMessageCallback);
            }
            context.unbindService(mServiceConnection);
            Log.i("ServiceManager", "unbindService=", result);
        } catch (IllegalArgumentException e) {
            Log.e("ServiceManager", "Service wasn't bound!");
            result = false;
        }
        return result;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Clears only when the same instance is passed, so a closing activity cannot erase a newer
     * one. For example, if B calls setActivity and then A calls clearActivity(A), B stays set.
     */
    public void clearActivity(Activity activity) {
        if (activity != null && activity == this.activity) {
            this.activity = null;
        }
    }

    /**
     * The notifications for id are cleared before the room is marked active on the service.
     */
    public void setActiveChatRoom(String chatRoom, int connectionType, long id) {
        if (mAdapter != null) {
            mAdapter.clearNotifications(id);
            mAdapter.setActiveChatRoom(chatRoom, connectionType);
        }
    }

    public void clearActiveChat() {
        if (mAdapter != null) {
            mAdapter.clearActiveChat();
        }
    }

    /**
     * Returns false when no activity is attached or when the status matches none of the listed
     * cases; an unlisted status shows nothing.
     */
    private boolean showConnectionStatus(int status) {
        boolean result = false;
        switch (status) {
        case ConnectionState.AUTHENTICATED:
            result = showToast("online");
            break;
        case ConnectionState.OFFLINE:
            result = showToast("offline");
            break;
        case ConnectionState.CONNECTING:
            result = showToast("connecting...");
            break;
        case ConnectionState.DISCONNECTED:
            result = showToast("disconnected");
            break;
        case ConnectionState.CLOSED_BY_SERVER:
            result = showToast("disconnected, closed by server");
            break;
        case ConnectionState.CLOSED_ON_ERROR:
            result = showToast("disconnected, error");
            break;
        case ConnectionState.NO_NETWORK:
            result = showToast("no network");
            break;
        case ConnectionState.XMPP_FAILED:
            result = showToast("disconnected, xmpp failed");
            break;
        }
        return result;
    }

    /**
     * The activity is checked twice. The first check decides whether to post at all; the second,
     * inside the Runnable, covers clearActivity running before the UI thread gets to it. The toast
     * appears only when ChatServer.DEBUG is set, yet the method returns true whenever the Runnable
     * is posted.
     */
    private boolean showResourceToast(final int resId) {
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (activity != null && ChatServer.DEBUG) {
                        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same posting pattern as showResourceToast, but with no DEBUG check, so connection-state
     * texts are shown whenever an activity is attached.
     */
    private boolean showToast(final String message) {
        if (this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (activity != null) {
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    public ChatServiceAdapter getAdapter() {
        return mAdapter;
    }

    public interface Callback {

        public void onConnectionStatusChanged(int connectionStatus);

        public void onChatStateChange(String chatId, String status);

        public void connectionStatusChanged(boolean connected, boolean willReconnect);
    }

    /**
     * Duplicates, judged by equals, are ignored. New entries go to the front, so dispatch order is
     * newest first; the other three register methods follow the same rule.
     */
    public void registerCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(0, callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        if (callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
    }

    public interface IQCallBack {
        void onReceiveIQ(IQResponse response);
    }

    public void registerIQCallback(IQCallBack iQCallBack) {
        if (!iqCallbacks.contains(iQCallBack)) {
            iqCallbacks.add(0, iQCallBack);
        }
    }

    public void unregisterIQCallback(IQCallBack iQCallBack) {
        if (iqCallbacks.contains(iQCallBack)) {
            iqCallbacks.remove(iQCallBack);
        }
    }

    public void clearBadgeCount() {
        if (mAdapter != null) {
            mAdapter.clearBadgeCount();
        }
    }

    public void updateConnectionType(int connectionType) {
        if (mAdapter != null) {
            mAdapter.updateConnectionType(connectionType);
        }
    }

    public interface GroupChatEventListener {

        void onGetGroupInfoResult(GroupInfoResponse response);

        void onLeaveGroupResult(LeaveGroupResponse response);

        void onKickMemberResult(KickMemberResponse response);

        void onSetGroupIconResult(SetGroupIconResponse response);

        void onSetGroupNameResult(SetGroupNameResponse response);

        void onInviteMemberResult(InviteMembersResponse response);

        void onGroupInfoChange(String room);

        void onCreateGroupResult(CreateGroupResponse response);

    }

    public void registerGroupEventlistener(GroupChatEventListener listener) {
        if (!groupChatEventListeners.contains(listener)) {
            groupChatEventListeners.add(0, listener);
        }
    }

    public void unregisterGroupEventlistener(GroupChatEventListener listener) {
        if (groupChatEventListeners.contains(listener)) {
            groupChatEventListeners.remove(listener);
        }
    }

    public interface SpecialMessageListener {
        public void onReceiveSpecialMessage(IMessage msg);
    }

    public void registerSpecialMessagelistener(SpecialMessageListener listener) {
        if (!specialMessageListeners.contains(listener)) {
            specialMessageListeners.add(0, listener);
        }
    }

    public void unregisterSpecialMessagelistener(SpecialMessageListener listener) {
        if (specialMessageListeners.contains(listener)) {
            specialMessageListeners.remove(listener);
        }
    }

}
