/*
 * Keeps one shared manager that maps each registered WebView to its WebViewRegistration and
 * switches monitoring on or off when init runs. When monitoring is enabled, init creates the
 * MonitorClient and registers a Messenger on the main thread. Monitor replies reach
 * MonitorMessageHandler, which replaces the feature map. Each WebView registered after that gets
 * MobileLoaderWebViewClient, which reads the map to serve a replacement mobile-loader script and
 * reports requests to the TRC hosts through the tracker. Call init before registering views,
 * because a view registered while monitoring is off gets no client and its registration gets no
 * Messenger.
 */
package com.cyratra.android.webview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.cyratra.android.MonitorClient;
import com.cyratra.android.api.TaboolaOnClickListener;
import com.cyratra.android.monitor.MobileLoaderChange;
import com.cyratra.android.monitor.SdkFeature;
import com.cyratra.android.utils.AdvertisingIdHelper;
import com.cyratra.android.utils.Logger;
import com.cyratra.android.utils.MonitorUtils;
import com.cyratra.android.utils.SdkInfoHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * <h1>WebView Manager</h1>
 * Use this manager to register and un-register WebView instances for Taboola widget management.
 */
@SuppressWarnings("unused")
public class WebViewManager implements WebViewApi.Initializer {
	/**
	 * Name under which the JS bridge is exposed to page scripts; WebViewRegistration.attach and
	 * detach both use it, so adding and removing the bridge stay paired.
	 */
	public static final String                                     JS_INTERFACE_NAME               = "taboolaNative";
	private static final String                                    LOG_TAG                         = "WebViewManager";
	/**
	 * Created when the class loads, so getInstance always returns this one object.
	 */
	private static final WebViewManager                            INSTANCE                        = new WebViewManager();
	private static final String                                    MOBILE_LOADER_SCRIPT            = "mobile-loader.js";
	private static final String                                    TRC_HTTPS_BASE                  = "https://trc.cyratra.com";
	private static final String                                    TRC_HTTP_BASE                   = "http://trc.cyratra.com";
	/**
	 * Static and shared by all registrations: null means not resolved yet, empty string means the
	 * lookup failed, and any other value is the advertising id.
	 */
	@Nullable private static String deviceName;
	private boolean allowNonOrganicClickOverride = false;
	/**
	 * One registration per WebView; a second register call for the same view finds the key and
	 * builds no new registration.
	 */
	private Map<WebView, WebViewRegistration> registeredViews                 = new HashMap<>();
	private MonitorClient               tracker            = null;
	private boolean    enabled               = false;
	/**
	 * Replaced as a whole when the monitor sends a feature list; getMobileLoaderChange reads the
	 * entry under key 1.
	 */
	private HashMap<Integer, SdkFeature> sdkFeatures           = new HashMap<>();
	private Messenger  messenger;
	@Nullable private TaboolaOnClickListener clickListener;
	private Handler    handler;
	
	private WebViewManager() {
	}

	public static WebViewManager getInstance() {
		return INSTANCE;
	}

	/**
	 * <h1>Init method</h1>
	 * use this method to initialize the WebView manager
	 *
	 * @return WebViewManager
	 */
	@Override
	public WebViewManager init(@NonNull Context context) {
		// Only the application context is passed on, so the monitor client and helpers are never
		// handed the caller's activity.
		context = context.getApplicationContext();
		// The id is prefetched only while no device name exists, so resolveDeviceName can later
		// find it in the helper's cache.
		if (deviceName == null) {
			AdvertisingIdHelper.prefetch(context);
		}
		// When this is false, no tracker, handler or messenger is created, and
		// registerWebViewWithListener installs no client.
		enabled = MonitorUtils.isMonitorEnabled(context);
		if (enabled) {
			tracker = MonitorClient.getInstance(SdkInfoHelper.getMonitorConfig(context));
			tracker.init(context);

			Logger.setMonitorClient(tracker);

			String token = SdkInfoHelper.getSdkInfo(context, null, null);
			// Created once and reused on repeated init calls; postEvent also posts on it, so it
			// exists only after an enabled init.
			if (handler == null) {
				handler = new Handler(Looper.getMainLooper());
			}
			// MonitorMessageHandler is built without a looper argument, so constructing it inside
			// this main-thread runnable binds it to the main looper.
			handler.post(new Runnable() {
				@Override
				public void run() {
					messenger = new Messenger(new MonitorMessageHandler());
					tracker.register(messenger, token);
				}
			});
		}
		return this;
	}

	/**
	 * <h1>Register WebView</h1>
	 * Use this method to register a WebView to Taboola widget management.
	 *
	 * @param webView the WebView instance
	 * @return WebViewManager
	 */
	@Override
	public WebViewManager registerWebView(@NonNull WebView webView) {
		registerWebViewWithListener(webView, null);
		return this;
	}

