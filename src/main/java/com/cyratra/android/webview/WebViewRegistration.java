/*
 * Holds the state for one registered WebView: its JS bridge, listeners, extra properties and
 * per-URL ids. After attach, resolving the device name calls onWebViewRegistered, which starts
 * scroll tracking and tells the page script it is ready. When rects are enabled, page scripts get
 * the WebView and window rects on layout changes and throttled scrolls. Report calls turn a
 * content URL into a stable UUID and pass it to the manager's tracker on the main thread.
 * JsMessageHandler takes monitor messages through the Messenger and turns them into JS calls on
 * the same view.
 */
package com.cyratra.android.webview;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.cyratra.android.utils.BoundsUtils;
import com.cyratra.android.utils.Logger;
import com.cyratra.android.utils.SdkInfoHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class WebViewRegistration {
	private static final String LOG_TAG = "WebViewRegistration";
	/**
	 * Minimum gap between scroll-driven notifications, and also the delay of the trailing update.
	 */
	private static final long SCROLL_DEBOUNCE_MS = 500;

	private WebView webView;

	private Map<String, String> extraProperties;
	private RenderListener renderListener;
	private ResizeListener resizeListener;
	private boolean registered;
	/**
	 * Picks which SDK name string is reported and whether mediatedVia is read from the extra
	 * properties.
	 */
	private boolean inTaboolaWidget;
	private String mediatedVia;

	private Messenger messenger;
	/**
	 * One UUID per content URL, kept for the life of the registration, so an impression, click and
	 * close for the same URL share one id.
	 */
	private HashMap<String, String> uuidsByKey = new HashMap<>();


	/**
	 * Created with no looper argument, so it runs on the looper of the thread that builds the
	 * registration.
	 */
	private Handler debounceHandler = new Handler();
	private Runnable rectUpdateTask;
	private ViewTreeObserver.OnScrollChangedListener scrollListener;
	/**
	 * Starts at 0, so the first scroll always notifies at once.
	 */
	private long lastScrollTime = 0;
	private boolean externalRectsEnabled;
	/**
	 * Stays null until some extra-properties map carries the key, so a missing setting can be told
	 * apart from false.
	 */
	private Boolean allowNonOrganicClickOverride;

	WebViewRegistration(WebView webView) {
		allowNonOrganicClickOverride = null;
		inTaboolaWidget = false;
		this.webView = webView;
		this.webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// A layout reporting all-zero bounds sends nothing.
				if (left == 0 && top == 0 && right == 0 && bottom == 0)
					return;
				notifyExternalRects();
			}
		});

		// Trailing update that reports the final position after a burst of scroll events has been
		// throttled.
		rectUpdateTask = new Runnable() {
			@Override
			public void run() {
				if (WebViewRegistration.this.webView != null)
					notifyExternalRects();
			}
		};

		scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				throttledNotifyRects();
			}
		};

		// The Messenger exists only when monitoring is on; it is built on the main thread so
		// JsMessageHandler binds to the main looper.
		if (WebViewManager.getInstance().isEnabled()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					messenger = new Messenger(new JsMessageHandler(WebViewRegistration.this));
				}
			});
		}
	}

	void attach() {
		final Context viewContext = webView.getContext();
		webView.addJavascriptInterface(new JsBridge(viewContext, this), WebViewManager.JS_INTERFACE_NAME);
		WebViewManager.getInstance().resolveDeviceName(new WebViewManager.DeviceNameCallback() {
			@Override
			public void onDeviceNameResolved(final String deviceName) {
				// The resolved name is not used here; buildPayload reads it again from the
				// manager.
				onWebViewRegistered();
			}
		}, viewContext.getApplicationContext());
	}

	private void onWebViewRegistered() {
		// Scroll tracking starts only once the device name is resolved, so no scroll notifications
		// go out before that.
		webView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
		registered = true;

		evaluateJs("taboolaMobile.webviewRegistered()");

	}

	void detach() {
		registered = false;
		webView.removeJavascriptInterface(WebViewManager.JS_INTERFACE_NAME);
		webView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
	}

	void setExternalRectsEnabled(boolean enabled) {
		this.externalRectsEnabled = enabled;
	}

	private void throttledNotifyRects() {
		long currentTime = System.currentTimeMillis();

		// Example: with lastScrollTime 1000, a scroll at 1400 is dropped (1500 < 1400 is false); a
		// scroll at 1600 notifies, sets 1600 and schedules a follow-up near 2100.
		if ((lastScrollTime + SCROLL_DEBOUNCE_MS) < currentTime) {
			// Last notification was more then SCROLL_DEBOUNCE_MS, so it's ok to send now
			notifyExternalRects();

			lastScrollTime = currentTime;

			// Remove the pending task, which was scheduled by the earlier scroll event (to prevent multiple notifications)
			debounceHandler.removeCallbacks(rectUpdateTask);

			// Schedule a follow-up update of the rects a bit later
			debounceHandler.postDelayed(rectUpdateTask, SCROLL_DEBOUNCE_MS);
		}
	}

	private void notifyExternalRects() {
		// Nothing is sent until setExternalRectsEnabled(true) is called.
		if (webView == null || !externalRectsEnabled)
			return; // Prevent Sending when not needed
		evaluateJs("taboolaMobile.notifyExternalRects(" + getVisibleBoundsJson() + ')');
	}

	void evaluateJs(String js) {
		if (webView == null) {
			return;
		}
		// evaluateJavascript exists from KitKat (API 19); older versions run the script as a
		// javascript: URL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.evaluateJavascript(js, null);
		} else {
			webView.loadUrl("javascript:" + js);
		}
	}

	String buildPayload() {
		JSONObject jsonObject = new JSONObject();
		JSONObject additionalData = SdkInfoHelper.getAdditionalData(webView.getContext(), mediatedVia, getSdkName());
		String deviceName = WebViewManager.getInstance().getDeviceName();
		// A failed lookup's empty string becomes "undefined"; a still-null name becomes "null"
		// through String.valueOf below.
		if ("".equals(deviceName)) {
			deviceName = "undefined";
		}
		try {
			jsonObject.put("additional_data", additionalData);
			jsonObject.put("device", String.valueOf(deviceName)); // String.valueOf to support null
			if (extraProperties != null) {
				// Extra properties are written last, so a key such as "device" in them overwrites
				// the computed value.
				for (Map.Entry<String, String> entry : extraProperties.entrySet()) {
					jsonObject.put(entry.getKey(), entry.getValue());
				}
			}
		} catch (JSONException e) {
			Logger.error(LOG_TAG, e.getMessage());
			e.printStackTrace();
		}

		return jsonObject.toString();
	}

	@SuppressWarnings("WeakerAccess")
	String getSdkName() {
		return inTaboolaWidget ? "Taboola Android SDK" : "Taboola Android SDK - JS";
	}

	String getVisibleBoundsJson() {
		JSONObject visibleBoundsRects = new JSONObject();
		try {
			visibleBoundsRects.put("webViewRect", BoundsUtils.getViewRect(webView));
			visibleBoundsRects.put("nativeWindowRect", BoundsUtils.getWindowRect());
		} catch (JSONException e) {
			Logger.error(LOG_TAG, "getVisibleBounds :: " + e.toString());
		}
		return visibleBoundsRects.toString();
	}

	private String getOrCreateUuid(String key) {
		String uuid = uuidsByKey.get(key);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			uuidsByKey.put(key, uuid);
		}
		return uuid;
	}

	//region Getters and setters

	void setExtraProperties(Map<String, String> extraProperties) {
		// A missing key gives false; mediatedVia is updated only in that case and otherwise keeps
		// its earlier value.
		this.inTaboolaWidget = Boolean.parseBoolean(extraProperties.get("isUsedInTaboolaWidget"));
		if (inTaboolaWidget) {
			this.mediatedVia = extraProperties.get("mediatedVia");
		}
		String allowNonOrganicClickOverride = extraProperties.get("allowNonOrganicClickOverride");
		if (allowNonOrganicClickOverride != null) {
			// Overwritten only when the key is present, so an earlier value survives a later map
			// without it.
			this.allowNonOrganicClickOverride = Boolean.parseBoolean(allowNonOrganicClickOverride);
		}

		this.extraProperties = extraProperties;
	}

	boolean isRegistered() {
		return registered;
	}

	WebView getWebView() {
		return webView;
	}

	RenderListener getRenderListener() {
		return renderListener;
	}

	void setRenderListener(@Nullable RenderListener renderListener) {
		this.renderListener = renderListener;
	}

	ResizeListener getResizeListener() {
		return resizeListener;
	}

	void setResizeListener(@Nullable ResizeListener listener) {
		this.resizeListener = listener;
	}

	Boolean getAllowNonOrganicClickOverride() {
		return allowNonOrganicClickOverride;
	}

	boolean isSdkEnabled() {
		return WebViewManager.getInstance().isEnabled();
	}

	void reportImpression(final String contentUrl) {
		// The UUID is made on the caller's thread; the tracker call is posted to the main looper,
		// and the tracker exists only when monitoring is enabled.
		final String uuid = getOrCreateUuid(contentUrl);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				WebViewManager.getInstance().getTracker().reportImpression(uuid, WebViewRegistration.this.getSdkName(), contentUrl, messenger);
			}
		});
	}

	void reportClick(final String contentUrl) {
		final String uuid = getOrCreateUuid(contentUrl);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				WebViewManager.getInstance().getTracker().reportClick(uuid, WebViewRegistration.this.getSdkName(), contentUrl, messenger);
			}
		});
	}

	void reportEvent(final String contentUrl, final String action, final String value) {
		// No id is created here, so a URL with no earlier impression, click or close gives a null
		// uuid.
		final String uuid = uuidsByKey.get(contentUrl);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				WebViewManager.getInstance().getTracker().reportEvent(uuid, action, value);
			}
		});
	}

	void reportClose(final String contentUrl) {
		final String uuid = getOrCreateUuid(contentUrl);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				WebViewManager.getInstance().getTracker().reportClose(uuid);
			}
		});
	}

	private static class JsMessageHandler extends Handler {
		/**
		 * The Messenger keeps this handler alive, so the owner is held weakly and messages are
		 * dropped once the registration is gone.
		 */
		final private WeakReference<WebViewRegistration> ownerRef;

		JsMessageHandler(WebViewRegistration owner) {
			ownerRef = new WeakReference<>(owner);
		}

		@Override
		public void handleMessage(Message message) {
			WebViewRegistration owner = ownerRef.get();

			if (owner != null) {
				try {
					// Message codes other than these two are ignored.
					switch (message.what) {
						case 231:
							owner.evaluateJs(String.format("taboolaMobile.editProperties(%1$s, %2$s)",
									toJsLiteral(message.getData().getString("PLACEMENT_NAME_BUNDLE_KEY")),
									toJsLiteral(message.getData().getString("WEB_NEW_PROPERTIES_JSON_BUNDLE_KEY"))));
							break;
						case 291:
							owner.evaluateJs(String.format("taboolaMobile.highlightPlacement(%1$s)",
									toJsLiteral(message.getData().getString("PLACEMENT_NAME_BUNDLE_KEY"))));
							break;
					}
				} catch (JSONException e) {
					Logger.error(LOG_TAG, e.getMessage());
				}
			}


		}

		/**
		 * Turns bundle JSON text into a JS literal: "\"abc\"" becomes a quoted string, "{\"a\":1}"
		 * stays an object and null becomes null; invalid JSON throws, and the caller then
		 * evaluates nothing.
		 */
		private static String toJsLiteral(@Nullable String json) throws JSONException {
			if (json == null) {
				return "null";
			}
			Object value = new JSONTokener(json).nextValue();
			if (value instanceof String) {
				return JSONObject.quote((String) value);
			}
			return String.valueOf(value);
		}
	}
}
