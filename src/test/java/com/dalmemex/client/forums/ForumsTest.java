package com.dalmemex.client.forums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmemex.AppHost;
import com.dalmemex.OldUsers;
import com.dalmemex.SharedPrefs;
import com.dalmemex.client.R;
import com.dalmemex.client.app.fragment.dialog.ForumAlertDialogFragment;
import com.dalmemex.client.app.fragment.dialog.ForumTopicDialogFragment;
import com.dalmemex.client.app.fragment.dialog.ImageDialogFragment;
import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.client.image.ImageFilterActivity;
import com.dalmemex.client.forums.data.ForumSchool;
import com.dalmemex.client.forums.data.ForumTopic;
import com.dalmemex.client.forums.data.ForumUser;
import com.dalmemex.client.forums.data.PosterTopic;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Forums: topics, comments and stars on the Go API, as a user with a Dalmemex number. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS, which trusts the stub's certificate
public class ForumsTest {
    @Before
    public void setUp() {
        AppHost.bindChatService();
    }

    /** The device's account gets a number and its Go session. */
    private static void signIn(String name) throws Exception {
        OldUsers user = OldUsers.create(name, "hi");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("avjvVZkP34KpTupX", Prefs.encrypt(user.chatId)).putString(SharedPrefs.SERVER, ChatServer.DOMAIN).commit();
        List<Object> results = new ArrayList<>();
        DalmemexSessionManager.getInstance().createDalmemexId(OldUsers.newNumber(), user.id,
                new DalmemexSessionManager.DalmemexSessionCallBack.CreatedDalmemexIdCallBack() {
                    public void onCreateSuccess(String dalmemexId, String dalmemexNumber) { results.add(dalmemexNumber); }
                    public void onCreateFail(int errCode, String errMsg) { results.add(errCode); }
                });
        assertTrue(OldUsers.await(10, () -> !results.isEmpty()));
        DalmemexSessionManager.getInstance().login(new DalmemexSessionManager.DalmemexSessionCallBack.CreatedSessionCallBack() {
            public void onCreateSuccess(String authorization) { results.add(authorization); }
            public void onCreateFail(int errCode, String errMsg) { results.add(errCode); }
        });
        assertTrue(OldUsers.await(10, () -> results.size() == 2));
        assertTrue(DalmemexSessionManager.getInstance().haveLogin());
    }

    private static ForumsMainPage mainPage() {
        ForumsMainPage page = Robolectric.buildActivity(ForumsMainPage.class,
                new Intent(RuntimeEnvironment.getApplication(), ForumsMainPage.class)).setup().get();
        assertTrue(OldUsers.await(10, () -> ForumsMainPage.getCurrentTab(page) == 0 && !ForumsMainPage.isLoading(page)));
        return page;
    }

