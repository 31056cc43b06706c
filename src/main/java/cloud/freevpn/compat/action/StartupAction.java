/*
 * At startup, fetches the server list in the background only when none is stored, using a listener
 * that ignores every result.
 */
package cloud.freevpn.compat.action;

import android.app.Activity;

import cloud.freevpn.common.core.update.ServerListUpdater;
import cloud.freevpn.common.listener.UpdateListener;

/** Fetches the server list quietly when none is stored yet. */
public class StartupAction {

    private final Activity activity;

    public StartupAction(Activity activity) {
        this.activity = activity;
    }

    public void run() {
        // Any stored list, even an old one, skips the fetch; a failed fetch stores nothing, so the
        // next run tries again.
        if (!ServerListUpdater.getServers().isEmpty()) {
            return;
        }
        ServerListUpdater.getInstance(activity).update(new UpdateListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailed(int errorStatus) {
            }
        });
    }
}
