package com.dalmemex.edge.request;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Base of the edge API calls, sent to ChatServer.EDGE_URL with the signed-in account's access
 * token. A subclass describes its call in newBuilder(); sendRequest() sends it
 * and hands the reply on as a Bundle: "is_scs" (2xx), "code" (HTTP status, absent on an I/O
 * failure), "ioe" (I/O failure) and "body" (reply text). A Handler gets it as the data of a
 * message whose what is the request code and whose obj is the params; a Receiver gets it on the
 * main thread.
 */
public abstract class EdgeRequest implements Callback {
    private static final String TAG = "EdgeRequest";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();
    /** Replies of calls built with keepCacheFor, by URL: the body and when it expires. */
    private static final Map<String, Pair<String, Long>> CACHE = new HashMap<>();

    private final Handler handler;
    private final int requestCode;
    private final Object params;
    private final Receiver receiver;
    private Builder builder;
    private String url;

    public interface Receiver {
        void onReceiveResult(Bundle resultData);
    }

    public EdgeRequest(Handler handler, int requestCode) {
        this(handler, requestCode, null);
    }

    public EdgeRequest(Handler handler, int requestCode, Object params) {
        this.handler = handler;
        this.requestCode = requestCode;
        this.params = params;
        this.receiver = null;
    }

    public EdgeRequest(Receiver receiver) {
        this.handler = null;
        this.requestCode = 0;
        this.params = null;
        this.receiver = receiver;
    }

    protected abstract Builder newBuilder();

    /** The edge API's base URL, without a trailing slash. */
    protected String getBaseUrl() {
        return ChatServer.EDGE_URL;
    }

    /** The access token sent as X-Access-Token, or null to send none. */
    protected String getAccessToken() {
        return AccountManager.getInstance().getAccountInfo().getUserToken().getAccessToken();
    }

    public void sendRequest() {
        builder = newBuilder();
        url = getBaseUrl() + builder.relativeUrl;
        if (builder.tryCache) {
            String cached = getCached(url);
            if (cached != null) {
                Log.d(TAG, "cached ", url);
                sendResult(result(200, cached));
                return;
            }
        }
        Request.Builder request = new Request.Builder().url(url);
        if (builder.useAccessToken) {
            String token = getAccessToken();
            if (!TextUtils.isEmpty(token)) {
                request.header("X-Access-Token", token);
            }
        }
        for (Pair<String, String> header : builder.headers) {
            if (header.second != null) {
                request.header(header.first, header.second);
            }
        }
        request.method(builder.method, builder.requestBody());
        Log.d(TAG, builder.method, " ", url);
        CLIENT.newCall(request.build()).enqueue(this);
    }

    @Override
    public void onResponse(Call call, Response response) {
        String body;
        try (ResponseBody responseBody = response.body()) {
            body = responseBody == null ? null : responseBody.string();
        } catch (IOException e) {
            onFailure(call, e);
            return;
        }
        Log.d(TAG, response.code(), " ", url);
        if (response.isSuccessful() && builder.keepCacheFor > 0) {
            synchronized (CACHE) {
                CACHE.put(url, new Pair<>(body, System.currentTimeMillis() + builder.keepCacheFor * 1000L));
            }
        }
        sendResult(result(response.code(), body));
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e(TAG, "failed ", url, " ", e);
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_scs", false);
        bundle.putBoolean("ioe", true);
        sendResult(bundle);
    }

    protected void sendResult(final Bundle bundle) {
        if (handler != null) {
            Message message = Message.obtain(handler, requestCode, params);
            message.setData(bundle);
            message.sendToTarget();
        } else if (receiver != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    receiver.onReceiveResult(bundle);
                }
            });
        }
    }

    private static Bundle result(int code, String body) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_scs", code >= 200 && code < 300);
        bundle.putInt("code", code);
        bundle.putBoolean("ioe", false);
        bundle.putString("body", body);
        return bundle;
    }

    private static String getCached(String url) {
        synchronized (CACHE) {
            Pair<String, Long> entry = CACHE.get(url);
            if (entry == null || entry.second < System.currentTimeMillis()) {
                CACHE.remove(url);
                return null;
            }
            return entry.first;
        }
    }

    /**
     * Describes one call: the path below the edge URL, the method and body, extra
     * headers, whether the access token goes along, and caching. Without a method it is a GET.
     */
    public static class Builder {
        private String relativeUrl = "";
        private String method = "GET";
        private Object body;
        private boolean hasBody;
        private List<Pair<String, ?>> parts;
        private final List<Pair<String, String>> headers = new ArrayList<>();
        private boolean useAccessToken = true;
        private boolean tryCache;
        private int keepCacheFor;

        public Builder relativeUrl(String relativeUrl) {
            this.relativeUrl = relativeUrl;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.add(new Pair<>(name, value));
            return this;
        }

        public Builder disableXAccessToken() {
            useAccessToken = false;
            return this;
        }

        public Builder get() {
            return method("GET", null, false);
        }

        public Builder delete() {
            return method("DELETE", null, false);
        }

        /** Sends the object as JSON; null sends an empty body. */
        public Builder post(Object body) {
            return method("POST", body, true);
        }

        public Builder put(Object body) {
            return method("PUT", body, true);
        }

        /** Sends the pairs as multipart form fields; a File value goes as a file part. */
        @SafeVarargs
        public final Builder postMultipart(Pair<String, ?>... parts) {
            method("POST", null, true);
            this.parts = Arrays.asList(parts);
            return this;
        }

        @SafeVarargs
        public final Builder putMultipart(Pair<String, ?>... parts) {
            method("PUT", null, true);
            this.parts = Arrays.asList(parts);
            return this;
        }

        /** Lets a reply kept by keepCacheFor answer this call without the network. */
        public Builder tryCache(boolean tryCache) {
            this.tryCache = tryCache;
            return this;
        }

        /** Keeps a successful reply for the given number of seconds. */
        public Builder keepCacheFor(int seconds) {
            this.keepCacheFor = seconds;
            return this;
        }

        private Builder method(String method, Object body, boolean hasBody) {
            this.method = method;
            this.body = body;
            this.hasBody = hasBody;
            this.parts = null;
            return this;
        }

        private RequestBody requestBody() {
            if (!hasBody) {
                return null;
            }
            if (parts != null) {
                MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (Pair<String, ?> part : parts) {
                    if (part.second instanceof File) {
                        File file = (File) part.second;
                        String type = URLConnection.guessContentTypeFromName(file.getName());
                        multipart.addFormDataPart(part.first, file.getName(), RequestBody.create(
                                MediaType.parse(type == null ? "application/octet-stream" : type), file));
                    } else if (part.second != null) {
                        multipart.addFormDataPart(part.first, String.valueOf(part.second));
                    }
                }
                return multipart.build();
            }
            return body == null ? RequestBody.create(null, new byte[0])
                    : RequestBody.create(JSON, GsonHelper.toJson(body));
        }
    }
}
