package unnamed;

import android.os.Handler;
import android.view.View;

import com.dalmemex.client.widget.StickerAdapter;

/**
 * Tells the adapter's handler which sticker was tapped: what is the adapter's selected index,
 * arg1 the position, obj the sticker.
 */
public class StickerItemClickListener implements View.OnClickListener {
    private final StickerAdapter adapter;

    public StickerItemClickListener(StickerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        Handler handler = StickerAdapter.getHandler(adapter);
        if (handler != null && view.getTag() instanceof StickerViewHolder) {
            int position = ((StickerViewHolder) view.getTag()).position;
            handler.obtainMessage(StickerAdapter.getSelectedIndex(adapter), position, 0,
                    adapter.getItem(position)).sendToTarget();
        }
    }
}
