/*
 * Handles a tap on the notification: it reads the core's current state from CoreVpnService.STATE,
 * which starts as DISCONNECTED, and starts a connection only from DISCONNECTED, leaving every
 * other state alone.
 */
package cloud.freevpn.compat.action;

import android.app.Activity;

import cloud.freevpn.core.constants.CoreStates;
import cloud.freevpn.core.control.VpnController;
import cloud.freevpn.core.service.CoreVpnService;

/** Opened from the notification: connects when the core is disconnected. */
public class NotificationAction {

    public static void run(Activity activity) {
        if (CoreStates.isDisconnected(CoreVpnService.STATE.getValue().getState())) {
            VpnController.connect(activity);
        }
    }
}
