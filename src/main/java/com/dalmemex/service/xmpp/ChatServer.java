/*
 * Sets up process-wide server settings. init reads the debug flag from manifest meta-data, then
 * fills the public static host, URL, push-sender and analytics fields from string resources for
 * the stage held in STAGE. Some hosts are decrypted with an AES key that also comes from
 * resources. Other code reads these statics, so init must run before that code, and any change to
 * STAGE has to happen before init. storeXmppConfig separately saves chat credentials in encrypted
 * preferences and restarts the chat connection when they change.
 */
package com.dalmemex.service.xmpp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.edge.response.MyChatResponse;
import com.dalmemex.security.AES;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Helper;
import com.dalmemex.util.Log;
import com.dalmemex.util.Prefs;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

public class ChatServer {
    public static final boolean ERLANG_USE_DEV = false;

    // ---< Build environment >---
    public static int STAGE_PRODUCTION = 3;
    public static int STAGE_STAGING = 2;
    public static int STAGE_DEV = 1;
    /**
     * Holds the build stage, set to STAGE_PRODUCTION (3) at class load and read by init. The
     * STAGE_* fields are not final, so they cannot be case labels; the switch uses the literals 1
     * to 3 instead.
     */
    public static int STAGE;
    /**
     * Stays false until init runs.
     */
    public static boolean DEBUG;

    /**
     * Bare host built by joining string-resource parts; init derives the HTTP_* URLs below from
     * it.
     */
    public static String SERVER;
    public static String HTTP_URL;
    public static String HTTP_PORT_URL;
    public static String HTTP_PORT_PLUGIN_URL;
    public static String GCM_SENDER_ID;
    public static String MIXPANEL_TOKEN;
    public static String DOMAIN = "dalmemex.com";
    /**
     * Computed once at class load from DOMAIN's initial value, so assigning DOMAIN later does not
     * change it.
     */
    public static String GROUP_DOMAIN = "g." + DOMAIN;
    /**
     * Every stage case in init sets this to true.
     */
    public static boolean USE_NEW_GROUP_SERVER = false;
    public static String SERVER_HOST;
    /**
     * Stages 4 to 6 do not set these, so they keep their prior value, which is null on a first
     * init.
     */
    public static String EDGE_UPLOAD_MEDIA_URL;
    public static String EDGE_URL;
    /** Base of the older Go API (res string go_lang_url). */
    public static String GO_LANG_URL;
    public static String RABBITMQ_URL;
    public static String RABBITMQ_VHOST;
    public static String RABBITMQ_CLIENT;
    public static String RABBITMQ_CLIENT_JP;

    /**
     * Only stages 2 and 3 set the two invite URLs.
     */
    public static String SMS_INVITE_URL;
    public static String OTHER_INVITE_URL;

    static {
        STAGE = STAGE_PRODUCTION;
    }

