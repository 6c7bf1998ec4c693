/*
 * Checks under Robolectric that ScaledImageView measures to its bitmap's aspect ratio when one
 * side is fixed, and that ScaledTextView takes its text size from its laid-out height and accepts
 * a typeface through useImpact; the image checks share one helper that builds a new view on each
 * call.
 */
package com.brirofen.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScaledViewsTest {
	Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a new view with the given layout params and an 800x600 bitmap, measures it with the
	 * given width spec and an unspecified height, and returns the measured width, then the height.
	 */
	int[] measure(int width, int height, int widthSpec) {
		ScaledImageView view = new ScaledImageView(context);
		view.setLayoutParams(new LayoutParams(width, height));
		view.setImageBitmap(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
		view.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	@Test
	public void scaledImageViewKeepsTheImagesRatioForAFixedWidthOrHeight() {
		int[] fixedWidth = measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		assertEquals(400, fixedWidth[0]);
		// An exact width of 400 over the 4:3 bitmap gives 400 * 600 / 800 = 300.
		assertEquals(300, fixedWidth[1]);
		int[] fixedHeight = measure(LayoutParams.MATCH_PARENT, 200,
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		// A fixed height of 200 gives 200 * 800 / 600 = 266.67, asserted as 267, well inside the
		// at-most limit of 1000.
		assertEquals(267, fixedHeight[0]);
		assertEquals(200, fixedHeight[1]);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void scaledTextViewSizesItsTextToItsHeightInTheImpactFont() {
		ScaledTextView view = new ScaledTextView(context);
		// Nothing lays the view out here, so layout sets its 40-pixel height by hand and
		// onGlobalLayout is called directly to size the text.
		view.layout(0, 0, 300, 40);
		view.onGlobalLayout();
		// The expected 30 is 0.75 of the 40-pixel height; the 0.01 delta allows for float
		// rounding.
		assertEquals(30f, view.getTextSize(), 0.01f);
		view.useImpact(Typeface.BOLD);
		// Only checks that some typeface is set after useImpact with BOLD, not which one.
		assertNotNull(view.getTypeface());
	}
}
