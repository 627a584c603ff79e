package com.dalmemex.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalmemex.ChatUsers;
import com.dalmemex.R;
import com.dalmemex.client.app.game.GameDialogFragment;
import com.dalmemex.client.app.game.GamePlayActivity;
import com.dalmemex.client.controller.game.GameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Games from the main screen: the catalogue from the games request, a pick opening the game. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    @Test
    public void gameCentreListsTheCatalogueAndAPickOpensTheGame() throws Exception {
        ChatUsers.signInApp();
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        // The main screen fetches the catalogue at its start.
        assertTrue(ChatUsers.await(10, () -> GameManager.getInstance().queryGameList().size() == 3));
        tabs.showGameDialog();
        tabs.getSupportFragmentManager().executePendingTransactions();
        DialogFragment sheet = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag(GameDialogFragment.TAG);
        assertNotNull(sheet);
        assertTrue(ChatUsers.await(10, () -> sheet.getDialog() != null && ChatRoomCase.shownTexts(sheet.getDialog().getWindow().getDecorView()).contains("Tic Tac Toe")));

        row(sheet.getDialog().getWindow().getDecorView(), "Tic Tac Toe").findViewById(R.id.btn_start).performClick();
        Intent[] play = new Intent[1];
        assertTrue(ChatUsers.await(5, () -> (play[0] = shadowOf(tabs).getNextStartedActivity()) != null));
        assertEquals(GamePlayActivity.class.getName(), play[0].getComponent().getClassName());
        assertEquals("http://localhost:18080/games/tictactoe/", play[0].getStringExtra("url"));
    }

    /** The list row that shows the text. */
    private static View row(View view, String text) {
        if (view.getParent() instanceof RecyclerView && ChatRoomCase.shownTexts(view).contains(text)) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = row(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
