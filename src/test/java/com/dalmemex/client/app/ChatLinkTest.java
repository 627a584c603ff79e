package com.dalmemex.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.support.v7.widget.RecyclerView;

import com.dalmemex.ChatUsers;
import com.dalmemex.R;
import com.dalmemex.client.app.coupon.OfferDetailActivity;
import com.dalmemex.xmpp.extension.DalmemexPacketExtension;
import com.sun.net.httpserver.HttpServer;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Links in the chat room: a page preview under the message, a coupon link opening its offer. */
public class ChatLinkTest extends ChatRoomCase {
    private static final String PAGE = "<html><head><title>Deals</title>"
            + "<meta property=\"og:title\" content=\"Half price pizza\"/>"
            + "<meta property=\"og:description\" content=\"Today only\"/>"
            + "<meta property=\"og:image\" content=\"http://deals.example/pizza.png\"/></head><body></body></html>";
    private HttpServer web;

    /** The web, on loopback: a proxy that serves the deals page and nothing else. */
    @Before
    public void startWeb() throws Exception {
        web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().toString().equals("http://deals.example/pizza-deal");
            byte[] body = (page ? PAGE : "no such page").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(page ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(web.getAddress().getPort()));
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(web.getAddress().getPort()));
    }

    @After
    public void stopWeb() {
        web.stop(0);
    }

    private void receive(String text) throws Exception {
        Message m = new Message(me + "@dalmemex.com", Message.Type.chat);
        m.setBody(text);
        m.addExtension(new DalmemexPacketExtension("cz", "cz:ext", "text"));
        peer.send(m);
        assertTrue(ChatUsers.await(10, () -> shownTexts(room.mRecycleView).contains(text)));
    }

    private View lastRow() {
        RecyclerView list = room.mRecycleView;
        return list.getChildAt(list.getChildCount() - 1);
    }

    @Test
    public void linkShowsThePagePreviewAndACouponLinkOpensItsOffer() throws Exception {
        receive("look http://deals.example/pizza-deal");
        assertTrue(ChatUsers.await(15, () -> shownTexts(room.mRecycleView).contains("Half price pizza")));
        assertTrue(shownTexts(room.mRecycleView).contains("Today only"));

        receive("https://coupon.app.example/offers/42");
        lastRow().findViewById(R.id.backdrop).performClick();
        Intent offer = shadowOf(room).getNextStartedActivity();
        assertEquals(OfferDetailActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("42", offer.getStringExtra("offer_id"));
    }
}
