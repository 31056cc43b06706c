/*
 * Fluent setup contract for the WebView SDK: each Initializer method returns an Initializer, so
 * calls chain, as in init(context).setOnClickListener(null).setLogLevel(Log.ERROR).
 */
package com.cyratra.android.webview;

import android.content.Context;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyratra.android.api.TaboolaOnClickListener;

public interface WebViewApi {
	interface Initializer {
		Initializer init(@NonNull Context context);

		Initializer registerWebView(@NonNull WebView webView);

		Initializer registerWebViewWithListener(@NonNull WebView webView, @Nullable RenderListener renderListener);

		Initializer unregisterWebView(@NonNull WebView webView);

		/**
		 * Takes an android.util.Log priority such as Log.DEBUG or Log.ERROR.
		 */
		Initializer setLogLevel(int priority);

		Initializer setOnRenderListener(@NonNull WebView webView, @Nullable RenderListener listener);

		Initializer setOnClickListener(@Nullable TaboolaOnClickListener clickListener);
	}
}
