package unnamed;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/** The views of one contact row of the invitation list. */
public class ContactViewHolder {
    public ImageView photo;
    public TextView name;
    public TextView number;
    public CheckBox checkBox;
}
