/*
 * Receives a placement's new height whenever the page reports a resize.
 */
package com.cyratra.android.webview;

import android.webkit.WebView;

public interface ResizeListener {
	void onResize(WebView webView, String placementName, int height);
}
