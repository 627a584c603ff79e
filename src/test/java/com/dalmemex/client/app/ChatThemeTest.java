package com.dalmemex.client.app;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.RadioGroup;

import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.info.ContactInfoActivity;
import com.dalmemex.client.model.chat.ChatTheme;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.provider.util.ChatsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** A chat theme chosen in the room. */
public class ChatThemeTest extends ChatRoomCase {
    @Test
    public void themeChosenInTheRoomIsKeptForTheChat() {
        shadowOf(room).clickMenuItem(R.id.action_chat_theme);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.comic_style_selector)).check(R.id.btn_light);
        ((RadioGroup) dialog.findViewById(R.id.comic_color_selector)).check(R.id.btn_color_black);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ChatTheme.ThemeColor.BLACK, room.mChatadapter.getTheme().getMainThemeColor());
        long chatId = ChatsUtils.getIdOrCreate(room, peer.id, ChatsContract.Chats.TYPE_SINGLE_USER_CHAT);
        assertEquals(ChatTheme.ThemeColor.BLACK, ChatsUtils.getChatRoomConfig(room, chatId).getChatTheme().getMainThemeColor());

        // A theme picked on the chat's info screen shows once the room is back in front.
        shadowOf(room).clickMenuItem(R.id.action_chat_info);
        roomController.pause().stop();
        ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, shadowOf(room).getNextStartedActivity()).setup().get();
        info.findViewById(R.id.change_conversation_theme_container).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) picker.findViewById(R.id.comic_style_selector)).check(R.id.btn_normal);
        TestDriver.dialogButton(DialogInterface.BUTTON_POSITIVE);
        roomController.restart().start().resume();
        assertEquals(ChatTheme.ThemeId.normal.name(), room.mChatadapter.getTheme().getThemeId());
    }
}
