package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of one DalmemexConnectUserRequestAdapter row. */
public class ConnectRequestViewHolder {
    public ImageView avatarView;
    public TextView messageView;
    public TextView nameView;
    public ImageView accountImageView;
    public TextView accountNameView;
    public TextView dateView;

    public ConnectRequestViewHolder(Object unused) {
    }
}
