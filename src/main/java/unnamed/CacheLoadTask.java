package unnamed;

import com.dalmemex.client.forums.ForumSchoolListActivity;

/** The school list is asked for once the list view is attached. */
public class CacheLoadTask implements Runnable {
    private final ForumSchoolListActivity activity;

    public CacheLoadTask(ForumSchoolListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.httpGetSchoolList();
    }
}
