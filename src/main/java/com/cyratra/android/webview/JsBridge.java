/*
 * Object the WebView exposes to page JavaScript; each @JavascriptInterface method is one call the
 * page can make. Calls that reach app listeners or start activities go through runOnMain. The
 * getters and setExternalRectsEnabled answer straight from the WebViewRegistration on the calling
 * thread. The report methods forward only while isSdkEnabled holds, so a page sends nothing when
 * no monitor is present.
 */
package com.cyratra.android.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.cyratra.android.api.TaboolaOnClickListener;

/**
 * The page's native bridge. Its calls arrive on the WebView's JavaBridge thread, so the listeners are
 * called on the main thread, and only while the view is registered.
 */
class JsBridge {
	private final Context context;
	private final WebViewRegistration registration;
	/**
	 * Bound to the main looper, so posted tasks run on the UI thread in the order they were
	 * posted.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	JsBridge(Context context, WebViewRegistration registration) {
		this.context = context;
		this.registration = registration;
	}

	@JavascriptInterface
	public void onRenderSuccess(final String placementName, final int height) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// The listener is read when the task runs, not when the page calls, so a listener
				// swapped in between still receives the callback.
				RenderListener listener = registration.getRenderListener();
				if (listener != null) {
					listener.onRenderSuccess(registration.getWebView(), placementName, height);
				}
			}
		});
	}

	@JavascriptInterface
	public void onRenderFailure(final String placementName, final String reason) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				RenderListener listener = registration.getRenderListener();
				if (listener != null) {
					listener.onRenderFailure(registration.getWebView(), placementName, reason);
				}
			}
		});
	}

	@JavascriptInterface
	public void onResize(final String placementName, final int height) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				ResizeListener listener = registration.getResizeListener();
				if (listener != null) {
					listener.onResize(registration.getWebView(), placementName, height);
				}
			}
		});
	}

	/**
	 * The app's click listener decides whether the SDK opens the url. A non-organic click reaches
	 * it only when the override is allowed: the registration's own value when set, else the
	 * manager's.
	 */
	@JavascriptInterface
	public void onItemClick(final String placementName, final String itemId, final String clickUrl, final boolean isOrganic) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				WebViewManager manager = WebViewManager.getInstance();
				TaboolaOnClickListener listener = manager.getClickListener();
				Boolean override = registration.getAllowNonOrganicClickOverride();
				// Example: a non-organic click with the registration override unset and the
				// manager flag false leaves allowed false, so the listener is skipped.
				boolean allowed = isOrganic || (override != null ? override : manager.isNonOrganicClickAllowed());
				// Only a listener that is consulted and answers false stops the SDK; no listener,
				// or a skipped one, falls through to opening the url.
				if (listener != null && allowed && !listener.onItemClick(placementName, itemId, clickUrl, isOrganic)) {
					return;
				}
				// FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity context such as
				// the application.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});
	}

	/**
	 * Returns synchronously to the page's JavaScript call on the bridge thread, unlike the void
	 * callbacks above.
	 */
	@JavascriptInterface
	public String getPayload() {
		return registration.buildPayload();
	}

	@JavascriptInterface
	public String getVisibleBounds() {
		return registration.getVisibleBoundsJson();
	}

	@JavascriptInterface
	public void setExternalRectsEnabled(boolean enabled) {
		registration.setExternalRectsEnabled(enabled);
	}

	@JavascriptInterface
	public void reportImpression(String contentUrl) {
		if (registration.isSdkEnabled()) {
			registration.reportImpression(contentUrl);
		}
	}

	@JavascriptInterface
	public void reportClick(String contentUrl) {
		if (registration.isSdkEnabled()) {
			registration.reportClick(contentUrl);
		}
	}

	@JavascriptInterface
	public void reportEvent(String contentUrl, String action, String value) {
		if (registration.isSdkEnabled()) {
			registration.reportEvent(contentUrl, action, value);
		}
	}

	@JavascriptInterface
	public void reportClose(String contentUrl) {
		if (registration.isSdkEnabled()) {
			registration.reportClose(contentUrl);
		}
	}

	/**
	 * The registration check happens when the task runs, so a call that arrives just before
	 * unregistering is dropped.
	 */
	private void runOnMain(final Runnable task) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (registration.isRegistered()) {
					task.run();
				}
			}
		});
	}
}
