/*
 * Callback the app implements to see item clicks and to veto the SDK opening their url.
 */
package com.cyratra.android.api;

public interface TaboolaOnClickListener {
	/**
	 * @return true when the SDK should still open the click url itself
	 */
	boolean onItemClick(String placementName, String itemId, String clickUrl, boolean isOrganic);
}
