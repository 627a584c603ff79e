package com.dalmemex.edge.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.dalmemex.edge.postdata.VerificationSmsData;
import com.dalmemex.edge.postdata.batch.BatchRequestData;
import com.dalmemex.edge.response.AuthResponse;
import com.dalmemex.util.GsonHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The request form and the reply handling of the edge calls, against a loopback HttpServer. */
@RunWith(RobolectricTestRunner.class)
public class EdgeRequestTest {
    private HttpServer server;
    private String baseUrl;
    private final BlockingQueue<Recorded> requests = new LinkedBlockingQueue<>();
    private final BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
    private volatile int replyCode = 200;
    private volatile byte[] replyBody = "{}".getBytes(StandardCharsets.UTF_8);
    private HandlerThread thread;
    private Handler handler;

    static class Recorded {
        String method, uri, token, contentType, header;
        byte[] body;
    }

    static class TestRequest extends EdgeRequest {
        private final String base;
        private final Builder builder;

        TestRequest(Handler handler, int code, Object params, String base, Builder builder) {
            super(handler, code, params);
            this.base = base;
            this.builder = builder;
        }

        TestRequest(Receiver receiver, String base, Builder builder) {
            super(receiver);
            this.base = base;
            this.builder = builder;
        }

        @Override
        protected Builder newBuilder() {
            return builder;
        }

        @Override
        protected String getBaseUrl() {
            return base;
        }

