package com.dalmemex.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.dalmemex.ChatUsers;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.widget.RecorderView;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.xmpp.extension.DalmemexPacketExtension;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

/** A voice note held down on the recorder of the chat room, uploaded and sent. */
public class ChatVoiceTest extends ChatRoomCase {
    @Test
    public void heldRecordButtonSendsAVoiceNote() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The host's player reads any recording as 1.5 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        room.findViewById(R.id.record).performClick();
        RecorderView recorder = room.findViewById(R.id.recorder);
        assertTrue(ChatUsers.await(5, recorder::isShowing));
        press(recorder, MotionEvent.ACTION_DOWN);
        assertTrue(ChatUsers.await(5, recorder::isRecording));
        // The microphone fills the file it records to.
        try (Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            Files.write(files.filter(f -> f.toString().endsWith(".m4a")).findFirst().get(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        press(recorder, MotionEvent.ACTION_UP);

        Message sent = peer.next(20, m -> m.getExtension("cz", "cz:ext") != null);
        assertNotNull(sent);
        DalmemexPacketExtension cz = sent.getExtension("cz", "cz:ext");
        assertEquals(Messages.TYPE_VOICE_NOTE, cz.getType());
        assertTrue(cz.getValue("url").startsWith("http://localhost:18080/v1/medias/"));

        // The peer's voice note comes with a Download button; once fetched it plays.
        DalmemexPacketExtension note = new DalmemexPacketExtension("cz", "cz:ext", Messages.TYPE_VOICE_NOTE);
        note.setValue("url", TestDriver.upload("POST", "/v1/medias", peer.token, new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}).get("url").getAsString());
        Message reply = new Message(me + "@dalmemex.com", Message.Type.chat);
        reply.addExtension(note);
        peer.send(reply);
        assertTrue(ChatUsers.await(10, () -> shown(R.id.download_button) != null && shown(R.id.download_button).getVisibility() == View.VISIBLE));
        shown(R.id.download_button).performClick();
        assertTrue(ChatUsers.await(10, () -> shown(R.id.download_button).getVisibility() == View.GONE && shown(R.id.play_button).isEnabled()));
    }

    /** The view of the last row. */
    private View shown(int id) {
        RecyclerView.ViewHolder row = room.mRecycleView.findViewHolderForAdapterPosition(room.mChatadapter.getItemCount() - 1);
        return row == null ? null : row.itemView.findViewById(id);
    }

    /** A touch on the middle of the record button. */
    private static void press(RecorderView recorder, int action) {
        View icon = recorder.findViewById(R.id.imageView1);
        recorder.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (icon.getLeft() + icon.getRight()) / 2f, (icon.getTop() + icon.getBottom()) / 2f, 0));
    }
}
