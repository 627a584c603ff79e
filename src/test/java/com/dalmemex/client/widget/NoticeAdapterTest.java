package com.dalmemex.client.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.provider.util.DalmemexConnectUtils;
import com.dalmemex.provider.util.ProfilesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Connect: a connect request accepted with the button of its notice becomes a chat message from the requester. */
@RunWith(RobolectricTestRunner.class)
public class NoticeAdapterTest {
    @Test
    public void acceptedRequestBecomesAMessageOfTheRequester() {
        Application app = RuntimeEnvironment.getApplication();
        ProfilesUtils.setProfileName(app, "bo-id", "Bo");
        DalmemexConnectUtils.storeDalmemexConnectInvite(app, "req-1", 302, "*1234567890", "bo-id",
                "Hi, shall we talk?", System.currentTimeMillis(), "bo-id", "bo-id@dalmemex.com", 1, 0);
        NoticeAdapter adapter = new NoticeAdapter(app, DalmemexConnectUtils.getAllDalmemexConnectRecord(app),
                ((MainApplication) app).getProfileManager());
        View row = adapter.getView(0, null, new FrameLayout(app));
        assertEquals("Bo", ((TextView) row.findViewById(R.id.tv0)).getText().toString());
        assertEquals("Hi, shall we talk?", ((TextView) row.findViewById(R.id.summary)).getText().toString());

        row.findViewById(R.id.button0).performClick();

        try (Cursor c = app.getContentResolver().query(ChatsContract.Messages.CONTENT_URI, new String[] {"_id"},
                "chat_id=? AND origin=" + ChatsContract.Messages.ORIGIN_REMOTE + " AND body_text=?",
                new String[] {String.valueOf(ChatsUtils.getId(app, "bo-id")), "Hi, shall we talk?"}, null)) {
            assertEquals(1, c.getCount());
        }
        assertEquals(0, DalmemexConnectUtils.getDalmemexConnectRequestCount(app));
    }
}
