package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.client.widget.ChatBarGridIconAdapter;

/** One cell of ChatBarGridIconAdapter: its icon, title and the position it shows. */
public class GridIconViewHolder {
    public ImageView iconView;
    public TextView titleView;
    public int position;

    public GridIconViewHolder(ChatBarGridIconAdapter adapter, Object unused) {
    }
}
