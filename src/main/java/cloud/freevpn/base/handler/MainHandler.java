/*
 * One Handler bound to the main looper, shared by the whole process, so background threads can
 * post work to the UI thread.
 */
package cloud.freevpn.base.handler;

import android.os.Handler;
import android.os.Looper;

public class MainHandler {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static Handler get() {
        return HANDLER;
    }
}
