/*
 * Reports whether the default locale lays out text right to left, read from the locale rather than
 * from any view.
 */
package cloud.freevpn.common.util;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

public class RtlUtils {

    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
