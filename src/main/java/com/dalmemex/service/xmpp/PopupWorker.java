/*
 * Decides whether an incoming chat message should open the popup message window and, if so, starts
 * that activity with the message details as intent extras. Both entry points apply the same
 * policy, chosen by prefs.oneToOnePopup, over the screen state, the keyguard state, whether the
 * app is in the background and whether the popup activity is already running; any value other than
 * 1, 2 or 3 never shows a popup. show takes a stored message id and a full JID, while showGcmPopUp
 * takes a text body that may carry a sender before a colon.
 */
package com.dalmemex.service.xmpp;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.PopupActivity;
import com.dalmemex.util.Log;
import com.dalmemex.util.Prefs;
import com.dalmemex.util.XMPPHelper;

public class PopupWorker {
	private static final String TAG = "PopupWorker";
	private static PopupWorker instance = null;
	private Prefs prefs;

	public PopupWorker(Prefs prefs) {
		Log.d(TAG, "=========================================================================");
		this.prefs = prefs;
	}

	/**
	 * Lazily builds the shared worker from the application's config on first use, so later calls
	 * see the Prefs object captured then.
	 */
	public static PopupWorker getInstance() {
		if (null == instance) {
			instance = new PopupWorker(MainApplication.getInstance().getConfig());
		}
		return instance;
	}


	/**
	 * Does nothing below API 14. The JID is split so that its first two parts go into the separate
	 * "jid" and "domain" extras.
	 */
	public synchronized void show(Context context, String jid, String senderId, int chatType, long messageId) {
		String[] jidParts = XMPPHelper.splitJid(jid);
        boolean popup = false;
        Log.d(TAG, "show(jid:",jid, ",sender:"+senderId + ",message:"+messageId + ")");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // popup policy from the user's settings
            switch (prefs.oneToOnePopup) {
                // Policy 1 pops up only while the user is looking at an unlocked screen with
                // another app in front.
                case 1:
                    if (!isScreenOff(context) && !isDeviceLocked(context)
                            && MainApplication.getInstance().isAppIsInBackground())
                        popup = true;
                    break;
                case 2:
                    // Policy 2 also pops up when a popup is already running, so an open popup
                    // keeps receiving new messages.
                    if (isScreenOff(context)||isDeviceLocked(context)||PopupActivity.IsRunning)
                        popup = true;
                    break;
                case 3:
                    // Policy 3 pops up whenever the user is not actively looking at this app:
                    // screen off, locked or app in background.
                    if (isScreenOff(context)||isDeviceLocked(context)||MainApplication.getInstance().isAppIsInBackground())
                        popup = true;
                    break;
                default:
                    break;
            }
            Log.d(TAG, "show popup = ",popup);
            Log.d(TAG, "popup is showing = ",PopupActivity.IsRunning);
            if (popup) {
                Intent intent = new Intent(context, PopupActivity.class);
                // NEW_TASK is required because the context may not be an Activity; SINGLE_TOP
                // delivers the intent to a popup already on top instead of stacking another.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra("type",chatType);
                intent.putExtra("last_msg_id",messageId);
                intent.putExtra("jid", jidParts[0]);
                intent.putExtra("domain", jidParts[1]);
                intent.putExtra("sender", senderId);
                context.startActivity(intent);
            }
        }
    }
    public synchronized void showGcmPopUp(Context context, String type,String gcmMsgId, String body, String chatter) {
        boolean popup = false;

        Log.d(TAG, "showGcmPopUp(msgid:",gcmMsgId,",message:", body,")");
        // A null or empty body never shows anything.
        if (!TextUtils.isEmpty(body)) {
            // The limit of 2 keeps any later colons in the text, so "bob:a:b" gives ["bob",
            // "a:b"].
            String[] messages = body.split(":",2);
            // popup policy from the user's settings
            switch (prefs.oneToOnePopup) {
                case 1:
                    if (!isScreenOff(context) && !isDeviceLocked(context)
                            && MainApplication.getInstance().isAppIsInBackground())
                        popup = true;
                    break;
                case 2:
                    if (isScreenOff(context)||isDeviceLocked(context)||PopupActivity.IsRunning)
                        popup = true;
                    break;
                case 3:
                    if (isScreenOff(context)||isDeviceLocked(context)||MainApplication.getInstance().isAppIsInBackground())
                        popup = true;
                    break;
                default:
                    break;
            }
            Log.d(TAG, "show popup = ",popup);
            if (popup) {
                Intent intent = new Intent(context, PopupActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.setAction("gcm");
                // Without a colon there is no sender, so "hello" sends a null sender.
                intent.putExtra("sender", (messages.length >= 2 ? messages[0] : null));
                intent.putExtra("packet_id", gcmMsgId);
                // Falls back to the first part when the text after the colon is empty, so "bob:"
                // shows "bob" as the body.
                intent.putExtra("body_text", (messages.length >= 2 && !TextUtils.isEmpty(messages[1]))?messages[1]:messages[0]);
                intent.putExtra("jid",chatter);
                intent.putExtra("notification_type",type);
                context.startActivity(intent);
            }
        }
    }

    private boolean isDeviceLocked(Context context) {
        // True while the keyguard restricts input, that is the lock screen is showing.
        boolean locked = ((KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE))
                .inKeyguardRestrictedInputMode();
        Log.d(TAG, "KeyguardManager.is_device_locked=", locked);
        return locked;
    }

    public boolean isScreenOff(Context context){
        PowerManager pm=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
        boolean screenOff = false;
        // Uses isInteractive from API 20 and the older isScreenOn below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            screenOff = !pm.isInteractive();
        else screenOff = !pm.isScreenOn();
        Log.d(TAG, "PowerManager.is_screen_off=", screenOff);
        return screenOff;
    }
}
