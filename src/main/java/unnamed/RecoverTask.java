package unnamed;

import com.dalmemex.service.news.NewsFeedService;

import java.util.TimerTask;

/** Restarts the news service after a failed or lost connection. */
public class RecoverTask extends TimerTask {
    private final NewsFeedService service;

    public RecoverTask(NewsFeedService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (NewsFeedService.isRunning(service)) {
            NewsFeedService.doRecover(service);
        }
    }
}
