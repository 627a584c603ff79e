package unnamed;

import com.dalmemex.service.news.NewsFeedService;

/** Marks the news service running once it is created. */
public class ConnectThread extends Thread {
    private final NewsFeedService service;

    public ConnectThread(NewsFeedService service) {
        this.service = service;
    }

    @Override
    public void run() {
        NewsFeedService.setRunning(service, true);
    }
}
