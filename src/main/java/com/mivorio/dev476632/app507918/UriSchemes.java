/*
 * Sorts links by scheme so the web screens can tell app links, web pages and other links apart,
 * and turns links into display text or a dial URI.
 */
package com.mivorio.dev476632.app507918;

import android.net.Uri;

/**
 * Scheme checks and display text for the links that the web screens route.
 */
public class UriSchemes {
	/** The app's own scheme: such a URI names a screen of this app. */
	public static final String APP_SCHEME = "mivorio";

	public static boolean isAppUri(Uri uri) {
		// Unlike isWebUri this match is case-sensitive, so an upper-case scheme is not an app URI.
		return APP_SCHEME.equals(uri.getScheme());
	}

	// http and https pages are the ones the WebView loads itself
	public static boolean isWebUri(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	public static String getDisplayUrl(Uri uri) {
		// decode turns escapes such as %20 back into characters, so the result is for showing
		// only.
		return Uri.decode(uri.toString());
	}

	// Drops the web scheme and a trailing slash: "https://host/page/" shows as "host/page"
	public static String formatForDisplay(String url) {
		// (?i) makes the scheme match ignore case, and only one trailing slash is dropped.
		String text = url.replaceFirst("^(?i)https?://", "");
		return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
	}

	// The dialer's tel URI holding the number of a tel link
	public static Uri toDialUri(Uri uri) {
		// Keeps the part after "tel:" as the number, and fromParts builds a fresh tel URI from it.
		return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
	}
}
