/*
 * Writes a notification_opened line to the Android log under the Stats tag.
 */
package cloud.freevpn.common.stats.event;

import android.util.Log;

public class NotificationEvent {

    public static void logOpened() {
        Log.i("Stats", "notification_opened");
    }
}
