/*
 * Supplies the monitor's fixed service component and a JSON description of the SDK, the host app
 * and the device; getSdkInfo flattens that JSON to a string.
 */
package com.cyratra.android.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkInfoHelper {
	private static final String LOG_TAG = "SdkInfoHelper";
	private static final String SDK_VERSION = "1.0.0";

	/**
	 * The monitor app's Messenger service.
	 */
	public static ComponentName getMonitorConfig(Context context) {
		return new ComponentName("com.cyratra.monitor", "com.cyratra.monitor.MonitorService");
	}

	public static String getSdkInfo(Context context, @Nullable String mediatedVia, @Nullable String sdkName) {
		return getAdditionalData(context, mediatedVia, sdkName).toString();
	}

	/**
	 * A null sdkName or mediatedVia leaves its key out.
	 */
	public static JSONObject getAdditionalData(Context context, @Nullable String mediatedVia, @Nullable String sdkName) {
		JSONObject data = new JSONObject();
		// A failure stops filling at that point but still returns whatever was already put;
		// app_version comes last, so a missing package info loses only that key.
		try {
			data.put("sdk_name", sdkName);
			data.put("sdk_version", SDK_VERSION);
			data.put("app_package", context.getPackageName());
			data.put("os", "Android " + Build.VERSION.RELEASE);
			data.put("device_model", Build.MODEL);
			data.put("mediated_via", mediatedVia);
			// versionName may be null, which leaves app_version out in the same way as the other
			// null values.
			data.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (JSONException | PackageManager.NameNotFoundException e) {
			Logger.error(LOG_TAG, e.getMessage());
		}
		return data;
	}
}
