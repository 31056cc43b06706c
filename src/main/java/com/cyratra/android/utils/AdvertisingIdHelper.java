/*
 * Looks up the Play services advertising id on a new thread each time and keeps the last id found
 * in a volatile static, so any thread can read it. prefetch runs the same lookup with no callback,
 * only to fill the cache that getCachedAdvertisingId returns.
 */
package com.cyratra.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisingIdHelper {
	private static final String LOG_TAG = "AdvertisingIdHelper";
	/**
	 * Null until a lookup succeeds; a lookup that throws leaves the previous value in place.
	 */
	@Nullable private static volatile String cachedId;

	public interface Callback {
		void onResult(String advertisingId);

		void onFailure();
	}

	public static void prefetch(Context context) {
		fetchAdvertisingId(context, null);
	}

	@Nullable
	public static String getCachedAdvertisingId(Context context) {
		return cachedId;
	}

	/**
	 * Looks the id up off the main thread (Play services refuse it there) and answers on the main
	 * thread.
	 */
	public static void fetchAdvertisingId(final Context context, @Nullable final Callback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					cachedId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
				} catch (Exception e) {
					Logger.error(LOG_TAG, "advertising id lookup failed: " + e);
				}
				// Copied into a final local, so the posted callback sees this lookup's result even
				// if another thread changes cachedId before the callback runs.
				final String id = cachedId;
				if (callback != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (id != null) {
								callback.onResult(id);
							} else {
								callback.onFailure();
							}
						}
					});
				}
			}
		}).start();
	}
}
