/*
 * Counts home screen creations in PrefStore, starting from 0 because PrefStore.getInt defaults to
 * 0; RatingHelper reads the count to decide when to ask for a rating.
 */
package cloud.freevpn.common.app;

import android.app.Activity;

import cloud.freevpn.common.pref.PrefStore;

public class AppLaunchHelper {

    private static final String KEY_LAUNCHES = "home_launch_count";

    public static void onHomeCreated(Activity activity) {
        PrefStore.putInt(KEY_LAUNCHES, getLaunchCount() + 1);
    }

    public static int getLaunchCount() {
        return PrefStore.getInt(KEY_LAUNCHES);
    }
}
