package unnamed;

import android.view.View;

import com.dalmemex.client.emoji.EmoticonsGridAdapter;

/** A smiley tapped: the adapter's listener gets its file name. */
public class ImageClickListener2 implements View.OnClickListener {
    private final EmoticonsGridAdapter adapter;
    private final String filename;

    public ImageClickListener2(EmoticonsGridAdapter adapter, String filename) {
        this.adapter = adapter;
        this.filename = filename;
    }

    @Override
    public void onClick(View v) {
        adapter.clickListener.keyClickedIndex(filename);
    }
}
