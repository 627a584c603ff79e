package unnamed;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The service's notifications: ChatService takes down its own by id when it stops reconnecting.
 */
public class NotificationHelper {
    private static final NotificationHelper INSTANCE = new NotificationHelper();

    public static NotificationHelper getInstance() {
        return INSTANCE;
    }

    public void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
