/*
 * Immutable holder for one url; it is serializable through SdkFeature, so it can travel inside the
 * monitor's feature set.
 */
package com.cyratra.android.monitor;

/**
 * Feature 1: serve the page's mobile-loader script from another url.
 */
public class MobileLoaderChange extends SdkFeature {
	private final String mobileLoaderUrl;

	public MobileLoaderChange(String mobileLoaderUrl) {
		this.mobileLoaderUrl = mobileLoaderUrl;
	}

	public String getMobileLoaderUrl() {
		return mobileLoaderUrl;
	}
}
