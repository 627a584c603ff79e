package com.dalmemex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.edge.request.PhoneAuthRequest;
import com.dalmemex.edge.request.VerificationSmsRequest;
import com.google.gson.Gson;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Users for chat tests: the app signed in through its own requests, and peers on their own XMPP connections. */
public final class ChatUsers {
    private static final String EDGE = "http://localhost:18080";
    private static final Gson GSON = new Gson();

    private ChatUsers() {
    }

    /** Runs the main looper, its clock going with real time, until the condition holds (at most the given seconds). */
    public static boolean await(int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    /** Signs the app in with a new phone number and waits until its chat service is logged in; returns its chat id. */
    public static String signInApp() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
        Context app = RuntimeEnvironment.getApplication();
        ServiceManager sm = MainApplication.getServiceManager(app);
        await(5, () -> sm.mAdapter != null);
        BlockingQueue<Bundle> results = new LinkedBlockingQueue<>();
        HandlerThread thread = new HandlerThread("results");
        thread.start();
        Handler handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(android.os.Message m) {
                results.add(m.getData());
            }
        };
        String phone = newPhone();
        new VerificationSmsRequest(handler, 1, phone).sendRequest();
        results.poll(10, TimeUnit.SECONDS);
        new PhoneAuthRequest(handler, 2, "US", phone, codeFor(phone), null).sendRequest();
        Bundle auth = results.poll(10, TimeUnit.SECONDS);
        if (!await(30, sm.mAdapter::isServiceAuthenticated)) throw new AssertionError("chat service not logged in");
        Map<?, ?> chat = (Map<?, ?>) GSON.fromJson(auth.getString("body"), Map.class).get("chat");
        return (String) chat.get("id");
    }

    /** A second user: signed up on the stub server, logged in to prosody over its own connection. */
    public static Peer newPeer() throws Exception {
        stubserver.StubServer.ensureRunning();
        String phone = newPhone();
        post("/v1/verification/sms", "{\"phone_number\":\"" + phone + "\"}");
        Map<?, ?> auth = post("/v1/auth/phone", "{\"phone_number\":\"" + phone + "\",\"otp\":\"" + codeFor(phone) + "\"}");
        Map<?, ?> chat = (Map<?, ?>) auth.get("chat");
        return new Peer((String) chat.get("id"), (String) chat.get("password"), (String) chat.get("host"), (String) auth.get("access_token"));
    }

    /** The stub's team account (its featured channel marked team, asked with the token) on its own XMPP connection; the password is read from prosody's data. */
    public static Peer team(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(EDGE + "/v1/featured_channel_users").openConnection();
        c.setRequestProperty("X-Access-Token", token);
        for (Object o : (List<?>) GSON.fromJson(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8), Map.class).get("data")) {
            Map<?, ?> chat = (Map<?, ?>) ((Map<?, ?>) o).get("chat");
            if (Boolean.TRUE.equals(((Map<?, ?>) o).get("is_dalmemex_team_user"))) {
                String id = (String) chat.get("id");
                String dat = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(System.getenv("STUB_PROSODY_DATA"),
                        "dalmemex%2ecom", "accounts", id + ".dat")), StandardCharsets.UTF_8);
                return new Peer(id, dat.replaceAll("(?s).*\\[\"password\"\\] = \"([^\"]*)\".*", "$1"), "dalmemex.com", null);
            }
        }
        throw new AssertionError("no team user");
    }

    public static final class Peer implements AutoCloseable {
        public final String id;
        public final String token;
        public final XMPPTCPConnection connection;
        public final BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();

        Peer(String id, String password, String domain, String token) throws Exception {
            this.id = id;
            this.token = token;
            ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, domain);
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            connection = new XMPPTCPConnection(config);
            connection.connect();
            connection.addPacketListener(new PacketListener() {
                @Override
                public void processPacket(org.jivesoftware.smack.packet.Packet packet) {
                    inbox.add((Message) packet);
                }
            }, new MessageTypeFilter(Message.Type.chat));
            connection.login(id, password, "peer");
        }

        /** The next chat message with a body, or null after the timeout; the app's main looper runs meanwhile. */
        public Message nextBody(int seconds) {
            return next(seconds, m -> m.getBody() != null);
        }

        public Message next(int seconds, java.util.function.Predicate<Message> which) {
            Message[] found = new Message[1];
            await(seconds, () -> {
                Message m;
                while (found[0] == null && (m = inbox.poll()) != null) {
                    if (which.test(m)) found[0] = m;
                }
                return found[0] != null;
            });
            return found[0];
        }

        public void send(Message message) throws Exception {
            connection.sendPacket(message);
        }

        @Override
        public void close() throws Exception {
            connection.disconnect();
        }
    }

    private static String newPhone() {
        return "1555" + String.format("%07d", (System.nanoTime() / 1000) % 10000000);
    }

    private static String codeFor(String phone) throws Exception {
        List<?> out = GSON.fromJson(new InputStreamReader(new URL(EDGE + "/_test/outbox?phone=" + phone).openStream()), List.class);
        return (String) ((Map<?, ?>) out.get(out.size() - 1)).get("code");
    }

    private static Map<?, ?> post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(EDGE + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return GSON.fromJson(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8), Map.class);
    }
}
