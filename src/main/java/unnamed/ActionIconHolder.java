package unnamed;

import android.widget.ImageView;

import com.dalmemex.client.widget.GridIconAdapter;

/** One cell of GridIconAdapter: its image and the position it shows. */
public class ActionIconHolder {
    public ImageView imageView;
    public int position;

    public ActionIconHolder(GridIconAdapter adapter, Object unused) {
    }
}