	/**
	 * <h1>Register WebView with listener</h1>
	 * Register a WebView instance and attach to it the given RenderListener
	 *
	 * @param webView        the WebView instance
	 * @param renderListener the RenderListener instance
	 * @return WebViewManager
	 */
	@Override
	public WebViewManager registerWebViewWithListener(@NonNull WebView webView, @Nullable RenderListener renderListener) {
		// A duplicate call logs and keeps the existing registration and its listener, but still
		// falls through to reset the client below.
		if (registeredViews.containsKey(webView)) {
			Logger.error(LOG_TAG, "registerWebView: WebView is already registered");
		} else {
			WebViewRegistration registration = new WebViewRegistration(webView);
			registration.setRenderListener(renderListener);
			registeredViews.put(webView, registration);
			// attach adds the JS bridge and starts device-name resolution; the registration counts
			// as registered only when that resolution calls back.
			registration.attach();
		}
		if (isEnabled()) {
			// Replaces any WebViewClient the app set earlier, and does so for duplicate
			// registrations too.
			webView.setWebViewClient(new MobileLoaderWebViewClient());
		}
		return this;
	}

	/**
	 * <h1>Unregister WebView</h1>
	 * Use this method to de-attach and un-register a WebView instance from Taboola widget management.
	 *
	 * @param webView the WebView instance that should be removed
	 * @return WebViewManager
	 */
	@Override
	public WebViewManager unregisterWebView(@NonNull WebView webView) {
		Logger.debug(LOG_TAG, "unregisterWebView() ");
		// An unknown view only logs; a known one loses its bridge and scroll listener, then its
		// listener and map entry.
		WebViewRegistration registration = registeredViews.get(webView);
		if (registration == null) {
			Logger.error(LOG_TAG, "unregisterWebView: WebView is not registered");
		} else {
			registration.detach();
			registration.setRenderListener(null);
			registeredViews.remove(webView);
		}
		return this;
	}

	@Override
	public WebViewManager setLogLevel(int priority) {
		Logger.setLogLevel(priority);
		return this;
	}

	/**
	 * <h1>Set on render listener</h1>
	 * Attach a RenderListener instance to a registered WebView instance.
	 *
	 * @param webView the registered WebView instance
	 * @param listener the RenderListener instance
	 * @return WebViewManager
	 */
	@Override
	public WebViewManager setOnRenderListener(@NonNull WebView webView, @Nullable RenderListener listener) {
		WebViewRegistration registration = registeredViews.get(webView);
		if (registration != null) {
			registration.setRenderListener(listener);
		} else {
			Logger.error(LOG_TAG, "setOnRenderListener: WebView is not registered");
		}
		return this;
	}

	/**
	 * <h1>Set on resize listener</h1>
	 * Attach a ResizeListener instance to a registered WebView instance.
	 *
	 * @param webView the registered WebView instance
	 * @param listener the ResizeListener instance
	 * @return WebViewManager
	 */
	public WebViewManager setOnResizeListener(@NonNull WebView webView, @Nullable ResizeListener listener) {
		WebViewRegistration registration = registeredViews.get(webView);
		if (registration != null) {
			registration.setResizeListener(listener);
		} else {
			Logger.error(LOG_TAG, "setOnResizeListener: WebView is not registered");
		}
		return this;
	}

	/**
	 * This method is using to initialize click listener
	 *
	 * @param clickListener TaboolaOnClickListener
	 */
	@Override
	public WebViewManager setOnClickListener(@Nullable TaboolaOnClickListener clickListener) {
		Logger.debug(LOG_TAG, clickListener != null ? "setOnClickListener " : "TaboolaOnClickListener was removed");
		this.clickListener = clickListener;
		return this;
	}

	public WebViewManager setAllowNonOrganicClickOverride(@NonNull Map<String, String> nonOrganicClick) {
		// parseBoolean returns true only for "true" in any letter case, so a missing key or any
		// other value turns the override off.
		this.allowNonOrganicClickOverride = Boolean.parseBoolean(nonOrganicClick.get("allowNonOrganicClickOverride"));
		return this;
	}

	public WebViewManager setExtraProperties(@NonNull WebView webView, @NonNull Map<String, String> extraProperties) {
		WebViewRegistration registration = registeredViews.get(webView);
		if (registration != null) {
			registration.setExtraProperties(extraProperties);
		} else {
			Logger.error(LOG_TAG, "setExtraProperties: WebView is not registered");
		}
		return this;
	}

	boolean isNonOrganicClickAllowed() {
		return allowNonOrganicClickOverride;
	}

	@Nullable
	TaboolaOnClickListener getClickListener() {
		return clickListener;
	}

	@Nullable
	String getDeviceName() {
		return deviceName;
	}

	/**
	 * Looks in order at the static value, then the helper's cached advertising id, then an
	 * asynchronous fetch; a failed fetch stores an empty string, so later calls answer at once
	 * without fetching again.
	 */
	void resolveDeviceName(final DeviceNameCallback callback, @NonNull Context context) {
		if (deviceName == null) {
			final String advertisingId = AdvertisingIdHelper.getCachedAdvertisingId(context);
			if (advertisingId != null) {
				deviceName = advertisingId;
				callback.onDeviceNameResolved(deviceName);
			} else {
				AdvertisingIdHelper.fetchAdvertisingId(context, new AdvertisingIdHelper.Callback() {
					@Override
					public void onResult(String lookUpId) {
						deviceName = lookUpId;
						callback.onDeviceNameResolved(deviceName);
					}

					@Override
					public void onFailure() {
						// buildPayload sends this empty marker as "undefined".
						deviceName = "";
						callback.onDeviceNameResolved(deviceName);
					}
				});
			}
		} else if (deviceName.isEmpty()) {
			callback.onDeviceNameResolved(deviceName);
		} else {
			callback.onDeviceNameResolved(deviceName);
		}
	}

