/*
 * Holds the account id, number and authorization token kept in prefs as one DalmemexSession. It
 * also starts the server requests that create an id or a logged-in session. getInstance and
 * updateDalmemexId rebuild the session from prefs, and logged-in status is simply whether the
 * stored token is non-empty. createDalmemexId and both login calls pass listeners built from this
 * manager and, where given, the caller's callback. logOut removes the three prefs keys and leaves
 * no session until the next rebuild.
 */
package com.dalmemex.client.controller;

import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.request.CreateDalmemexIdRequest;
import com.dalmemex.request.CreateDalmemexSessionRequest;
import com.dalmemex.util.Log;
import com.dalmemex.util.Prefs;
import com.google.gson.annotations.SerializedName;

import unnamed.ChaatzIdCreateListener;
import unnamed.ChaatzSessionLoginListener;

public class DalmemexSessionManager {
    private static DalmemexSessionManager instance = null;
    /**
     * Rebuilt on every refresh, and null after logOut.
     */
    private DalmemexSession session;
    /**
     * Taken from the stored token at each refresh, not from any server reply.
     */
    private boolean loggedIn = false;


    /**
     * Unlike the other managers, this is not synchronized. Every call re-reads prefs and replaces
     * the session, so a DalmemexSession fetched earlier can be stale.
     */
    public static DalmemexSessionManager getInstance() {
        if (instance == null) {
            instance = new DalmemexSessionManager();
        }
        //init or update session info
        instance.refreshSession();

        return instance;
    }

    private void refreshSession() {

        Log.d("DalmemexSessionManager", "refreshSession()");

        Prefs prefs = MainApplication.getInstance().getConfig();
        // Missing keys read back as empty strings, so without stored values the session is built
        // with empty fields.
        String dalmemexId = prefs.getStringPrefs("dalmemex_id", "");
        String dalmemexNumber = prefs.getStringPrefs("dalmemex_number", "");
        String authorization = prefs.getStringPrefs("dalmemex_a_t", "");

        loggedIn = !TextUtils.isEmpty(authorization);

        session = new DalmemexSession(dalmemexId, dalmemexNumber, authorization);

    }


    /**
     * Groups the two result callbacks. Each reports success with the new values, or failure with a
     * code and message.
     */
    public interface DalmemexSessionCallBack {

        interface CreatedDalmemexIdCallBack {
            void onCreateSuccess(String dalmemexId, String dalmemexNumber);

            void onCreateFail(int errCode, String errMsg);

        }

        interface CreatedSessionCallBack {
            void onCreateSuccess(String authorization);

            void onCreateFail(int errCode, String errMsg);
        }

    }

    public void createDalmemexId(String dalmemexId, String dalmemexNumber, final DalmemexSessionCallBack.CreatedDalmemexIdCallBack callBack) {
        String jid = MainApplication.getInstance().getJidManager().getDeviceJID();
        // The given id and number go to the server along with this device's jid. No prefs are
        // written here.
        CreateDalmemexIdRequest.start(new ChaatzIdCreateListener(this, callBack), 1000, dalmemexNumber, dalmemexId, jid);
    }

    public void updateDalmemexId(String dalmemexId, String dalmemexNumber) {

        Prefs prefs = MainApplication.getInstance().getConfig();

        // Empty values leave the stored ones in place, so either field can be updated alone.
        if (!TextUtils.isEmpty(dalmemexId)) {
            prefs.putStringPrefs("dalmemex_id", dalmemexId);
        }

        if (!TextUtils.isEmpty(dalmemexNumber)) {
            prefs.putStringPrefs("dalmemex_number", dalmemexNumber);
        }

        //refresh session info after update
        refreshSession();
    }

    public DalmemexSession getDalmemexSession() {
        return session;
    }

    public boolean haveLogin() {
        return loggedIn;
    }

    public void login() {

        // session is null only between logOut and the next getInstance or updateDalmemexId. In that
        // window, login does nothing and calls no callback.
        if (session != null) {
            String jid = MainApplication.getInstance().getJidManager().getDeviceJID();
            // Logs in with the stored number and this device's jid. The reply goes to the
            // listener, which here has no caller callback.
            CreateDalmemexSessionRequest.start(new ChaatzSessionLoginListener(this), 1001, session.dalmemexNumber, jid);
        }
    }

    public void login(DalmemexSessionCallBack.CreatedSessionCallBack callBack) {
        if (session != null) {
            String jid = MainApplication.getInstance().getJidManager().getDeviceJID();
            // Same request as login(), with callBack handed to the listener.
            CreateDalmemexSessionRequest.start(new ChaatzSessionLoginListener(this, callBack), 1001, session.dalmemexNumber, jid);
        }
    }

    public void logOut() {
        Log.d("DalmemexSessionManager", "logOut()");

        Prefs prefs = MainApplication.getInstance().getConfig();
        // These are the keys refreshSession reads, so the next refresh builds a session with empty
        // fields and haveLogin false.
        prefs.removePrefs("dalmemex_id");
        prefs.removePrefs("dalmemex_number");
        prefs.removePrefs("dalmemex_a_t");

        session = null;
        loggedIn = false;
    }

    /**
     * The SerializedName keys are the JSON names Gson uses for these fields; token holds the value
     * stored under "dalmemex_a_t".
     */
    public class DalmemexSession {

        @SerializedName(value = "dalmemex_id")
        private String dalmemexId;

        /**
         * This field is package-private, unlike the other two, so login reads it directly.
         */
        @SerializedName(value = "dalmemex_number")
        String dalmemexNumber;

        @SerializedName(value = "token")
        private String token;

        /**
         * Instances are built in refreshSession from the values in prefs.
         */
        protected DalmemexSession(String dalmemexId, String dalmemexNumber, String token) {
            this.dalmemexId = dalmemexId;
            this.dalmemexNumber = dalmemexNumber;
            this.token = token;
        }

        public String getDalmemexId() {
            return dalmemexId;
        }

        public String getDalmemexNumber() {
            return dalmemexNumber;
        }

        public String getAuthorization() {
            return token;
        }

    }
}