    private static ForumTopicDialogFragment openTopicDialog(ForumsMainPage page) {
        page.findViewById(R.id.fabNewPost).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment dialog = page.getSupportFragmentManager().findFragmentByTag(ForumTopicDialogFragment.class.getName());
        assertNotNull(dialog);
        return (ForumTopicDialogFragment) dialog;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void postATopicThenCommentOnIt() throws Exception {
        signIn("Ann Forum");
        ForumsMainPage page = mainPage();
        ForumTopicDialogFragment dialog = openTopicDialog(page);
        ((EditText) dialog.getDialog().findViewById(R.id.edittext_input)).setText("Which books for the exams?");
        dialog.getDialog().findViewById(R.id.imageview_send).performClick();

        RecyclerView list = page.findViewById(R.id.forumsList);
        assertTrue(OldUsers.await(10, () -> list.getChildCount() > 1 && !ForumsMainPage.isLoading(page)
                && "Which books for the exams?".equals(text(list.getChildAt(1), R.id.post_text_description))));
        View row = list.getChildAt(1);
        assertEquals("Which books for the exams?", text(row, R.id.post_text_description));
        assertEquals("Ann Forum", text(row, R.id.name_text));

        row.performClick();
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(ForumsCommentPage.class.getName(), open.getComponent().getClassName());
        ForumsCommentPage comments = Robolectric.buildActivity(ForumsCommentPage.class, open).setup().get();
        RecyclerView commentList = comments.findViewById(R.id.recycler_view);
        assertTrue(OldUsers.await(10, () -> !ForumsCommentPage.getRefreshLayout(comments).isRefreshing() && commentList.getChildCount() == 1));
        EditText input = comments.findViewById(R.id.comment_post_input);
        input.setText("Start with the old papers.");
        comments.findViewById(R.id.send_comment).performClick();
        assertTrue(OldUsers.await(10, () -> commentList.getChildCount() == 2));
        assertEquals("Start with the old papers.", text(commentList.getChildAt(1), R.id.forums_comment_description));
    }

    @Test
    public void rulesOfTopicsCommentsStarsInvitesAndMyTopics() throws Exception {
        signIn("Bob Forum");
        ForumsMainPage page = mainPage();
        ForumTopicDialogFragment dialog = openTopicDialog(page);
        ((EditText) dialog.getDialog().findViewById(R.id.edittext_input)).setText("too   short");
        dialog.getDialog().findViewById(R.id.imageview_send).performClick();
        assertEquals(page.getString(R.string.forum_please_input_topic), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().findViewById(R.id.edittext_input).isEnabled());

        page.httpPostTopic(null, "short", new ForumTopic.Content[]{null});   // past the dialog: the server refuses it too
        assertTrue(OldUsers.await(10, () -> page.getString(R.string.forum_post_failed).equals(ShadowToast.getTextOfLatestToast())));

        ((EditText) dialog.getDialog().findViewById(R.id.edittext_input)).setText("A topic with stars");
        dialog.getDialog().findViewById(R.id.imageview_send).performClick();
        assertTrue(OldUsers.await(10, () -> ForumsMainPage.getAdapter(page).getDataCount() > 0 && !ForumsMainPage.isLoading(page)
                && "A topic with stars".equals(ForumsMainPage.getAdapter(page).getDataByPosition(1).description)));
        PosterTopic topic = ForumsMainPage.getAdapter(page).getDataByPosition(1);
        RecyclerView list = page.findViewById(R.id.forumsList);
        list.getChildAt(1).findViewById(R.id.team_profile_like_layout).performClick();   // the star on the topic's row
        assertTrue(OldUsers.await(10, () -> topic.bLike && topic.starCount == 1));
        list.getChildAt(1).findViewById(R.id.team_profile_like_layout).performClick();
        assertTrue(OldUsers.await(10, () -> !topic.bLike && topic.starCount == 0));

        ForumsMainPage mine = Robolectric.buildActivity(ForumsMainPage.class, new Intent(RuntimeEnvironment.getApplication(), ForumsMainPage.class)
                .putExtra(ForumsBaseActivity.EXTRA_CATEGORY, ForumsBaseActivity.MY_TOPICS)).setup().get();   // as ForumCategoryFragment opens it
        assertTrue(OldUsers.await(10, () -> ForumsMainPage.getCurrentTab(mine) == 2 && !ForumsMainPage.isLoading(mine)
                && ForumsMainPage.getAdapter(mine).getDataCount() > 0));
        for (int i = 1; i <= ForumsMainPage.getAdapter(mine).getDataCount(); i++) {
            assertEquals("Bob Forum", ForumsMainPage.getAdapter(mine).getUserById(ForumsMainPage.getAdapter(mine).getDataByPosition(i).userId).name);
        }

        ForumUser bob = ForumsMainPage.getAdapter(page).getUserById(topic.userId);
        View poster = new View(page);
        poster.setId(R.id.communityInviteButton);
        poster.setTag(bob);
        page.onItemClick(poster, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.support.v4.app.DialogFragment invite = (android.support.v4.app.DialogFragment) page.getSupportFragmentManager()
                .findFragmentByTag(com.dalmemex.client.app.fragment.dialog.ForumInviteDialogFragment.class.getName());
        assertEquals("Bob Forum", text(invite.getDialog().getWindow().getDecorView(), R.id.textview_name));
        invite.getDialog().findViewById(R.id.button_invite).performClick();
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(com.dalmemex.client.app.ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob.jid, chat.getStringExtra("jid") + "@" + chat.getStringExtra("domain"));

        page.goCommentPage(1);
        ForumsCommentPage comments = Robolectric.buildActivity(ForumsCommentPage.class, shadowOf(page).getNextStartedActivity()).setup().get();
        assertTrue(OldUsers.await(10, () -> !ForumsCommentPage.getRefreshLayout(comments).isRefreshing()));
        View first = ((RecyclerView) comments.findViewById(R.id.recycler_view)).getChildAt(0);
        first.findViewById(R.id.post_like_layout).performClick();   // the star on the first comment
        assertTrue(OldUsers.await(10, () -> "1".equals(text(first, R.id.post_like_count))));
        ((EditText) comments.findViewById(R.id.comment_post_input)).setText("  too short  ");
        comments.findViewById(R.id.send_comment).performClick();
        assertEquals(comments.getString(R.string.comment_too_short), ShadowToast.getTextOfLatestToast());
        assertTrue(comments.findViewById(R.id.comment_post_input).isEnabled());
    }

    @Test
    public void withoutASessionTheForumsAskToSignIn() throws Exception {
        stubserver.StubServer.ensureRunning();
        ForumsMainPage page = mainPage();
        assertEquals(1, ((android.widget.Spinner) page.getSupportActionBar().getCustomView().findViewById(R.id.schoolSpinner)).getCount());
        page.findViewById(R.id.fabNewPost).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        com.dalmemex.client.app.fragment.dialog.ForumAlertDialogFragment remind = (com.dalmemex.client.app.fragment.dialog.ForumAlertDialogFragment)
                page.getSupportFragmentManager().findFragmentByTag(com.dalmemex.client.app.fragment.dialog.ForumAlertDialogFragment.class.getName());
        assertNotNull(remind);
        remind.getDialog().findViewById(R.id.center_button).performClick();
        assertEquals("com.dalmemex.client.app.login.LoginPageActivity",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSignInReminderRecreatedWithTheScreenStillClosesOnItsButton() throws Exception {
        stubserver.StubServer.ensureRunning();
        ActivityController<ForumsMainPage> controller = Robolectric.buildActivity(ForumsMainPage.class,
                new Intent(RuntimeEnvironment.getApplication(), ForumsMainPage.class)).setup();
        assertTrue(OldUsers.await(10, () -> !ForumsMainPage.isLoading(controller.get())));
        controller.get().findViewById(R.id.fabNewPost).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ForumsMainPage page = controller.recreate().get();
        Dialog remind = ((ForumAlertDialogFragment) page.getSupportFragmentManager()
                .findFragmentByTag(ForumAlertDialogFragment.class.getName())).getDialog();
        assertTrue(remind.isShowing());
        remind.findViewById(R.id.center_button).performClick();
        assertFalse(remind.isShowing());
    }

    @Test
    public void aSchoolPickedFromTheListLoadsItsTopics() throws Exception {
        stubserver.StubServer.ensureRunning();
        ForumSchoolListActivity list = Robolectric.buildActivity(ForumSchoolListActivity.class).setup().get();
        android.widget.ListView schools = list.findViewById(R.id.listViewFormSchool);
        assertTrue(OldUsers.await(10, () -> schools.getAdapter() != null && schools.getAdapter().getCount() == 3));
        schools.performItemClick(null, 1, 1);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(list).getResultCode());
        String school = shadowOf(list).getResultIntent().getStringExtra(ForumSchoolListActivity.EXTRA_SCHOOL);
        assertEquals("Loyola College", new com.google.gson.Gson().fromJson(school, ForumSchool.class).name);

        ForumsMainPage page = mainPage();
        shadowOf(page).clickMenuItem(R.id.menu_school);
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(ForumSchoolListActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(page).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().putExtra(ForumSchoolListActivity.EXTRA_SCHOOL, school));
        assertTrue(OldUsers.await(10, () -> ForumsMainPage.getCurrentTab(page) == 1 && !ForumsMainPage.isLoading(page)));
        assertEquals(101, PreferenceManager.getDefaultSharedPreferences(page).getInt("com.dalmemex.forum.school_id", -1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void aTopicWithAFilteredImage() throws Exception {
        signIn("Cat Forum");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ImageFilterActivity filter = Robolectric.buildActivity(ImageFilterActivity.class,
                new Intent().putExtra(ImageFilterActivity.IMAGE_NAME, photo.getAbsolutePath())).setup().get();
        assertTrue(OldUsers.await(10, () -> filter.effectViews[5].getDrawable() != null));
        filter.findViewById(R.id.effectOneLayout).performClick();
        assertTrue(OldUsers.await(10, () -> filter.progressBar.getVisibility() == View.GONE));
        shadowOf(filter).clickMenuItem(R.id.menu_done);
        String filtered = shadowOf(filter).getResultIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(new File(filtered).length() > 0);

        ForumsMainPage page = mainPage();
        ForumTopicDialogFragment dialog = openTopicDialog(page);
        dialog.onActivityResult(902, android.app.Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, filtered));
        assertTrue(OldUsers.await(10, () -> dialog.getDialog().findViewById(R.id.framelayout_image_view).getVisibility() == View.VISIBLE));
        dialog.getDialog().findViewById(R.id.imageview_send).performClick();
        assertTrue(OldUsers.await(10, () -> ForumsMainPage.getAdapter(page).getDataCount() > 0 && !ForumsMainPage.isLoading(page)
                && !ForumsMainPage.getAdapter(page).getDataByPosition(1).getResourcesByType("img").isEmpty()));
        List<ForumTopic.Content> images = ForumsMainPage.getAdapter(page).getDataByPosition(1).getResourcesByType("img");
        assertEquals(1, images.size());
        assertTrue(images.get(0).src.startsWith(ChatServer.EDGE_URL + "/v1/medias/"));

        RecyclerView list = page.findViewById(R.id.forumsList);
        assertTrue(OldUsers.await(10, () -> list.getChildCount() > 1));
        ((android.view.ViewGroup) list.getChildAt(1).findViewById(R.id.post_content_image_layout)).getChildAt(0).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ImageDialogFragment viewer = (ImageDialogFragment) page.getSupportFragmentManager().findFragmentByTag(ImageDialogFragment.class.getName());
        assertEquals("Cat Forum", text(viewer.getDialog().getWindow().getDecorView(), R.id.user_name_text));
        viewer.getDialog().findViewById(R.id.like_button).performClick();
        assertTrue(OldUsers.await(10, () -> "1".equals(text(viewer.getDialog().getWindow().getDecorView(), R.id.like_count_text))));
    }
}
