/*
 * Calls back to show the startup notice until NoticeDialog's Agree has stored the flag; the
 * callback runs at once on the caller's thread.
 */
package cloud.freevpn.common.util;

import cloud.freevpn.common.pref.PrefStore;

public class StartupDialogChecker {

    /** Set by NoticeDialog's Agree. */
    public static final String KEY_AGREED = "startup_notice_agreed";

    public interface Callback {
        void onShow();
    }

    public static void check(Callback callback) {
        if (!PrefStore.getBoolean(KEY_AGREED)) {
            callback.onShow();
        }
    }
}
