/*
 * Writes a fast_button_shown line to the Android log under the Stats tag.
 */
package cloud.freevpn.common.stats.event;

import android.util.Log;

public class FastButtonEvent {

    public static void logShown() {
        Log.i("Stats", "fast_button_shown");
    }
}
