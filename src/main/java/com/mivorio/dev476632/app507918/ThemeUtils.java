/*
 * Looks up values in Android themes: the resource id behind a theme attribute, and the primary
 * text color of a given theme. The color is read through a TypedArray that getThemeAttributes
 * opens and getTextColor recycles, so the two must be called as a pair.
 */
package com.mivorio.dev476632.app507918;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public class ThemeUtils {
	/**
	 * The resource an attribute of the context's theme points at, or 0 when the theme lacks it.
	 */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true makes the lookup follow references, so resourceId belongs to the final
		// resource.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The attributes of a theme that getTextColor reads.
	 */
	public static TypedArray getThemeAttributes(Context context, int themeId) {
		return context.obtainStyledAttributes(themeId, new int[] { android.R.attr.textColorPrimary });
	}

	/**
	 * The primary text color of the attributes, which it recycles.
	 */
	public static int getTextColor(TypedArray attributes) {
		// Index 0 is textColorPrimary, the only attribute requested; white is used if the theme
		// lacks it, and the array must not be touched after recycle.
		int color = attributes.getColor(0, Color.WHITE);
		attributes.recycle();
		return color;
	}
}
