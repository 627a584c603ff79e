package unnamed;

import android.widget.SeekBar;

import com.dalmemex.client.widget.ChatCursorAdapter;

/** The seek bar of a voice row: a drag moves the playing message to that position. */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final ChatCursorAdapter adapter;

    public SeekBarListener(ChatCursorAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            adapter.mMediaPlayerManager.setPosition(((MessageViewHolder) seekBar.getTag()).messageId, progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
