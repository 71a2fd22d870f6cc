/*
 * Static helpers on android.net.Uri: build passes its URI through unchanged, and toExternalUri
 * adds a web scheme to a link that has none.
 */
package com.mivorio.dev476632.app507918;

import android.net.Uri;

/**
 * Builds the URIs that the web screens hand to other apps. The screens pass a number with each
 * build call; nothing in the app says what it stands for, so it is taken as given and not used.
 */
public class UriBuilder {

	public static Uri build(Uri uri, int value) {
		return uri;
	}

	// A link without a scheme is taken as a web address
	public static Uri toExternalUri(Uri uri) {
		return uri.getScheme() != null ? uri : Uri.parse("http://" + uri);
	}
}
