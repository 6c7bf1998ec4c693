package com.brirofen.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

class ScaledTextView extends TextView implements ViewTreeObserver.OnGlobalLayoutListener {
	public ScaledTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ScaledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ScaledTextView(Context context) {
		super(context);
		init();
	}

	void init() {
		// Runs after every global layout of the tree, not only this view's.
		getViewTreeObserver().addOnGlobalLayoutListener(this);
		setEllipsize(TextUtils.TruncateAt.END);
		// Text stays on one line and is cut with an ellipsis at the end.
		setSingleLine();
	}

	@Override
	public void onGlobalLayout() {
		resizeText(getHeight());
	}

	private void resizeText(int height) {
		// Text size is three quarters of the view height, in pixels like getTextSize: a 40 px tall
		// view gives 30.
		final int newSize = height * 3 / 4;
		
		if (getTextSize() != newSize) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
			invalidate();
		}
	}

	public void useImpact(int style) {
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/ufonts.com_impact.ttf");
		setTypeface(tf, style);
	}
	
	void setImpactPaddings() {
		// A text size of 30 gives a padding of 6.
		int padding = Math.round(getTextSize() * 1.0f/5.0f);
		// Keep the right padding at least a fifth of the text size
		if (getPaddingRight() < padding) {
			setPadding(getPaddingLeft(), getPaddingTop(), padding, getPaddingBottom());
		} 
	}
}
