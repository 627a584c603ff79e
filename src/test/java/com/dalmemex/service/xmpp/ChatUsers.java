package com.dalmemex.service.xmpp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.dalmemex.AppHost;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.edge.request.PhoneAuthRequest;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.edge.request.VerificationSmsRequest;
import com.dalmemex.service.xmpp.iq.DalmemexBaseIQ;
import com.google.gson.Gson;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The users of the chat tests: the app's own, signed in and connected as at its start, and peers on plain smack. */
final class ChatUsers {
    static final String EDGE = "http://localhost:18080";
    static final String DOMAIN = "dalmemex.com";
    private static final Random RANDOM = new Random();

    private ChatUsers() {
    }

    /** The app signs a new number in with its own requests, then connects as MainApplication.activityOnResume does. */
    static ServiceManager signInApp() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
        String phone = newPhone();
        BlockingQueue<Bundle> replies = new LinkedBlockingQueue<>();
        HandlerThread thread = new HandlerThread("replies");
        thread.start();
        Handler handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                replies.add(msg.getData());
            }
        };
        new VerificationSmsRequest(handler, 1, phone).sendRequest();
        assertTrue(replies.poll(10, TimeUnit.SECONDS).getBoolean("is_scs"));
        new PhoneAuthRequest(handler, 2, "US", phone, code(phone), null).sendRequest();
        assertTrue(replies.poll(10, TimeUnit.SECONDS).getBoolean("is_scs"));
        thread.quit();
        ServiceManager serviceManager = MainApplication.getServiceManager(RuntimeEnvironment.getApplication());
        await(() -> serviceManager.mAdapter != null);
        serviceManager.mAdapter.connect();
        await(() -> serviceManager.mAdapter.isServiceAuthenticated());
        return serviceManager;
    }

    /** Runs the app's main looper until the condition holds, for at most 20 s. */
    /**
     * Runs a provider's parse on a daemon thread and waits up to five seconds for it: an endless
     * parse ignores interrupts, so a JUnit timeout could not end it.
     */
    static <T> T parseWithin(Callable<T> parse) throws Exception {
        FutureTask<T> task = new FutureTask<>(parse);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return task.get(5, TimeUnit.SECONDS);
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 20 s");
    }

    /** Whether the app has stored the text as a received message. */
    static boolean received(Context context, String text) {
        try (Cursor c = context.getContentResolver().query(ChatsContract.Messages.CONTENT_URI, new String[] {"_id"},
                "origin=" + ChatsContract.Messages.ORIGIN_REMOTE + " AND body_text=?", new String[] {text}, null)) {
            return c.getCount() == 1;
        }
    }

    static String appId() {
        return MainApplication.getInstance().getConfig().username;
    }

    static String newPhone() {
        return "1555" + String.format("%07d", RANDOM.nextInt(10000000));
    }

    @SuppressWarnings("unchecked")
    private static String code(String phone) throws IOException {
        try (InputStreamReader in = new InputStreamReader(new URL(EDGE + "/_test/outbox?phone=" + phone).openStream(),
                StandardCharsets.UTF_8)) {
            List<Map<String, Object>> sent = new Gson().fromJson(in, List.class);
            return (String) sent.get(sent.size() - 1).get("code");
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> call(String method, String path, String token, String json) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(EDGE + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            http.setRequestProperty("X-Access-Token", token);
        }
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, Map.class);
        }
    }

    /** Another user: signed up through the stub server's REST API, online on a plain smack 4.0.7 connection. */
    static final class Peer {
        final String id;
        final String token;
        private final String password;
        XMPPTCPConnection connection;
        PacketCollector messages;

        @SuppressWarnings("unchecked")
        Peer() throws Exception {
            stubserver.StubServer.ensureRunning();
            String phone = newPhone();
            call("POST", "/v1/verification/sms", null, "{\"phone_number\":\"" + phone + "\"}");
            Map<String, Object> auth = call("POST", "/v1/auth/phone", null,
                    "{\"phone_number\":\"" + phone + "\",\"otp\":\"" + code(phone) + "\"}");
            Map<String, Object> chat = (Map<String, Object>) auth.get("chat");
            id = (String) chat.get("id");
            password = (String) chat.get("password");
            token = (String) auth.get("access_token");
            connect();
        }

        String jid() {
            return id + "@" + DOMAIN;
        }

        void connect() throws Exception {
            ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, DOMAIN);
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            connection = new XMPPTCPConnection(config);
            connection.connect();
            messages = connection.createPacketCollector(new PacketTypeFilter(Message.class));
            connection.login(id, password, "peer");
        }

        void send(Packet packet) throws Exception {
            connection.sendPacket(packet);
        }

        /** The next message of the given type, waiting at most 20 s. */
        Message next(Message.Type type) {
            long end = System.currentTimeMillis() + 20000;
            Packet p;
            while ((p = messages.nextResult(Math.max(1, end - System.currentTimeMillis()))) != null) {
                if (((Message) p).getType() == type) {
                    return (Message) p;
                }
            }
            throw new AssertionError("no " + type + " message for " + id);
        }

        /** The next chat message with a body (no notice or chat state). */
        Message nextText() {
            Message m;
            do {
                m = next(Message.Type.chat);
            } while (m.getBody() == null);
            return m;
        }

        /** Sends one of the app's JSON queries (cz_last, cz_group#…) and returns the reply. */
        IQ query(String to, IQ.Type type, String ns, final String json) throws Exception {
            IQ iq = new IQ() {
                @Override
                public CharSequence getChildElementXML() {
                    return "<query xmlns='" + ns + "'>" + json + "</query>";
                }
            };
            iq.setType(type);
            iq.setTo(to);
            return (IQ) connection.createPacketCollectorAndSend(iq).nextResultOrThrow();
        }

        /** Whether the server's last seen (cz_last) has the user online. */
        boolean sees(String userId) throws Exception {
            String body = ((DalmemexBaseIQ) query(DOMAIN, IQ.Type.GET, "cz_last", "{\"user_ids\":[\"" + userId + "\"]}")).getResultBody();
            return body.contains("\"online\"");
        }

        void close() throws Exception {
            if (connection.isConnected()) {
                connection.disconnect();
            }
        }
    }
}
