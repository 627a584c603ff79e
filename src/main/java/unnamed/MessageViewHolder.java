package unnamed;

import android.graphics.drawable.ShapeDrawable;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

/** A ChatCursorAdapter row: the message it shows, its two layouts and its views (null where the layout lacks one). */
public class MessageViewHolder {
    public long messageId;
    public long mediaId;
    public int origin;
    public int bodyType;
    public boolean outgoing;
    public boolean hasRemainingTime;
    public boolean recycled;
    public int layout1Id;
    public int layout2Id;
    public TextView dateText;
    public View statusArea;
    public View contentBox;
    public TextView senderText;
    public TextView senderProfileText;
    public ImageView senderIcon;
    public TextView statusText;
    public TextView messageText;
    public ImageView image;
    public TextView durationText;
    public ImageView playButton;
    public SeekBar seekBar;
    public Button downloadButton;
    public ProgressBar progressBar;
    public ImageView cancelButton;
    public TextView descriptionText;
    public ImageView timerIcon;
    public ShapeDrawable spacerDrawable;
    public ImageSpan spacerSpan;

    public MessageViewHolder(Object unused) {
    }
}