    /**
     * DEBUG comes from the manifest meta-data "com.dalmemex.config". A missing key gives null, which
     * parseBoolean turns into false. A missing package, or a null metaData bundle, falls back to
     * STAGE < 3, which is false for production stage 3.
     */
    public static void init(Context ctx) {

        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            DEBUG = Boolean.parseBoolean(aBundle.getString("com.dalmemex.config"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ChatServer", "Failed to load meta-data, NameNotFound: " + e.getMessage());
            DEBUG = (STAGE < 3);
        } catch (NullPointerException e) {
            Log.e("ChatServer", "Failed to load meta-data, NullPointer: " + e.getMessage());
            DEBUG = (STAGE < 3);
        }

        // Built before the switch from a key held in string resources; only stages 1 to 3 call
        // decrypt with it.
        AES aes = new AES(ctx.getString(R.string.drop_call_jp));
        GO_LANG_URL = ctx.getString(R.string.go_lang_url);
        // Derived from GO_LANG_URL for every stage: a base of B gives B/upload_permanent.
        Helper.EJABBERD_PHP_UPLOAD_PERMANENT = GO_LANG_URL + "/upload_permanent";
        RABBITMQ_URL = ctx.getString(R.string.rabbitmq_host);
        RABBITMQ_VHOST = ctx.getString(R.string.rabbitmq_vhost);
        RABBITMQ_CLIENT = ctx.getString(R.string.rabbitmq_client);
        RABBITMQ_CLIENT_JP = ctx.getString(R.string.rabbitmq_client_jp);

        // Cases 1 to 3 match STAGE_DEV, STAGE_STAGING and STAGE_PRODUCTION. Cases 4 to 6 have no
        // named constant, and any other value throws IllegalStateException.
        switch (STAGE) {

            case 1:
                USE_NEW_GROUP_SERVER = true;
                // The dev host joins four resource parts, while the other stages join two.
                SERVER =
                        ctx.getString(R.string.data_1_part_a) +
                                ctx.getString(R.string.data_1_part_b) +
                                ctx.getString(R.string.data_1_part_c) +
                                ctx.getString(R.string.data_1_part_d);

                HTTP_URL = "http://" + SERVER;
                // Dev takes its port suffix from a resource, where stages 2 to 6 append a fixed
                // ":8000".
                HTTP_PORT_URL = "http://" + SERVER + ctx.getString(R.string.data_1_part_e);
                // The plugin URL is SERVER plus a port part plus the shared data_plungin path;
                // here the port part is the same one HTTP_PORT_URL uses.
                HTTP_PORT_PLUGIN_URL = "http://" + SERVER + ctx.getString(R.string.data_1_part_e) + ctx.getString(R.string.data_plungin);
                GCM_SENDER_ID = ctx.getString(R.string.GCM_TESTBED);
                MIXPANEL_TOKEN = ctx.getString(R.string.staging_mix);
                // The host and edge base are stored encrypted in resources and decrypted with the
                // AES instance built above.
                SERVER_HOST = aes.decrypt(ctx.getString(R.string.dev_ejd_host));
                EDGE_URL = aes.decrypt(ctx.getString(R.string.dev_edge));
                // The media upload endpoint is the edge base plus /v1/medias, so base E gives
                // E/v1/medias. The end of init copies it to Helper.EJABBERD_PHP_UPLOAD_IMAGE.
                EDGE_UPLOAD_MEDIA_URL = EDGE_URL + "/v1/medias";

                Log.setDebugLevel(1);
                break;

            case 2:
                USE_NEW_GROUP_SERVER = true;
                SERVER =
                        ctx.getString(R.string.data_2_part_a) +
                                ctx.getString(R.string.data_2_part_b);
                HTTP_URL = "http://" + SERVER;
                HTTP_PORT_URL = "http://" + SERVER + ":8000";
                // Unlike HTTP_PORT_URL, the plugin URL takes its port part from a resource rather
                // than from ":8000".
                HTTP_PORT_PLUGIN_URL = "http://" + SERVER + ctx.getString(R.string.data_2_part_c) + ctx.getString(R.string.data_plungin);
                GCM_SENDER_ID = ctx.getString(R.string.GCM_TESTBED);
                MIXPANEL_TOKEN = ctx.getString(R.string.staging_mix);
                SERVER_HOST = aes.decrypt(ctx.getString(R.string.staging_xmpp));
                EDGE_URL = aes.decrypt(ctx.getString(R.string.staging_edge));
                EDGE_UPLOAD_MEDIA_URL = EDGE_URL + "/v1/medias";
                SMS_INVITE_URL = ctx.getString(R.string.staging_sms_url);
                OTHER_INVITE_URL = ctx.getString(R.string.staging_other_url);

                Log.setDebugLevel(1);
                // Only the staging case turns on Facebook SDK debug output and app-event logging.
                FacebookSdk.setIsDebugEnabled(true);
                FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
                break;

            case 3:
                USE_NEW_GROUP_SERVER = true;
                SERVER =
                        ctx.getString(R.string.data_3_part_a) +
                                ctx.getString(R.string.data_3_part_b);
                HTTP_URL = "http://" + SERVER;
                HTTP_PORT_URL = "http://" + SERVER + ":8000";
                HTTP_PORT_PLUGIN_URL = "http://" + SERVER + ctx.getString(R.string.data_3_part_c) + ctx.getString(R.string.data_plungin);
                GCM_SENDER_ID = ctx.getString(R.string.GCM_PRODUCTION);
                MIXPANEL_TOKEN = ctx.getString(R.string.pro_mix);
                SERVER_HOST = aes.decrypt(ctx.getString(R.string.production_xmpp));
                EDGE_URL = aes.decrypt(ctx.getString(R.string.production_edge));
                EDGE_UPLOAD_MEDIA_URL = EDGE_URL + "/v1/medias";

                // Production logs at level 4, the same as stages 4 and 5; stages 1, 2 and 6 use
                // level 1.
                Log.setDebugLevel(4);
                SMS_INVITE_URL = ctx.getString(R.string.production_sms_url);
                OTHER_INVITE_URL = ctx.getString(R.string.production_other_url);
                break;

            // Stages 4 to 6 set none of SERVER_HOST, EDGE_URL or EDGE_UPLOAD_MEDIA_URL, so the
            // assignment after the switch copies whatever EDGE_UPLOAD_MEDIA_URL already holds,
            // which is null on a first init.
            case 4:
                USE_NEW_GROUP_SERVER = true;
                SERVER =
                        ctx.getString(R.string.data_4_part_a) +
                                ctx.getString(R.string.data_4_part_b);
                HTTP_URL = "http://" + SERVER;
                HTTP_PORT_URL = "http://" + SERVER + ":8000";
                HTTP_PORT_PLUGIN_URL = "http://" + SERVER + ctx.getString(R.string.data_4_part_c) + ctx.getString(R.string.data_plungin);
                GCM_SENDER_ID = ctx.getString(R.string.GCM_PRODUCTION);
                MIXPANEL_TOKEN = ctx.getString(R.string.pro_mix);
                Log.setDebugLevel(4);
                break;

            case 5:
                USE_NEW_GROUP_SERVER = true;
                // Stage 5 pairs its own first host part with production's second part and port
                // path, and uses the production push sender with the staging analytics token.
                SERVER =
                        ctx.getString(R.string.data_6_part_a) +
                                ctx.getString(R.string.data_3_part_b);
                HTTP_URL = "http://" + SERVER;
                HTTP_PORT_URL = "http://" + SERVER + ":8000";
                HTTP_PORT_PLUGIN_URL = "http://" + SERVER + ctx.getString(R.string.data_3_part_c) + ctx.getString(R.string.data_plungin);
                GCM_SENDER_ID = ctx.getString(R.string.GCM_PRODUCTION);
                MIXPANEL_TOKEN = ctx.getString(R.string.staging_mix);
                Log.setDebugLevel(4);
                break;

            case 6:
                USE_NEW_GROUP_SERVER = true;
                // Stage 6 uses a separate first host part with stage 2's remaining parts and stage
                // 2's push and analytics values.
                SERVER =
                        ctx.getString(R.string.data_2_part_a_demo) +
                                ctx.getString(R.string.data_2_part_b);
                HTTP_URL = "http://" + SERVER;
                HTTP_PORT_URL = "http://" + SERVER + ":8000";
                HTTP_PORT_PLUGIN_URL = "http://" + SERVER + ctx.getString(R.string.data_2_part_c) + ctx.getString(R.string.data_plungin);
                GCM_SENDER_ID = ctx.getString(R.string.GCM_TESTBED);
                MIXPANEL_TOKEN = ctx.getString(R.string.staging_mix);
                Log.setDebugLevel(1);
                break;

            default:
                // Any STAGE outside 1 to 6 stops init here, after the debug flag, AES key, Go URL,
                // upload path and broker fields are already set.
                throw new IllegalStateException();
        }
        // The older forum screens upload their images to the media upload.
        com.dalmemex.util.Helper.EJABBERD_PHP_UPLOAD_IMAGE = EDGE_UPLOAD_MEDIA_URL;
    }

    /**
     * Does nothing unless the response exists and its host, username and password are all
     * non-empty.
     */
    public static void storeXmppConfig(MyChatResponse chatCredentials) {
        if (chatCredentials != null && !TextUtils.isEmpty(chatCredentials.getHost()) &&
                !TextUtils.isEmpty(chatCredentials.getUsername()) &&
                !TextUtils.isEmpty(chatCredentials.getPassword())) {

            Prefs pref = MainApplication.getInstance().getConfig();
            String encrypt = GsonHelper.toJson(chatCredentials);
            // Reads the previously stored JSON before overwriting it; the empty default means
            // nothing was stored yet.
            String xmpp = pref.getEncryptStringPrefs("com.dalmemex.xmpp_services", "");
            // Always rewrites the store, even when the JSON is unchanged.
            pref.putEncryptStringPrefs("com.dalmemex.xmpp_services", encrypt);
            // Reconnects only on a first store or a changed serialization; identical credentials
            // leave the live connection alone.
            if (TextUtils.isEmpty(xmpp) || !encrypt.equals(xmpp)) {
                // Also updates the in-memory Prefs fields so they match the stored JSON.
                pref.server = chatCredentials.getHost();
                pref.username = chatCredentials.getUsername();
                pref.password = chatCredentials.getPassword();
                ServiceManager serviceManager = MainApplication.getInstance().getServiceManager();
                // If there is no service manager or adapter yet, the new values are saved but no
                // reconnect is triggered here.
                if (serviceManager != null) {
                    if (serviceManager.mAdapter != null) {
                        // Disconnect runs before connect so the running connection is dropped and
                        // a new one is started after the change.
                        serviceManager.mAdapter.disconnect();
                        serviceManager.mAdapter.connect();
                    }
                }
            }
        }
    }
}
