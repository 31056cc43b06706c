/*
 * AlertDialog that holds the startup notice text and one Agree button. Only Agree writes the flag
 * StartupDialogChecker reads, so closing the dialog with back or an outside touch, when cancelable
 * allows it, leaves it to show again on the next check.
 */
package cloud.freevpn.common.widget;

import android.app.AlertDialog;
import android.content.Context;

import com.infvpn.turbo.free.proxy.telmemex.R;

import cloud.freevpn.common.pref.PrefStore;
import cloud.freevpn.common.util.StartupDialogChecker;

/** The startup notice; Agree keeps it from showing again. */
public class NoticeDialog extends AlertDialog {

    public NoticeDialog(Context context, boolean cancelable) {
        super(context);
        setCancelable(cancelable);
        setMessage(context.getString(R.string.notice_message));
        setButton(BUTTON_POSITIVE, context.getString(R.string.notice_agree),
                (dialog, which) -> PrefStore.putBoolean(StartupDialogChecker.KEY_AGREED, true));
    }
}
