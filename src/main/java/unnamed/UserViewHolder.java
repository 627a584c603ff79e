package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of one DalmemexConnectUserAdapter cell. */
public class UserViewHolder {
    public TextView name;
    public TextView status;
    public TextView country;
    public ImageView icon;
    public ImageView voiceIcon;

    public UserViewHolder(Object unused) {
    }
}
