/*
 * Starts a timed fast session only when FastAdState is ready: it raises START_DATA and schedules
 * STOP_DATA 600000 ms (ten minutes) later on the main handler. The stop Runnable is a single field
 * so that release can cancel exactly that post. Both methods set LiveData with setValue, so they
 * must run on the main thread.
 */
package cloud.freevpn.compat.vpn.fast;

import android.content.Context;

import cloud.freevpn.base.handler.MainHandler;
import cloud.freevpn.compat.vpn.fast.model.FastAdState;
import cloud.freevpn.compat.vpn.fast.model.FastViewModel;

/** Sends the start signal when fast ads are ready, and the stop signal when its time is up. */
public class FastSession {

    private static final long SESSION_MILLIS = 10 * 60 * 1000;

    private final Runnable stop = () -> FastViewModel.STOP_DATA.setValue(true);

    public FastSession(Context context) {
    }

    public void start() {
        if (FastAdState.getInstance().isReady()) {
            FastViewModel.START_DATA.setValue(true);
            MainHandler.get().postDelayed(stop, SESSION_MILLIS);
        }
    }

    /** Cancels the stop signal and withdraws the start signal. */
    public void release() {
        MainHandler.get().removeCallbacks(stop);
        FastViewModel.START_DATA.setValue(false);
    }
}
