package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of a ChatsSpinnerAdapter row. */
public class ProfileViewHolder2 {
    public ImageView icon;
    public TextView nameView;
    public TextView phoneView;
}
