package unnamed;

import android.widget.Button;
import android.widget.TextView;

/** The views of one NoticeAdapter row. */
public class NoticeViewHolder {
    public TextView accountName;
    public TextView title;
    public TextView summary;
    public TextView time;
    public TextView date;
    public Button button;

    public NoticeViewHolder(Object unused) {
    }
}
