/*
 * Shows one web page inside a WebView with JavaScript enabled, taking its address from the
 * launching intent's "url" extra, and decides for each link the page follows whether it stays in
 * the view or goes to another app. Both link callbacks apply the same rules: http(s) links on
 * dalmemex.com or its subdomains load in place, other web links open through an ACTION_VIEW
 * intent, mailto links go to a mail app, and anything else is left to the default WebViewClient.
 * Back and Up step back through the view's history before leaving the screen.
 */
package com.dalmemex.client.app;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.util.Log;

import java.util.Locale;

public class WebViewActivity extends BaseActivity {
    private final String logTag = getClass().getSimpleName();
    private String url;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The bar is hidden, so leaving the screen normally goes through the Back key and
        // onBackPressed below.
        actionBar.hide();

        // The launching intent must carry extras with a "url" string; a missing key leaves url
        // null.
        url = this.getIntent().getExtras().getString("url");
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.d(logTag, "shouldOverrideUrlLoading( WebView view, String url )");
                // Starts true so every branch that hands the link to another app also keeps it out
                // of the WebView; only the calls to super can change it.
                boolean hasHandled = true;
                if (!TextUtils.isEmpty(url)) {
                    if (url.startsWith("http") || url.contains("https")) {
                        if (isDalmemexHost(url)) {
                            // The default WebViewClient returns false, so the WebView loads the
                            // link itself.
                            hasHandled = super.shouldOverrideUrlLoading(webView, url);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    } else if (url.startsWith("mailto")) {
                        Intent showMailIntent = new Intent(Intent.ACTION_SENDTO);
                        showMailIntent.setData(Uri.parse(url));
                        // With no app able to send mail, startActivity throws
                        // ActivityNotFoundException; the link is then dropped and only logged.
                        try {
                            startActivity(showMailIntent);
                        } catch (ActivityNotFoundException e) {
                            Log.d(logTag, "No activity to handle mail link");
                        }
                    } else {
                        hasHandled = super.shouldOverrideUrlLoading(webView, url);
                    }
                } else {
                    // An empty link is not loaded; the toast shows its text and the method still
                    // returns true.
                    Toast.makeText(WebViewActivity.this, url, Toast.LENGTH_LONG).show();
                }
                return hasHandled;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                Log.d(logTag, "shouldOverrideUrlLoading( WebView view, WebResourceRequest request )");
                boolean hasHandled = true;
                String url = request.getUrl().toString();
                if (!TextUtils.isEmpty(url)) {
                    if (url.startsWith("http") || url.contains("https")) {
                        if (isDalmemexHost(url)) {
                            hasHandled = super.shouldOverrideUrlLoading(webView, request);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    } else if (url.startsWith("mailto")) {
                        Intent showMailIntent = new Intent(Intent.ACTION_SENDTO);
                        showMailIntent.setData(Uri.parse(url));
                        try {
                            startActivity(showMailIntent);
                        } catch (ActivityNotFoundException e) {
                            Log.d(logTag, "No activity to handle mail link");
                        }
                    } else {
                        hasHandled = super.shouldOverrideUrlLoading(webView, request);
                    }
                } else {
                    Toast.makeText(WebViewActivity.this, url, Toast.LENGTH_LONG).show();
                }
                return hasHandled;
            }
        });
    }

    private static boolean isDalmemexHost(String url) {
        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        // Locale.US keeps lowercasing the same whatever the device language, so characters such as
        // "I" always map to "i".
        host = host.toLowerCase(Locale.US);
        return host.equals("dalmemex.com") || host.endsWith(".dalmemex.com");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both Up ids go to onBackPressed, so Up also walks back through the page history.
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.homeAsUp:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Goes back one page while the view has history; on the first page the activity closes as
        // usual.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
