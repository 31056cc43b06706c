/*
 * Starts and stops CoreVpnService from any Context, passing the fast mode flag held in a static
 * field. connect asks for VPN permission first; when the system dialog is needed, it returns
 * without starting anything, and the user has to connect again after granting it.
 */
package cloud.freevpn.core.control;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import cloud.freevpn.core.service.CoreVpnService;

public class VpnController {

    private static boolean fastMode;

    public static void setFastMode(boolean enabled) {
        fastMode = enabled;
    }

    /** Asks for the user's VPN consent first; with it given, starts the core service. */
    public static void connect(Context context) {
        Intent consent = VpnService.prepare(context);
        if (consent != null) {
            context.startActivity(consent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        context.startService(new Intent(context, CoreVpnService.class)
                .putExtra(CoreVpnService.EXTRA_FAST_MODE, fastMode));
    }

    public static void disconnect(Context context) {
        context.stopService(new Intent(context, CoreVpnService.class));
    }
}
