/*
 * Turns fast mode on in settings and raises STOP_DATA; setValue requires the main thread.
 */
package cloud.freevpn.compat.vpn.fast;

import cloud.freevpn.compat.vpn.fast.model.FastViewModel;

public class FastTaskController {

    /** Turns fast mode on and sends the stop signal. */
    public void execute() {
        FastMode.setEnabled(true);
        FastViewModel.STOP_DATA.setValue(true);
    }
}
