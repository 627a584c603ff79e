package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of a ProfilesAdapter row. */
public class ProfileViewHolder {
    public ImageView icon;
    public TextView name;
    public TextView number;
}
