/*
 * Fades a view in from fully transparent to opaque over 300 milliseconds.
 */
package cloud.freevpn.common.util;

import android.view.View;

public class AnimUtils {

    public static void playShow(View view) {
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(300).start();
    }
}
