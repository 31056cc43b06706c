/*
 * Static logging front: print drops any priority below logLevel, so at the default ERROR level a
 * debug line never reaches logcat.
 */
package com.cyratra.android.utils;

import android.util.Log;

import com.cyratra.android.MonitorClient;

public class Logger {
	private static int logLevel = Log.ERROR;
	/**
	 * Static, so one client serves every caller; null until setMonitorClient runs.
	 */
	private static MonitorClient monitorClient;

	public static void setLogLevel(int priority) {
		logLevel = priority;
	}

	public static void setMonitorClient(MonitorClient client) {
		monitorClient = client;
	}

	public static void debug(String tag, String message) {
		print(Log.DEBUG, tag, message);
	}

	/**
	 * Errors also go to the monitor app once it is set, whatever the log level.
	 */
	public static void error(String tag, String message) {
		print(Log.ERROR, tag, message);
		if (monitorClient != null) {
			monitorClient.reportError(tag, message);
		}
	}

	private static void print(int priority, String tag, String message) {
		if (priority >= logLevel) {
			// String.valueOf turns a null message into the text "null" before printing.
			Log.println(priority, tag, String.valueOf(message));
		}
	}
}
