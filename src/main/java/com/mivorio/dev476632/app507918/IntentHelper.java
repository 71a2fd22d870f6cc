/*
 * Builds intents: a plain-text share of the app title, send or view intents for outside links, and
 * explicit intents for the app's own screens named by a URI's host.
 */
package com.mivorio.dev476632.app507918;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for sharing the app, for links handed to other apps and for the app's own URIs.
 */
public class IntentHelper {
	private static final String NAVIGATION_PAGE = "com.mivorio.dev476632.app507918.NAVIGATION_PAGE";

	public static Intent createShareIntent(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, AppInfo.getAppTitle(activity, AppInfo.getAppTitleId(activity)));
		return intent;
	}

	// sms and smsto links start a message to their number; other links are viewed
	public static Intent createIntent(Uri uri, String scheme) {
		// The scheme is passed apart from the uri and compared case-sensitively, so "SMS" links
		// are viewed rather than messaged.
		boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
		return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}

	/**
	 * Opens the screen of this app that an app URI names: mivorio://Html30650/page.html opens
	 * Html30650 with "/page.html" as its NAVIGATION_PAGE. Returns false when no such screen exists.
	 */
	public static boolean openAppUri(Activity activity, Uri uri) {
		String screen = uri.getHost();
		Intent intent = new Intent();
		// The URI host is taken as a class name inside the app's package, and resolving it first
		// avoids starting an activity that does not exist.
		intent.setClassName(activity, activity.getPackageName() + "." + screen);
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			return false;
		}
		String page = uri.getPath();
		// A path that is missing or just "/" adds no extra, so the screen opens on its default
		// page.
		if (page != null && page.length() > 1) {
			intent.putExtra(NAVIGATION_PAGE, page);
		}
		activity.startActivity(intent);
		return true;
	}

	// Throws ActivityNotFoundException when no app takes the URL
	public static void openInBrowser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
