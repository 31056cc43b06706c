/*
 * Starts an activity from any Context by handing the intent straight to Context.startActivity.
 */
package cloud.freevpn.base.util;

import android.content.Context;
import android.content.Intent;

public class ActivityUtils {

    public static void startActivity(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
