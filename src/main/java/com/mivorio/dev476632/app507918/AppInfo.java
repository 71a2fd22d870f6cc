/*
 * Reads the application's manifest label as a string resource id and resolves that id to text.
 */
package com.mivorio.dev476632.app507918;

import android.content.Context;

/**
 * The app's title, as the manifest labels the application.
 */
public class AppInfo {
	public static int getAppTitleId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppTitle(Context context, int titleId) {
		return context.getString(titleId);
	}
}