        @Override
        protected String getAccessToken() {
            return "token-1";
        }
    }

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        baseUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        thread = new HandlerThread("replies");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        };
    }

    @After
    public void tearDown() {
        server.stop(0);
        thread.quit();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Recorded r = new Recorded();
        r.method = exchange.getRequestMethod();
        r.uri = exchange.getRequestURI().toString();
        r.token = exchange.getRequestHeaders().getFirst("X-Access-Token");
        r.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        r.header = exchange.getRequestHeaders().getFirst("X-Transfer-Policy");
        r.body = exchange.getRequestBody().readAllBytes();
        requests.add(r);
        exchange.sendResponseHeaders(replyCode, replyBody.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(replyBody);
        }
    }

    private Recorded send(EdgeRequest.Builder builder) throws InterruptedException {
        new TestRequest(handler, 7, "params", baseUrl, builder).sendRequest();
        return requests.poll(10, TimeUnit.SECONDS);
    }

    private Message reply() throws InterruptedException {
        return replies.poll(10, TimeUnit.SECONDS);
    }

    // ---- request form

    @Test
    public void postSendsJsonBodyWithAccessTokenUnderBaseUrl() throws Exception {
        Recorded r = send(new EdgeRequest.Builder().relativeUrl("/v1/verification/sms")
                .post(new VerificationSmsData("85291234567")));
        assertEquals("POST", r.method);
        assertEquals("/v1/verification/sms", r.uri);
        assertEquals("token-1", r.token);
        assertTrue(r.contentType.startsWith("application/json"));
        assertEquals("{\"phone_number\":\"85291234567\"}", new String(r.body, StandardCharsets.UTF_8));
    }

    @Test
    public void getIsTheDefaultAndKeepsTheQuery() throws Exception {
        Recorded r = send(new EdgeRequest.Builder().relativeUrl("/v1/may_know_users?limit=100&after=abc"));
        assertEquals("GET", r.method);
        assertEquals("/v1/may_know_users?limit=100&after=abc", r.uri);
        assertEquals(0, r.body.length);
    }

    @Test
    public void disabledTokenIsLeftOutAndExtraHeadersGo() throws Exception {
        Recorded r = send(new EdgeRequest.Builder().addHeader("X-Transfer-Policy", "keep_current_and_unlink_other")
                .relativeUrl("/v1/auth/token").disableXAccessToken().post(null));
        assertNull(r.token);
        assertEquals("keep_current_and_unlink_other", r.header);
        assertEquals(0, r.body.length);
    }

    @Test
    public void putAndDeleteUseTheirMethods() throws Exception {
        assertEquals("PUT", send(new EdgeRequest.Builder().relativeUrl("/v1/coupon/offers/1/likes").put(null)).method);
        assertEquals("DELETE", send(new EdgeRequest.Builder().relativeUrl("/v1/may_know_users/42").delete()).method);
    }

    @Test
    public void multipartSendsFilePartAndFields() throws Exception {
        File file = File.createTempFile("avatar", ".jpg");
        Files.write(file.toPath(), "JPEGDATA".getBytes(StandardCharsets.UTF_8));
        Recorded r = send(new EdgeRequest.Builder().relativeUrl("/v1/user/profile_canopys")
                .postMultipart(new Pair<>("file", file), new Pair<>("replace", "k1")));
        String body = new String(r.body, StandardCharsets.UTF_8);
        assertEquals("POST", r.method);
        assertTrue(r.contentType.startsWith("multipart/form-data"));
        assertTrue(body.contains("name=\"file\"; filename=\"" + file.getName() + "\""));
        assertTrue(body.contains("JPEGDATA"));
        assertTrue(body.contains("name=\"replace\"") && body.contains("k1"));
    }

    // ---- replies

    @Test
    public void successReplyReachesHandlerWithCodeParamsAndBody() throws Exception {
        replyBody = "{\"access_token\":\"a1\",\"user_id\":\"u1\",\"is_new_user\":true}".getBytes(StandardCharsets.UTF_8);
        send(new EdgeRequest.Builder().relativeUrl("/v1/auth/phone").post(null));
        Message msg = reply();
        Bundle data = msg.getData();
        assertEquals(7, msg.what);
        assertEquals("params", msg.obj);
        assertTrue(data.getBoolean("is_scs"));
        assertEquals(200, data.getInt("code"));
        assertFalse(data.getBoolean("ioe"));
        AuthResponse auth = GsonHelper.fromJson(data.getString("body"), AuthResponse.class);
        assertEquals("a1", auth.getAccessToken());
        assertTrue(auth.isNewUser());
    }

    @Test
    public void errorReplyIsNotSuccessButKeepsCodeAndBody() throws Exception {
        replyCode = 403;
        replyBody = "{\"message\":\"limit\"}".getBytes(StandardCharsets.UTF_8);
        send(new EdgeRequest.Builder().relativeUrl("/v1/verification/call").post(null));
        Bundle data = reply().getData();
        assertFalse(data.getBoolean("is_scs"));
        assertEquals(403, data.getInt("code"));
        assertEquals("{\"message\":\"limit\"}", data.getString("body"));
    }

    @Test
    public void ioFailureSetsIoeWithoutCode() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        String closed = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port;
        new TestRequest(handler, 7, null, closed, new EdgeRequest.Builder().relativeUrl("/v1/user")).sendRequest();
        Bundle data = reply().getData();
        assertFalse(data.getBoolean("is_scs"));
        assertTrue(data.getBoolean("ioe"));
        assertEquals(-1, data.getInt("code", -1));
    }

    @Test
    public void receiverGetsTheResultOnTheMainThread() throws Exception {
        AtomicReference<Bundle> result = new AtomicReference<>();
        AtomicReference<Boolean> onMain = new AtomicReference<>();
        new TestRequest(bundle -> {
            onMain.set(Looper.myLooper() == Looper.getMainLooper());
            result.set(bundle);
        }, baseUrl, new EdgeRequest.Builder().relativeUrl("/v1/games")).sendRequest();
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (result.get() == null && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(result.get().getBoolean("is_scs"));
        assertTrue(onMain.get());
    }

    @Test
    public void cachedReplyAnswersWithoutTheNetwork() throws Exception {
        replyBody = "{\"data\":[]}".getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < 2; i++) {
            new TestRequest(handler, 7, null, baseUrl, new EdgeRequest.Builder()
                    .relativeUrl("/v1/suggested_invitations?limit=100").get().tryCache(true).keepCacheFor(60)).sendRequest();
            Bundle data = reply().getData();
            assertTrue(data.getBoolean("is_scs"));
            assertEquals("{\"data\":[]}", data.getString("body"));
        }
        assertEquals(1, requests.size());
    }

    // ---- batch sub-requests and downloads

    @Test
    public void batchRequestDataGoesOutAsBatchItem() {
        BatchRequestData data = new BatchRequestData.Builder().setMethod(BatchRequestData.Method.POST)
                .setRelativeUrl("/v1/medias").addFromData("file", "file1").withFacebookToken().build();
        assertEquals("{\"method\":\"POST\",\"relative_url\":\"/v1/medias\",\"form_data\":{\"file\":\"file1\"}}",
                GsonHelper.toJson(data));
        assertTrue(data.needsFacebookToken());
        BatchRequestData contacts = new BatchRequestData.Builder().setMethod(BatchRequestData.Method.POST)
                .setRelativeUrl("/v1/contacts").setPostBody(new VerificationSmsData("1")).build();
        assertTrue(GsonHelper.toJson(contacts).contains("\"body\":\"{\\\"phone_number\\\":\\\"1\\\"}\""));
    }

    @Test
    public void fileDownloadSavesTheBodyOrReportsNull() throws Exception {
        replyBody = "PICTURE".getBytes(StandardCharsets.UTF_8);
        new FileDownloadRequest(RuntimeEnvironment.getApplication(), handler, 9, baseUrl + "/pic", "jpg").sendRequest();
        Message msg = reply();
        assertEquals(9, msg.what);
        String path = (String) msg.obj;
        assertNotNull(path);
        assertTrue(path.endsWith(".jpg"));
        assertEquals("PICTURE", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));

        replyCode = 404;
        new FileDownloadRequest(RuntimeEnvironment.getApplication(), handler, 9, baseUrl + "/none", "jpg").sendRequest();
        assertNull(reply().obj);
    }
}