	boolean isEnabled() {
		return enabled;
	}

	public MonitorClient getTracker() {
		return tracker;
	}

	public HashMap<Integer, SdkFeature> getSdkFeatures() {
		return sdkFeatures;
	}

	public void setSdkFeatures(HashMap<Integer, SdkFeature> featureSetList) {
		this.sdkFeatures = featureSetList;
	}

	public MobileLoaderChange getMobileLoaderChange() {
		// Returns null when no feature list has arrived yet, which makes the client leave
		// mobile-loader requests alone.
		if (sdkFeatures != null && !sdkFeatures.isEmpty()) {
			return (MobileLoaderChange) sdkFeatures.get(1);
		}
		return null;
	}

	interface DeviceNameCallback {
		void onDeviceNameResolved(String deviceName);
	}

	/**
	 * The tracker is called on the main looper; the client that calls this exists only after an
	 * enabled init, which also created the handler.
	 */
	private void postEvent(final long timeRendered, final String eventUrl) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				tracker.reportRequest(timeRendered, eventUrl);
			}
		});
	}

	/**
	 * WebView calls shouldInterceptRequest off the UI thread, which is why reporting hops to the
	 * main handler through postEvent.
	 */
	static class MobileLoaderWebViewClient extends WebViewClient {

		@Nullable
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			MobileLoaderChange mobileLoaderChange = getInstance().getMobileLoaderChange();

			// The mobile-loader check runs first, so a TRC URL ending in the script name is served
			// rather than reported while a feature is present.
			if (mobileLoaderChange != null && isMobileLoaderUrl(url)) {

				try {
					//Incoming request for mobile-loader.js, so we load our mobile-loader URL
					return loadMobileLoader(mobileLoaderChange);
				} catch (Exception e) {
					// When loading fails, control falls through to super, so the page gets its own
					// script.
					Logger.error(LOG_TAG, e.getMessage());
				}
			} else if (isTrcUrl(url)) {
				try {
					// The URL is decoded as UTF-8 and stamped in milliseconds since the epoch
					// before it is posted to the tracker.
					String decodedUrl = URLDecoder.decode(url, "UTF-8");
					long timeRendered = new Date().getTime();
					getInstance().postEvent(timeRendered, decodedUrl);
				} catch (Exception e) {
					Logger.error(LOG_TAG, e.getMessage());
				}
			}

			// The base WebViewClient returns null, which lets WebView load the request normally.
			return super.shouldInterceptRequest(view, url);
		}

		@Nullable
		private WebResourceResponse loadMobileLoader(MobileLoaderChange mobileLoaderChange) throws IOException {
			// A null return also makes WebView load the original request itself.
			if (mobileLoaderChange == null || TextUtils.isEmpty(mobileLoaderChange.getMobileLoaderUrl())) {
				return null;
			}
			URL url = new URL(mobileLoaderChange.getMobileLoaderUrl());

			// Open a connection
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// The fetched stream is handed straight to the WebResourceResponse, which WebView
			// reads as the script body.
			connection.connect();

			BufferedInputStream in = new BufferedInputStream(connection.getInputStream());

			return new WebResourceResponse("text/html", "UTF-8", in);
		}

		@Nullable
		@RequiresApi(21)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			// From API 21 WebView calls this overload; it forwards the URL string so both
			// overloads share one path.
			return shouldInterceptRequest(view, request.getUrl().toString());
		}

		private boolean isMobileLoaderUrl(String url) {
			// Suffix match only: a URL ending in "/mobile-loader.js?v=2" does not match, because
			// the query follows the name.
			return url.endsWith(MOBILE_LOADER_SCRIPT);
		}

		private boolean isTrcUrl(String url) {
			// Prefix match on both the HTTPS and HTTP base, so either scheme is reported.
			return (url.startsWith(TRC_HTTPS_BASE) || url.startsWith(TRC_HTTP_BASE));

		}
	}

	private static class MonitorMessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			// 232: message carrying the monitor's feature set list
			if (msg.what == 232) {
				// Other message codes are ignored, and a payload that is not a HashMap leaves the
				// previous feature map in place.
				Serializable payload = bundle.getSerializable("MONITOR_FEATURE_SET_LIST");
				if (payload instanceof HashMap<?, ?>) {
					@SuppressWarnings("unchecked")
					HashMap<Integer, SdkFeature> featureSetHashMap = (HashMap<Integer, SdkFeature>) payload;

					WebViewManager.getInstance().setSdkFeatures(featureSetHashMap);
				}
			}
		}

	}
}
