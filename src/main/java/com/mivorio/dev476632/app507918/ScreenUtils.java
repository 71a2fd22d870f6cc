/*
 * Reads two resource values, a flag and a width in pixels, that the column grid is sized by;
 * either can differ per resource qualifier, such as screen size.
 */
package com.mivorio.dev476632.app507918;

import android.content.Context;

/**
 * The screen settings that ColumnGridLayoutManager sizes its columns by.
 */
public class ScreenUtils {
	public static boolean isAdaptiveColumnsEnabled(Context context) {
		return context.getResources().getBoolean(R.bool.adaptive_columns_enabled);
	}

	/**
	 * The width, in pixels, that the default span count is laid out for.
	 */
	public static int getBaseWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.column_base_width);
	}
}
