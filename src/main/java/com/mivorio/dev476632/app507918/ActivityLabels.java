/*
 * Looks up section titles and shared screen behaviour for the dashboard. Labels come from the
 * package manager, the theme comes from the application info, and the home item closes the calling
 * screen.
 */
package com.mivorio.dev476632.app507918;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.MenuItem;

/**
 * Labels of the dashboard's sections, taken from their screens' manifest labels.
 */
public class ActivityLabels {
	/**
	 * The label of section index of R.array.activity_000_classes; empty for an index outside it.
	 */
	public static String getLabel(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classNames.length) {
			return "";
		}
		PackageManager packageManager = context.getPackageManager();
		// The array holds class names relative to the package, so an entry "Foo" becomes the
		// package name plus ".Foo".
		ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
		try {
			// Flag 0 asks for no extra metadata. loadLabel falls back to the application label
			// when the activity sets none.
			return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
		} catch (PackageManager.NameNotFoundException e) {
			// An activity missing from the manifest shows its bare class name instead of failing.
			return classNames[index];
		}
	}

	public static int getThemeId(Context context) {
		// This is the theme resource of the application element, or 0 when the manifest sets none.
		return context.getApplicationInfo().theme;
	}

	/**
	 * Handles the action bar's home item by closing the screen; returns whether the item was handled.
	 */
	public static boolean handleOptionsItemSelected(Activity activity, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}
}
