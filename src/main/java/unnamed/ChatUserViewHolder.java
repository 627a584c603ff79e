package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of a ChatsFragmentUserAdapter row. */
public class ChatUserViewHolder {
    public ImageView thumbnailView;
    public TextView nameView;
    public TextView uuidView;
}
