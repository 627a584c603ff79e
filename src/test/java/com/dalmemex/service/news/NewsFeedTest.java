package com.dalmemex.service.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmemex.AppHost;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.service.AppAction;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** News feed channels: the channels of GET /go/v1/news_feeds, and news of a subscribed channel over RabbitMQ. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS, which trusts the stub's certificate
public class NewsFeedTest {
    /** The broker of stubs/rabbitmq, started here (and stopped at exit) unless .ci/run has started it. */
    @BeforeClass
    public static void broker() throws Exception {
        try (Socket s = new Socket("localhost", 5672)) {
            return;
        } catch (java.io.IOException notUp) {
            assertEquals(0, new ProcessBuilder("bash", "stubs/rabbitmq/run.sh", "start").inheritIO().start().waitFor());
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    new ProcessBuilder("bash", "stubs/rabbitmq/run.sh", "stop").inheritIO().start().waitFor();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
        }
    }

    private static String saved(String packetId) {
        Cursor c = MessagesUtils.getMessageByPacketID(RuntimeEnvironment.getApplication(), packetId, new String[]{"body_text"});
        try {
            return c.getCount() == 1 && c.moveToFirst() ? c.getString(0) : c.getCount() == 0 ? null : "x" + c.getCount();
        } finally {
            c.close();
        }
    }

    private static void publish(Channel channel, String exchange, String id, String body) {
        String json = "{\"channelId\":\"" + exchange + "\",\"msg_Id\":\"" + id + "\",\"title\":\"Tech\",\"body\":\"" + body
                + "\",\"timestamp\":" + System.currentTimeMillis() + "}";
        try {
            channel.basicPublish(exchange, "", null, json.getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theNewsScreenListsTheChannelsAndASubscribedChannelsNewsArrivesOnce() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setSimOperator("40410"); // an Indian SIM: the news service runs in India only
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("default_ccc", "91").commit();
        AccountsUtils.addPhoneNumber(app, "+919800000001", "91", "9800000001");

        NewFeedMain screen = Robolectric.buildActivity(NewFeedMain.class, new Intent(app, NewFeedMain.class)).setup().get();
        Intent start = shadowOf(app).getNextStartedService();
        while (start.getComponent() == null || !NewsFeedService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService(); // past the services the app's start has begun
        }
        assertEquals("start", start.getAction());
        Robolectric.buildService(NewsFeedService.class, start).create().startCommand(0, 1);

        ListView list = screen.findViewById(android.R.id.list);
        TestDriver.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 20);
        list.measure(1000, 4000);
        list.layout(0, 0, 1000, 4000);
        View tech = list.getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Tech".equals(((TextView) list.getChildAt(i).findViewById(R.id.news_item_name)).getText().toString())) {
                tech = list.getChildAt(i);
            }
        }
        tech.findViewById(R.id.news_item_check).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.news_subscribed), ShadowToast.getTextOfLatestToast());

        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("localhost");
        factory.setVirtualHost("news");
        factory.setUsername("news-publisher");
        factory.setPassword("news-publisher");
        Connection connection = factory.newConnection();
        try {
            Channel channel = connection.createChannel();
            // unrouted until the service has bound its queue to the subscribed exchange
            TestDriver.await(() -> {
                publish(channel, "news.cricket", "cricket-1", "A match");
                publish(channel, "news.tech", "tech-1", "A new phone");
                return saved("tech-1") != null;
            }, 40);
            publish(channel, "news.tech", "tech-1", "A new phone");
            publish(channel, "news.tech", "tech-2", "A new tablet");
            TestDriver.await(() -> saved("tech-2") != null, 20);
        } finally {
            connection.close();
        }
        assertEquals("Tech : A new phone", saved("tech-1"));
        assertEquals(null, saved("cricket-1"));
    }

    @Test
    public void theRestartAlarmStartsTheServiceAgain() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(AppAction.RESTART_NEWS_SERVICES).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (start.getComponent() == null || !NewsFeedService.class.getName().equals(start.getComponent().getClassName()));
        assertEquals(NewsFeedService.ACTION_RESTART, start.getAction());
    }
}
