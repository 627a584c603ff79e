package unnamed;

import android.database.ContentObserver;

import com.dalmemex.service.news.NewsFeedService;

/** A change of the channel table (a subscription) asks the service for a resubscribe pass. */
public class NewsContentObserver extends ContentObserver {
    private final NewsFeedService service;

    public NewsContentObserver(NewsFeedService service) {
        super(null);
        this.service = service;
    }

    @Override
    public void onChange(boolean selfChange) {
        NewsFeedService.getHandler(service).sendEmptyMessage(service.msgSubscribeRetry);
    }
}
