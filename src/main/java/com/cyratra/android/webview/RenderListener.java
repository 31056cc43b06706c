/*
 * Receives a placement's render outcome: its height on success, a reason on failure.
 */
package com.cyratra.android.webview;

import android.webkit.WebView;

public interface RenderListener {
	void onRenderSuccess(WebView webView, String placementName, int height);

	void onRenderFailure(WebView webView, String placementName, String reason);
}
