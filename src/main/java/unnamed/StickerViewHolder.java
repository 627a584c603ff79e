package unnamed;

import android.widget.ImageView;

import com.dalmemex.client.widget.StickerAdapter;

/**
 * View holder of a StickerAdapter cell; its position is updated on every bind.
 */
public class StickerViewHolder {
    public ImageView imageView;
    public int position;

    public StickerViewHolder(StickerAdapter adapter, Object unused) {
    }
}
