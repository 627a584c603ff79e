/*
 * A fragment form of the game screen. It hosts the same page, bridge and client pair as
 * GamePlayActivity, but inside the host activity, and it is marked deprecated. Arguments from
 * newInstance are read in onCreate, and the WebView is set up in onViewCreated. onStart and
 * onDestroyView switch the activity's decor view to fullscreen and back. Close commands pop the
 * activity's back stack, session JSON from the page goes to the host activity as an
 * OnGameEventListener, and while resumed the fragment is registered with GameManager.
 */
package com.dalmemex.client.app.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalmemex.R;
import com.dalmemex.client.app.base.fragment.BaseFragment;
import com.dalmemex.client.controller.FacebookManager;
import com.dalmemex.client.controller.game.GameManager;
import com.dalmemex.client.controller.game.GameOrientation;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.statics.StaticTracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;

@Deprecated
public class GamePlayDialogFragment extends BaseFragment implements GameManager.Callback {
    private final String logTag = getClass().getSimpleName();

    private String url;
    private String jsonStr;
    private String yoUid;
    private String gameId;
    private String gameName;
    private GameOrientation orientation;

    private View progressBar;

    /**
     * orientationId is an ordinal that onCreate uses to index GameOrientation.values(), so it must
     * be within that range.
     */
    public static GamePlayDialogFragment newInstance(String url, String jsonStr, String yoUid, int orientationId) {
        GamePlayDialogFragment fragment = new GamePlayDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("json_str", jsonStr);
        bundle.putString("yo_uid", yoUid);
        bundle.putInt("orientation", orientationId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_game, container, false);
    }

