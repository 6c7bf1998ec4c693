/*
 * Converts dp to pixels by multiplying by the display density and rounding to the nearest integer.
 */
package com.brirofen.android.utility;

import android.content.Context;

/**
 * Unit conversions for layout code.
 */
public class Converter {
	/**
	 * Density-independent pixels to screen pixels, rounded: 8dp at density 2 gives 16.
	 */
	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
