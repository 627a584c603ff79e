package unnamed;

import android.content.ContentValues;

import com.dalmemex.provider.util.DatabaseUtils;

import java.util.List;

/** Writes the channel's subscribed flag along with its changed columns. */
public class NewsChannelSubscriptionChecker implements DatabaseUtils.DBUpdateOptionalCallBack {
    private final int subscribed;

    public NewsChannelSubscriptionChecker(int subscribed) {
        this.subscribed = subscribed;
    }

    @Override
    public ContentValues onDBColumnUpdate(List<String> columnNames, ContentValues cv) {
        cv.put("subscribed", subscribed);
        return cv;
    }
}