    @Override
    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.progress_bar);
            // The page uses the url read in onCreate, which runs before onViewCreated in the
            // fragment lifecycle.
            WebView webView = (WebView) view.findViewById(R.id.web);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new JsBridge(), "android");
            webView.loadUrl(url);
            webView.setWebViewClient(new WebClient());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        url = bundle.getString("url");
        jsonStr = bundle.getString("json_str");
        yoUid = bundle.getString("yo_uid");
        int orientationId = bundle.getInt("orientation", 0);
        orientation = GameOrientation.values()[orientationId];

        Log.d(logTag, "onCreate() JSON=" + jsonStr);
        // gid and game feed the tracking call in onPause, and both stay null without a json_str
        // argument.
        if (jsonStr != null) {
            SessionJson sessionJson = GsonHelper.fromJson(jsonStr, SessionJson.class);
            gameId = sessionJson.gid;
            gameName = sessionJson.game;
        }
        Activity activity = getActivity();
        if (activity != null) {
            // Portrait is requested here whatever the orientation argument says.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override public void onStart() {
        super.onStart();
        // Sets fullscreen on the activity's decor view; onDestroyView sets it back to visible.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onResume() {
        super.onResume();
        GameManager.getInstance().registerCallback(this);
        StaticTracker.startTrackTimeEvent(getContext(), "Game_Time_Spend");
        if (getActivity() != null){
            // The WebView is found through the activity, not getView(), so this takes the first
            // view with id web in the activity's hierarchy.
            WebView webView = (WebView) getActivity().findViewById(R.id.web);
            if (webView != null) {
                webView.onResume();
                // These timer calls are process-wide across all WebViews.
                webView.resumeTimers();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        GameManager.getInstance().unregisterCallback(this);
        // Paired with startTrackTimeEvent in onResume, using the gameId and gameName set in
        // onCreate.
        StaticTracker.trackGameTimeSpent(getContext(), gameId, gameName);
        if (getActivity() != null){
            WebView webView = (WebView) getActivity().findViewById(R.id.web);
            if (webView != null) {
                webView.onPause();
                webView.pauseTimers();
                webView.stopLoading();
            }
        }
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        if (view != null){
            WebView webView = (WebView) view.findViewById(R.id.web);
            if (webView != null) {
                // The WebView switches to a blank page before it is destroyed, so the game page
                // stops, and both steps run before super.onDestroyView while getView() still
                // returns the view.
                webView.loadUrl("about:blank");
                webView.destroy();
            }
        }
        super.onDestroyView();
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    private static String toJsStringLiteral(String value) {
        return new Gson().toJson(value).replace("%", "\\u0025");
    }

    /**
     * Follows the same single-entry command rule as the activity: any one-entry object is consumed
     * and returns true. A null map or several entries returns false, so JsBridge forwards the text
     * as session JSON.
     */
    private boolean handleJsonMessage(String json){
        Gson gson = GsonHelper.getGson();
        Type type = new TypeToken<Map>() {
        }.getType();
        Map<String, String> map = gson.fromJson(json, type);
        if (map != null && map.size() == 1){
            Iterator iterator = map.entrySet().iterator();
            Map.Entry entry = (Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            switch (key){
                case "closewebviewwifmenu":// Fall through
                case "closewebview":{
                    if (getActivity() != null){
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        if (fragmentManager != null){
                            // With a null name and the inclusive flag, this pops every entry on
                            // the activity's back stack, not only the one that added this
                            // fragment.
                            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }
                    break;
                }
                case "facebookshare":{
                    String image = (String)entry.getValue();
                    if (image != null){
                        // The Base64 image becomes a Bitmap that is shared with the host activity
                        // as context; the value must be a JSON string for the cast above.
                        byte[] data = Base64.decode(image, Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        FacebookManager.getInstance().sharePhoto(getActivity(), bitmap);
                    }
                    break;
                }
                case "facebooksharelink": {
                    String url = (String) entry.getValue();
                    if (url != null){
                        FacebookManager.getInstance().shareLink(getActivity(), url);
                    }
                    break;
                }
                default:
                    Log.d(logTag, "Unhandled JSON: " + key + ": " + entry.getValue());
            }
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void onReceiveGameMessage(String json, String yoUid) {
        Log.d(logTag, "onReceiveGameMessage() JSON=" + json);
        // Messages without JSON or without a uid are dropped before any parsing.
        if (json == null || yoUid == null)
            return;

        SessionJson sessionJson = GsonHelper.fromJson(json, SessionJson.class);
        // gid is tested for null before equals; a message matters only if its uid matches yoUid
        // and its gid matches gameId.
        if (!yoUid.equals(this.yoUid) || sessionJson.gid == null || !sessionJson.gid.equals(gameId))
            return;
    }

    class JsBridge {
        @JavascriptInterface
        public void postMessage(String jsonStr) {
            Log.d(logTag, "postMessage() " + jsonStr);
            // Non-command JSON has platform cleared and is serialized again, then goes to the host
            // activity's onGameJson. A host that does not implement OnGameEventListener makes the
            // cast throw, and that exception is caught and printed.
            if (jsonStr != null && !handleJsonMessage(jsonStr)) {
                SessionJson sessionJson = GsonHelper.fromJson(jsonStr, SessionJson.class);
                sessionJson.platform = null;
                String json = GsonHelper.toJson(sessionJson);
                try {
                    ((OnGameEventListener) getActivity()).onGameJson(json);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Activity activity = getActivity();
        if (activity != null){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    class WebClient extends WebViewClient {
        private WebClient() {}

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d(logTag, "onReceivedSslError() error=" + error.getPrimaryError() + " cert=" + error.getCertificate());
            // The default handling runs after logging and cancels the load.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(logTag, "onPageFinished() url=" + url);
            // Each finished page gets the argument session JSON through its onReceiveMessage
            // function, and toJsStringLiteral keeps the JSON intact inside the javascript: URL.
            view.loadUrl("javascript:onReceiveMessage(" + toJsStringLiteral(jsonStr) + ")");
            progressBar.setVisibility(View.GONE);

            view.setAlpha(0.0f);
            view.setVisibility(View.VISIBLE);
            // Fades in from alpha 0 to 1 over 200 ms after a 200 ms delay.
            view.animate().alpha(1.0f).setStartDelay(200).setDuration(200);
        }
    }
}
