/*
 * Integer codes for the core's states, in the order a connection goes through them, with one test
 * per state. The codes also index the core_service_state_info array in StateTexts, so they must
 * stay 0 to 4 in this order. isBusy groups the three in-between states and can report them in a
 * toast.
 */
package cloud.freevpn.core.constants;

import android.content.Context;

import com.infvpn.turbo.free.proxy.telmemex.R;

import cloud.freevpn.base.util.ToastUtils;

public class CoreStates {

    public static final int DISCONNECTED = 0;
    public static final int PREPARING = 1;
    public static final int CONNECTING = 2;
    public static final int CONNECTED = 3;
    public static final int DISCONNECTING = 4;

    public static boolean isDisconnected(int state) {
        return state == DISCONNECTED;
    }

    public static boolean isPreparing(int state) {
        return state == PREPARING;
    }

    public static boolean isConnecting(int state) {
        return state == CONNECTING;
    }

    public static boolean isConnected(int state) {
        return state == CONNECTED;
    }

    public static boolean isDisconnecting(int state) {
        return state == DISCONNECTING;
    }

    /** True while the core is on its way between states; showTips then says so in a toast. */
    public static boolean isBusy(Context context, int state, boolean showTips) {
        // DISCONNECTED and CONNECTED are resting states and never count as busy.
        boolean busy = isPreparing(state) || isConnecting(state) || isDisconnecting(state);
        if (busy && showTips) {
            ToastUtils.show(context, context.getString(R.string.core_service_state_tips_busy));
        }
        return busy;
    }
}
