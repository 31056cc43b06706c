/*
 * Looks up the text by using the state code as an index into a string array, then formats it with
 * the running seconds; a code outside the array's range throws.
 */
package cloud.freevpn.core.control;

import android.content.Context;

import com.infvpn.turbo.free.proxy.telmemex.R;

public class StateTexts {

    /** The info line for a CoreStates value; Connecting shows its running seconds. */
    public static String getText(int state, int runningTime, Context context) {
        String[] texts = context.getResources().getStringArray(R.array.core_service_state_info);
        return String.format(texts[state], runningTime);
    }
}
