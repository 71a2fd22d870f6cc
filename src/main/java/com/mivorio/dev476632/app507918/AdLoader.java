/*
 * Keeps the screens' ad calls in one place. Every call here is empty except showInterstitial,
 * which goes straight on to the starter.
 */
package com.mivorio.dev476632.app507918;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service. The app names no ad network (every AdPolicy check passes
 * "none"), so no ad is requested: ad containers stay empty and an interstitial opens its screen at
 * once.
 */
public class AdLoader {
	public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
	}

	/**
	 * Starts the screen that would follow the interstitial.
	 */
	public static void showInterstitial(Activity activity, DeferredIntentStarter starter) {
		// Runs the starter on the caller's thread, so the next screen opens as soon as this is
		// called.
		starter.run();
	}

	public static void update() {
	}

	public static void reset() {
	}
}
