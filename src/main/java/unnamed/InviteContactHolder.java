package unnamed;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/** The views of one row of the invite-by-button contact list. */
public class InviteContactHolder {
    public ImageView thumbnailView;
    public TextView nameView;
    public TextView numberView;
    public Button inviteButton;
}
