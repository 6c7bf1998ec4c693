/*
 * An ImageView that sizes itself to its drawable and draws it with one uniform scale factor, so
 * the image keeps its aspect ratio. The case is chosen from the layout params. When the width is
 * MATCH_PARENT or FILL_PARENT (the same value) and the height is WRAP_CONTENT, the image is fitted
 * to the width. When the width is MATCH_PARENT or FILL_PARENT and the height is a pixel value, it
 * is fitted to that height. onMeasure and onDraw test these two cases in the same order, so the
 * measured size and the drawn scale agree. Both read getLayoutParams(), so layout params must be
 * set before measuring and drawing.
 */
package com.brirofen.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ScaledImageView extends ImageView {
    public ScaledImageView(Context context) {
        super(context);
    }

    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int saveW = getLayoutParams().width;
        int saveH = getLayoutParams().height;
        Drawable d = getDrawable();

        int w;
        int h;

        // With no drawable there is no aspect ratio, so the desired size is just the spec sizes;
        // resolveSize below then settles them.
        if ((saveW == ViewGroup.LayoutParams.MATCH_PARENT ||
                saveW == ViewGroup.LayoutParams.FILL_PARENT) &&
                saveH == ViewGroup.LayoutParams.WRAP_CONTENT &&
                d == null) {
            // No image: take the sizes given by the measure specs.
            w = MeasureSpec.getSize(widthMeasureSpec);
            h = MeasureSpec.getSize(heightMeasureSpec);

        } else if ((saveW == ViewGroup.LayoutParams.MATCH_PARENT ||
                saveW == ViewGroup.LayoutParams.FILL_PARENT) &&
                saveH == ViewGroup.LayoutParams.WRAP_CONTENT &&
                d != null) {
            // Width is fixed and the height is set dynamically to the scaled height.
            float intrinsicWidth = d.getIntrinsicWidth();
            float intrinsicHeight = d.getIntrinsicHeight();
            w = MeasureSpec.getSize(widthMeasureSpec);
            // For example, a width spec of 1080 and a 540x300 drawable give h = round(1080 / 540 *
            // 300) = 600.
            h = Math.round(w / intrinsicWidth * intrinsicHeight);

        } else if ((saveW == ViewGroup.LayoutParams.MATCH_PARENT ||
                saveW == ViewGroup.LayoutParams.FILL_PARENT) &&
                saveH != ViewGroup.LayoutParams.WRAP_CONTENT &&
                saveH != ViewGroup.LayoutParams.MATCH_PARENT &&
                d != null) {
            // Height is fixed and the width is set dynamically to the scaled width.
            float intrinsicWidth = d.getIntrinsicWidth();
            float intrinsicHeight = d.getIntrinsicHeight();
            h = saveH;
            // For example, saveH 200 and a 400x100 drawable give w = round(200 / 100 * 400) = 800,
            // before resolveSize applies the width spec.
            w = Math.round(h / intrinsicHeight * intrinsicWidth);

        } else if (d != null) {
            // Both width and height are dependent on the image size and are fitted accordingly.
            float intrinsicWidth = d.getIntrinsicWidth();
            float intrinsicHeight = d.getIntrinsicHeight();
            // A drawable with no intrinsic size reports -1, so the max falls back to the suggested
            // minimum.
            w = Math.max((int) intrinsicWidth, getSuggestedMinimumWidth());
            h = Math.max((int) intrinsicHeight, getSuggestedMinimumHeight());

        } else {
            // Fallback on default dimensions.
            w = getSuggestedMinimumWidth();
            h = getSuggestedMinimumHeight();
        }

        // resolveSize returns the spec size for EXACTLY, caps at the spec size for AT_MOST, and
        // keeps the desired value for UNSPECIFIED.
        w = resolveSize(w, widthMeasureSpec);
        h = resolveSize(h, heightMeasureSpec);

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveW = getLayoutParams().width;
        int saveH = getLayoutParams().height;
        Drawable d = getDrawable();

        if ((saveW == ViewGroup.LayoutParams.MATCH_PARENT || saveW == ViewGroup.LayoutParams.FILL_PARENT) &&
                saveH == ViewGroup.LayoutParams.WRAP_CONTENT && d != null) {
            // Width is fixed and height is dynamic: scale the image to the view's width.
            int sc = canvas.save();
            float intrinsicWidth = d.getIntrinsicWidth();
            float intrinsicHeight = d.getIntrinsicHeight();
            // The laid-out width is used, so the scaled image height, intrinsicHeight * ratio,
            // matches the height computed in onMeasure.
            float ratio = getWidth() / intrinsicWidth;
            Matrix m = canvas.getMatrix();
            // setScale replaces the copied matrix's values with a pure scale, so concat adds only
            // this scaling on top of the canvas's current transform.
            m.setScale(ratio, ratio);
            canvas.concat(m);
            // The bounds are left at the intrinsic size, so the canvas scale alone sets the drawn
            // size.
            getDrawable().setBounds(0, 0, (int) intrinsicWidth, (int) intrinsicHeight);
            getDrawable().draw(canvas);
            // Restoring undoes the scale, so later drawing on this canvas is not affected.
            canvas.restoreToCount(sc);

        } else if ((saveW == ViewGroup.LayoutParams.MATCH_PARENT || saveW == ViewGroup.LayoutParams.FILL_PARENT) &&
                saveH != ViewGroup.LayoutParams.WRAP_CONTENT && saveH != ViewGroup.LayoutParams.MATCH_PARENT
                && d != null) {
            // Height is fixed, width is dynamic.
            int sc = canvas.save();
            float intrinsicWidth = d.getIntrinsicWidth();
            float intrinsicHeight = d.getIntrinsicHeight();
            // The ratio comes from the layout-param height, not getHeight(); 200 / 100 gives a
            // scale of 2.
            float ratio = saveH / intrinsicHeight;
            Matrix m = canvas.getMatrix();
            m.setScale(ratio, ratio);
            canvas.concat(m);
            getDrawable().setBounds(0, 0, (int) intrinsicWidth, (int) intrinsicHeight);
            getDrawable().draw(canvas);
            canvas.restoreToCount(sc);

        } else {
            // Other cases draw with the ImageView's normal scale type handling.
            super.onDraw(canvas);
        }
    }
}
