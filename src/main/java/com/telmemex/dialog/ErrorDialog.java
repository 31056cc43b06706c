/*
 * Shows a string resource in a modal dialog whose OK button just dismisses it.
 */
package com.telmemex.dialog;

import android.app.Activity;
import android.app.AlertDialog;

public class ErrorDialog {

    public static void show(Activity activity, int messageRes) {
        new AlertDialog.Builder(activity).setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
