/*
 * Gives every caller the same theme resource, R.style.AppTheme.
 */
package com.telmemex.setup;

import android.app.Activity;

import com.infvpn.turbo.free.proxy.telmemex.R;

public class ActivitySetup {

    /** Sets the app theme; call before the activity's views exist. */
    public static void apply(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
