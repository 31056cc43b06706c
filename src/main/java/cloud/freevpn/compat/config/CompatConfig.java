/*
 * Holds the app-wide FastTaskController and picks the theme color resource from the stored fast
 * mode flag, which is read fresh on each call.
 */
package cloud.freevpn.compat.config;

import com.infvpn.turbo.free.proxy.telmemex.R;

import cloud.freevpn.compat.vpn.fast.FastMode;
import cloud.freevpn.compat.vpn.fast.FastTaskController;

public class CompatConfig {

    private static final FastTaskController FAST_TASK_CONTROLLER = new FastTaskController();

    public static FastTaskController getFastTaskController() {
        return FAST_TASK_CONTROLLER;
    }

    public static int getThemeColorRes() {
        return FastMode.isEnabled() ? R.color.colorFast : R.color.colorPrimary;
    }
}
