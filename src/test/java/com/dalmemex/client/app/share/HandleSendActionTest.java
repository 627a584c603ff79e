package com.dalmemex.client.app.share;

import static com.dalmemex.client.app.coupon.StubAccount.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.dalmemex.AppHost;
import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.coupon.StubAccount;
import com.dalmemex.client.app.login.RegistrationActivity;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.edge.request.contact.AddMayKnowListRequest.Source;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.service.share.ShareServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/** Sharing text and images from other apps into chats, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class HandleSendActionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bind() {
        AppHost.bindChatService();
    }

    @After
    public void signOut() {
        AccountManager.getInstance().updateAccountInfo(new AccountInfo());
    }

    @Test
    public void sharedTextIsSentAtOnceToEachChosenFriend() throws Exception {
        chooseFriendsAndSend(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared text"));
        await(() -> count(Messages.BODY_TEXT + "='shared text'") == 2);
    }

    @Test
    public void sharedImagesAreUploadedInOneBatchThenSent() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ArrayList<Uri> images = new ArrayList<>(Collections.singletonList(Uri.fromFile(image())));
        HandleSendActionActivity share = chooseFriendsAndSend(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, images));
        Intent[] upload = new Intent[1];
        await(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (ShareServices.class.getName().equals(i.getComponent().getClassName())) upload[0] = i;
            }
            return upload[0] != null;
        });
        assertTrue(share.isFinishing());
        Robolectric.buildIntentService(ShareServices.class, upload[0]).create().handleIntent();
        // the media messages leave ready-to-upload for pending (and on) once the batch returns their URLs, and don't end upload-failed
        await(() -> count(Messages.STATUS + " NOT IN (" + Messages.STATUS_READY_TO_UPLOAD + "," + Messages.STATUS_UPLOAD_FAILED + ") AND " + Messages.BODY_MEDIA_ID + ">0") == 2);
    }

    @Test
    public void moreThanTenImagesOrNoAccountEndTheShare() throws Exception {
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "x");
        HandleSendActionActivity share = Robolectric.buildActivity(HandleSendActionActivity.class, text).setup().get();
        assertEquals(RegistrationActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        assertTrue(share.isFinishing());

        StubAccount.signIn("91");
        ArrayList<Uri> eleven = new ArrayList<>();
        for (int i = 0; i < 11; i++) eleven.add(Uri.parse("file:///sdcard/" + i + ".jpg"));
        share = Robolectric.buildActivity(HandleSendActionActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, eleven)).setup().get();
        assertTrue(share.isFinishing());
        assertEquals(share.getString(R.string.share_reach_limit), ShadowToast.getTextOfLatestToast());
    }

    /** Signs in, makes two stub users friends, picks both on the Friends tab and taps send. */
    private HandleSendActionActivity chooseFriendsAndSend(Intent intent) throws Exception {
        String b = StubAccount.otherUser("852", "Bea");
        String c = StubAccount.otherUser("852", "Cal");
        StubAccount.signIn("91");
        ProfileManager profiles = MainApplication.getInstance().getProfileManager();
        profiles.addToMayKnowList(b, Source.direct_message, b);
        profiles.addToMayKnowList(c, Source.direct_message, c);
        await(() -> profiles.getMayKnowUser(app, new ArrayList<>()).size() == 2);

        HandleSendActionActivity share = Robolectric.buildActivity(HandleSendActionActivity.class, intent).setup().get();
        ViewPager pager = share.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ArrayList<CheckBox> boxes = new ArrayList<>();
        checkBoxes(pager.getChildAt(1), boxes);
        assertEquals(2, boxes.size());
        for (CheckBox box : boxes) box.performClick();
        assertEquals(View.VISIBLE, share.findViewById(R.id.fake_snack_bar).getVisibility());
        share.findViewById(R.id.chat_send).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return share;
    }

    private static void checkBoxes(View view, ArrayList<CheckBox> found) {
        if (view instanceof CheckBox) found.add((CheckBox) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) checkBoxes(((ViewGroup) view).getChildAt(i), found);
        }
    }

    private int count(String where) {
        try (Cursor cursor = app.getContentResolver().query(Messages.CONTENT_URI, null, where, null, null)) {
            return cursor.getCount();
        }
    }

    private File image() throws Exception {
        File file = new File(app.getCacheDir(), "shared.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
