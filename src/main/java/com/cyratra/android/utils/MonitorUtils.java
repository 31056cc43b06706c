/*
 * Detects the monitor app by asking the PackageManager for the package named in SdkInfoHelper's
 * monitor component; a NameNotFoundException means the app is absent.
 */
package com.cyratra.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class MonitorUtils {
	/**
	 * True when the monitor app is installed on the device.
	 */
	public static boolean isMonitorEnabled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(SdkInfoHelper.getMonitorConfig(context).getPackageName(), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
