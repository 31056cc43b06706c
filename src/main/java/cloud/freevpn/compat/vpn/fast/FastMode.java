/*
 * Keeps the fast mode flag in PrefStore, false until it is set, and opens FastModeActivity to
 * toggle it; each isEnabled call reads the settings anew.
 */
package cloud.freevpn.compat.vpn.fast;

import android.content.Context;
import android.content.Intent;

import cloud.freevpn.base.util.ActivityUtils;
import cloud.freevpn.common.pref.PrefStore;

public class FastMode {

    private static final String KEY_ENABLED = "fast_mode_enabled";

    public static boolean isEnabled() {
        return PrefStore.getBoolean(KEY_ENABLED);
    }

    public static void setEnabled(boolean enabled) {
        PrefStore.putBoolean(KEY_ENABLED, enabled);
    }

    public static void open(Context context) {
        ActivityUtils.startActivity(context, new Intent(context, FastModeActivity.class));
    }
}
