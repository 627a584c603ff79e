package unnamed;

import android.database.ContentObserver;

import com.dalmemex.client.app.fragment.NewsFragment;

/** A change of the channel table reloads the news list. */
public class NewsChannelObserver extends ContentObserver {
    private final NewsFragment fragment;

    public NewsChannelObserver(NewsFragment fragment) {
        super(null);
        this.fragment = fragment;
    }

    @Override
    public void onChange(boolean selfChange) {
        NewsFragment.getHandler(fragment).sendEmptyMessage(fragment.refreshWhat);
    }
}
