/*
 * Static helpers that read the current configuration and display metrics; the class cannot be
 * instantiated.
 */
package com.soltazo.babysleep;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size facts used to lay out the track grid.
 */
final class ScreenUtils {

	private ScreenUtils() {
	}

	/**
	 * True on screens of the large size class or bigger.
	 */
	static boolean isLargeScreen(Context context) {
		// The mask keeps the size bits, whose values rise from small to extra large, so one >=
		// test covers large and above.
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The screen's width in pixels.
	 */
	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
