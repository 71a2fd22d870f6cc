/*
 * Holds an activity and an intent and starts the intent only when run, so it can be handed to
 * whatever runs later.
 */
package com.mivorio.dev476632.app507918;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity's intent when run, so it can wait for an interstitial to close.
 */
public class DeferredIntentStarter implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public DeferredIntentStarter(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
