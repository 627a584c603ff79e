package com.dalmemex.request;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Report extends AsyncRequest {
    private static final String SPACE = " ";
    private static final String TAG = "Report";
    private static final String URL = "https://reports.example/errorreport";

    public static void sendDebug(JSONObject message) {
        startInternal("DEBUG", message);
    }

    public static void sendLog(JSONObject message) {
        startInternal("LOG", message);
    }

    public static void sendInfo(JSONObject message) {
        startInternal("INFO", message);
    }

    public static void sendWarning(JSONObject message) {
        startInternal("WARN", message);
    }

    public static void sendError(JSONObject message) {
        startInternal("ERROR", message);
    }

    /**
     * Sends on a new thread as a form-encoded POST and only logs the outcome, so callers get no
     * result. A null message throws inside the thread.
     */
    private static void startInternal(final String type, final JSONObject message) {
        new Thread(new Runnable() {
            public void run() {
                List<NameValuePair> data = new ArrayList();
                data.add(new BasicNameValuePair("type", type));
                data.add(new BasicNameValuePair("device", Report.getModel()));
                data.add(new BasicNameValuePair("os", Report.getOsVersion()));
                data.add(new BasicNameValuePair("number", "Build 457"));
                data.add(new BasicNameValuePair("message", message.toString()));
                data.add(new BasicNameValuePair("token", Token.getToken("Build 457")));
                // toGMTString gives a text form such as "5 Jan 2020 10:00:00 GMT".
                data.add(new BasicNameValuePair("time", new Date(System.currentTimeMillis()).toGMTString()));
                Log.d(Report.TAG, "Report.run(", type, ",", data, ")");
                DefaultHttpClient httpClient = null;
                try {
                    HttpPost httpPost = new HttpPost(Report.URL);
                    httpPost.setEntity(new UrlEncodedFormEntity(data));
                    httpClient = new DefaultHttpClient(AsyncRequest.createTimeoutParams());
                    HttpResponse response = httpClient.execute(httpPost);
                    int code = response.getStatusLine().getStatusCode();
                    String responseString = AsyncRequest.readString(response.getEntity());
                    Log.d(Report.TAG, "code:", code, ",response:", responseString);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e2) {
                    e2.printStackTrace();
                } catch (IOException e3) {
                    e3.printStackTrace();
                } finally {
                    if (httpClient != null) {
                        httpClient.getConnectionManager().shutdown();
                    }
                }
            }
        }).start();
    }

    static String getModel() {
        // Gives a string such as "Maker Model (product buildid)".
        return Build.MANUFACTURER + SPACE + Build.MODEL + " (" + Build.PRODUCT + SPACE + Build.ID + ")";
    }

    static String getOsVersion() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static class Builder {
        /**
         * Keys are unique, so a later put or setter replaces an earlier value. JSON key order
         * follows the HashMap, not insertion order.
         */
        private Map<String, String> map = new HashMap();

        public Builder(Context context) {
            this.map.put("build", "Build 457");
            this.map.put("model", Build.MANUFACTURER + Report.SPACE + Build.MODEL);
            this.map.put("os", "Android " + Build.VERSION.RELEASE);
            this.map.put("imsi", MyPhoneUtils.getImsi(context));
            this.map.put("imei", MyPhoneUtils.getImei(context));
            this.map.put("accounts", AccountsUtils.getReportString(context));
        }

        public Builder setClass(String className, String function) {
            this.map.put("class", className);
            this.map.put("function", function);
            return this;
        }

        /**
         * "emsg" is set only for a non-null exception. A null message is dropped later by create.
         */
        public Builder setError(String type, Exception e) {
            this.map.put("etype", type);
            if (e != null) {
                this.map.put("emsg", e.getMessage());
            }
            return this;
        }

        public Builder setAction(String action, String params) {
            this.map.put("action", action);
            this.map.put("params", params);
            return this;
        }

        public Builder put(String key, String value) {
            this.map.put(key, value);
            return this;
        }

        /**
         * Null or empty values are skipped. Newlines, carriage returns and tabs become spaces
         * before trimming, so "a\nb\t" becomes "a b". Values that are empty after trimming are
         * dropped. A JSONException ends the loop and returns what was built so far.
         */
        public JSONObject create() {
            JSONObject message = new JSONObject();
            try {
                for (Map.Entry<String, String> entry : this.map.entrySet()) {
                    String value = entry.getValue();
                    if (!TextUtils.isEmpty(value)) {
                        value = value.replaceAll("\n", Report.SPACE).replaceAll("\r", Report.SPACE).replaceAll("\t", Report.SPACE).trim();
                        if (!TextUtils.isEmpty(value)) {
                            message.put(entry.getKey(), value);
                        }
                    }
                }
            } catch (JSONException e) {
            }
            return message;
        }
    }
}
