package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.dalmemex.client.widget.ChatBarGridIconAdapter;

/** Marks the cell under the finger as pressed until it is lifted. */
public class GridIconTouchListener implements View.OnTouchListener {
    private final ChatBarGridIconAdapter adapter;

    public GridIconTouchListener(ChatBarGridIconAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            adapter.setPressingIndex(((GridIconViewHolder) v.getTag()).position);
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            adapter.setPressingIndex(-1);
        }
        return false;
    }
}
