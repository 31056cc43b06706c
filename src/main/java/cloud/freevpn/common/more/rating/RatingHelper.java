/*
 * Shows a one-time rating dialog once the home screen has been created at least three times, as
 * counted by AppLaunchHelper.
 */
package cloud.freevpn.common.more.rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.infvpn.turbo.free.proxy.telmemex.R;

import cloud.freevpn.base.util.ActivityUtils;
import cloud.freevpn.common.app.AppLaunchHelper;
import cloud.freevpn.common.pref.PrefStore;

public class RatingHelper {

    private static final String KEY_SHOWN = "rating_shown";

    /** Asks for a rating once, from the third launch on; Rate opens the app's store page. */
    public static void tryShow(final Activity activity) {
        // For example, counts 0, 1 and 2 return here; at 3 or more the dialog shows unless the
        // flag is already set.
        if (AppLaunchHelper.getLaunchCount() < 3 || PrefStore.getBoolean(KEY_SHOWN)) {
            return;
        }
        // The flag is written before the dialog shows, so it appears once even when dismissed with
        // Later or back.
        PrefStore.putBoolean(KEY_SHOWN, true);
        new AlertDialog.Builder(activity)
                .setMessage(R.string.rating_message)
                .setPositiveButton(R.string.rating_rate, (dialog, which) -> ActivityUtils.startActivity(activity,
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()))))
                .setNegativeButton(R.string.rating_later, null)
                .show();
    }
}
