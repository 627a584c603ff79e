package com.dalmemex.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.dalmemex.AppHost;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.edge.request.MediasRequest;
import com.dalmemex.edge.response.MediasResponse;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.provider.util.MessageMediaUtils;
import com.dalmemex.service.LocalPushUtil;
import com.dalmemex.util.GsonHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Announcements: the local announcements saved once each, and the announcement image screen. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void bind() {
        AppHost.bindChatService();
    }

    @Test
    public void localAnnouncementsAreSavedOnceEach() {
        LocalPushUtil.doLocalPush();
        LocalPushUtil.doLocalPush();
        assertEquals(List.of(app.getString(R.string.announcement_update_message)), announcements());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("40445");
        LocalPushUtil.doLocalPush();
        LocalPushUtil.doLocalPush();
        assertEquals(List.of(app.getString(R.string.announcement_update_message), app.getString(R.string.announcement_wallet_message)),
                announcements());
    }

    @Test
    public void imageIsDownloadedKeptAndTheChatOpens() throws Exception {
        stubserver.StubServer.ensureRunning();
        String url = upload();
        long media = MessageMediaUtils.addRemoteUrl(app, ChatsUtils.getIdOrCreate(app, ChatsContract.Announce.SUBJECT_UUID, 2), url, null, null);
        AnnouncementActivity first = Robolectric.buildActivity(AnnouncementActivity.class,
                new Intent().putExtra("url", url).putExtra("media_id", media).putExtra("bghash", 0xff224466)).setup().get();
        ImageView shown = first.findViewById(R.id.imageView);
        TestDriver.await(() -> shown.getDrawable() instanceof BitmapDrawable, 20);
        assertEquals(120, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        AnnouncementActivity screen = Robolectric.buildActivity(AnnouncementActivity.class,
                new Intent().putExtra("url", "http://localhost:9/gone.png").putExtra("media_id", media)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView image = screen.findViewById(R.id.imageView);
        assertEquals(80, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

        screen.findViewById(R.id.button_chat).performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ChatsContract.Announce.SUBJECT_UUID, chat.getStringExtra("subject_uuid"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutImageTheIconShowsAndSkipGoesToSignIn() {
        AnnouncementActivity screen = Robolectric.buildActivity(AnnouncementActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView image = screen.findViewById(R.id.imageView);
        assertEquals(R.drawable.iconannouncements2, shadowOf(image.getDrawable()).getCreatedFromResId());

        screen.findViewById(R.id.button_skip).performClick();
        assertEquals("com.dalmemex.client.app.login.LoginPageActivity", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private List<String> announcements() {
        long chat = ChatsUtils.getIdOrCreate(app, ChatsContract.Announce.SUBJECT_UUID, 2);
        List<String> out = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(ChatsContract.Messages.CONTENT_URI, new String[] {"body_text"},
                "chat_id=?", new String[] {String.valueOf(chat)}, "_id")) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    /** A picture on the stub server, uploaded as the app uploads media. */
    private String upload() throws Exception {
        File file = new File(app.getCacheDir(), "announce.png");
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffcc8833);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AtomicReference<Bundle> reply = new AtomicReference<>();
        new MediasRequest(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply.set(msg.getData());
            }
        }, 1, file).sendRequest();
        TestDriver.await(() -> reply.get() != null, 20);
        MediasResponse response = GsonHelper.fromJson(reply.get().getString("body"), MediasResponse.class);
        assertNotNull(response);
        return response.url;
    }
}
