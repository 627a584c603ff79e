package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of a LobbyAccountAdapter row and the row's position. */
public class AccountHolder {
    public ImageView thumbnailView;
    public TextView titleView;
    public TextView numberView;
    public TextView kindView;
    public TextView subtitleView;
    public TextView unreadView;
    public int position;

    public AccountHolder(Object unused) {
    }
}
