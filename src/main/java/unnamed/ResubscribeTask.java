package unnamed;

import com.dalmemex.service.news.NewsFeedService;

import java.util.TimerTask;

/** Runs one resubscribe pass on the service's single worker thread. */
public class ResubscribeTask extends TimerTask {
    private final NewsFeedService service;

    public ResubscribeTask(NewsFeedService service) {
        this.service = service;
    }

    @Override
    public void run() {
        NewsFeedService.getExecutor(service).execute(new Runnable() {
            public void run() {
                NewsFeedService.doResubscribe(service);
            }
        });
    }
}
