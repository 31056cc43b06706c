/*
 * Builds JSON rects with x, y, width and height in pixels: one for a view's position on screen and
 * one for the whole display.
 */
package com.cyratra.android.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class BoundsUtils {
	/**
	 * The view's rect on screen.
	 */
	public static JSONObject getViewRect(View view) throws JSONException {
		int[] location = new int[2];
		// getLocationOnScreen fills location with absolute screen coordinates, so a view at the
		// display's top-left gives x 0 and y 0.
		view.getLocationOnScreen(location);
		return rect(location[0], location[1], view.getWidth(), view.getHeight());
	}

	/**
	 * The display's rect.
	 */
	public static JSONObject getWindowRect() throws JSONException {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return rect(0, 0, metrics.widthPixels, metrics.heightPixels);
	}

	private static JSONObject rect(int x, int y, int width, int height) throws JSONException {
		return new JSONObject().put("x", x).put("y", y).put("width", width).put("height", height);
	}
}
