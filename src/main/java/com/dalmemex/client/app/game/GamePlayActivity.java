/*
 * Runs one game in a full-screen WebView and passes JSON between the page and the app. onCreate
 * reads the launch intent (page URL, session JSON, uid and orientation ordinal), locks the
 * orientation, loads the page and exposes JsBridge to script as android. When a page finishes
 * loading, WebClient hands the session JSON to the page's onReceiveMessage function. The page
 * posts messages back that are either one-key commands, handled by handleJsonMessage, or session
 * JSON forwarded to the fragment tagged ProfilesFragment. onResume and onPause bracket time-spent
 * tracking and resume or pause the WebView.
 */
package com.dalmemex.client.app.game;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.controller.FacebookManager;
import com.dalmemex.client.controller.game.GameOrientation;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.statics.StaticTracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;

public class GamePlayActivity extends BaseActivity {
    private final String logTag = getClass().getSimpleName();

    private String url;
    private String jsonStr;
    private String yoUid;
    private String gameId;
    private String gameName;
    private GameOrientation orientation;

    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game);

        applyImmersiveMode();

        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("url");
            jsonStr = intent.getStringExtra("json_str");
            yoUid = intent.getStringExtra("yo_uid");
            int orientationId = intent.getIntExtra("orientation", 0);
            // The extra is an ordinal into GameOrientation: a missing extra gives 0, and a value
            // outside the enum's range throws ArrayIndexOutOfBoundsException.
            orientation = GameOrientation.values()[orientationId];
            if (jsonStr != null) {
                // Only gid and game are taken from the session, to label time tracking in onPause;
                // both stay null when no json_str was passed.
                SessionJson sessionJson = GsonHelper.fromJson(jsonStr, SessionJson.class);
                gameId = sessionJson.gid;
                gameName = sessionJson.game;
            }

            // The screen locks to landscape only for GameOrientation.landscape; any other value
            // locks it to portrait.
            setRequestedOrientation(this.orientation == GameOrientation.landscape ?
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        WebView webView = (WebView) findViewById(R.id.web);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Page script calls JsBridge.postMessage as window.android.postMessage(...), which works
        // only because JavaScript is enabled above.
        webView.addJavascriptInterface(new JsBridge(), "android");
        webView.loadUrl(url);
        webView.setWebViewClient(new WebClient());
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Clears the flags set by applyImmersiveMode so the system bars come back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StaticTracker.startTrackTimeEvent(this, "Game_Time_Spend");
        WebView webView = (WebView) findViewById(R.id.web);
        if (webView != null){
            webView.onResume();
            // resumeTimers and pauseTimers act on every WebView in the process, not just this one.
            webView.resumeTimers();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StaticTracker.trackGameTimeSpent(this, gameId, gameName);
        WebView webView = (WebView) findViewById(R.id.web);
        if (webView != null){
            webView.onPause();
            webView.pauseTimers();
            webView.stopLoading();
        }
    }

    /**
     * Any JSON object with exactly one entry is treated as a command and returns true, even when
     * its key is unknown and only logged. A null map or one with several entries returns false, so
     * postMessage treats the text as session JSON. Example: {"closewebview":""} finishes the
     * activity, while {"gid":"g1","game":"x"} has two entries and returns false.
     */
    private boolean handleJsonMessage(String json) {
        Gson gson = GsonHelper.getGson();
        Type type = new TypeToken<Map>() {
        }.getType();
        Map<String, String> map = gson.fromJson(json, type);
        if (map != null && map.size() == 1) {
            Iterator iterator = map.entrySet().iterator();
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            switch (key) {
                case "closewebviewwifmenu":// Fall through
                case "closewebview": {
                    finish();
                    break;
                }
                case "facebookshare": {
                    // The value must be a JSON string for this cast; it carries a Base64 image
                    // that becomes bytes and then a Bitmap, and BitmapFactory gives null for bytes
                    // it cannot decode.
                    String image = (String) entry.getValue();
                    if (image != null) {
                        byte[] data = Base64.decode(image, Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        FacebookManager.getInstance().sharePhoto(this, bitmap);
                    }
                    break;
                }
                case "facebooksharelink": {
                    String url = (String) entry.getValue();
                    if (url != null){
                        FacebookManager.getInstance().shareLink(this, url);
                    }
                    break;
                }
                default:
                    Log.d(logTag, "Unhandled JSON: " + key + ": " + entry.getValue());
            }
            return true;
        } else {
            return false;
        }
    }

    private static String toJsStringLiteral(String value) {
        return new Gson().toJson(value).replace("%", "\\u0025");
    }

    private void applyImmersiveMode(){
        View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();

        if ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions)
        {
            Log.d(logTag, "Immersive mode ON");
        }
        else
        {
            Log.d(logTag, "Immersive mode OFF");
        }

        // Each flag is toggled with XOR behind its SDK check, so starting from no flags all three
        // end up set, but a flag already present would be cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        decorView.setSystemUiVisibility(uiOptions);
    }

    class JsBridge {
        @JavascriptInterface
        public void postMessage(String jsonStr) {
            Log.d(logTag, "postMessage() " + jsonStr);
            // Text that handleJsonMessage does not take is treated as a session: platform is
            // cleared before it is serialized again, and the result goes to the fragment tagged
            // ProfilesFragment if that fragment is attached and implements OnGameEventListener.
            if (jsonStr != null && !handleJsonMessage(jsonStr)) {
                SessionJson sessionJson = GsonHelper.fromJson(jsonStr, SessionJson.class);
                sessionJson.platform = null;
                String json = GsonHelper.toJson(sessionJson);
                try {
                    Fragment profilesFragment = getSupportFragmentManager().findFragmentByTag("ProfilesFragment");
                    if (profilesFragment != null && !profilesFragment.isDetached() && OnGameEventListener.class.isAssignableFrom(profilesFragment.getClass())){
                        ((OnGameEventListener)profilesFragment).onGameJson(json);
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class WebClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d(logTag, "onReceivedSslError() error=" + error.getPrimaryError() + " cert=" + error.getCertificate());
            // After logging, the default WebViewClient handling runs, and it cancels the load.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(logTag, "onPageFinished() url=" + url);
            // This runs for every finished page, so any page the WebView lands on receives the
            // launch session JSON.
            view.loadUrl("javascript:onReceiveMessage(" + toJsStringLiteral(jsonStr) + ")");
            progressBar.setVisibility(View.GONE);

            // Once the progress bar is hidden, the WebView fades from alpha 0 to 1 over 200 ms
            // after a 200 ms delay.
            view.setAlpha(0.0f);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1.0f).setStartDelay(200).setDuration(200);
        }
    }
}
