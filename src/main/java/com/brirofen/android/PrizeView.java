package com.brirofen.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirofen.android.view.ScaledImageView;

/**
 * Shows a prize image with a label and a star.
 */
class PrizeView extends RelativeLayout {
	private View stma_prize_clickcue;
	private TextView stma_prize_label;
	private ScaledImageView stma_prize_image;
	private ImageView stma_prize_star;

	
	/**
	 * All three constructors call init, so the child views exist whichever constructor the
	 * inflater uses.
	 */
	PrizeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}

	
	PrizeView(Context context) {
		super(context);
		
		init();
	}
	
	
	PrizeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}
	
	
	/**
	 * Inflates the layout and resets the views.
	 */
	private void init() {
		// Passing this as the root attaches the inflated layout as children of this view.
		inflate(getContext(), R.layout.stma_view_prize, this);	

		// Return early if in Layout Preview mode.
		if (isInEditMode()) {
			// The fields stay null in preview, so the setters must not be called there.
			return;
		}
		
		stma_prize_image = (ScaledImageView) findViewById(R.id.stma_prize_image);
		stma_prize_label = (TextView) findViewById(R.id.stma_prize_label);
		stma_prize_star = (ImageView) findViewById(R.id.stma_prize_star);
		stma_prize_clickcue = findViewById(R.id.stma_prize_clickcue);
		
		// Starts blank, with no image, no label and no click cue, until setValues and an image are
		// supplied.
		resetPrizeImage();
		stma_prize_label.setText("");
		stma_prize_clickcue.setVisibility(View.GONE);		
	}
	

	/**
	 * Sets the label and the star state.
	 * 
	 * @param label Text of the label.
	 * @param starred Whether the star is lit.
	 */
	void setValues(String label, boolean starred) {		
		stma_prize_label.setText(label);
		// true shows the lit star; false shows the unlit one.
		if (starred) {
			setStarred();
		} else {
			setUnstarred();
		}
	}
	

	private void setStarred() {
		stma_prize_star.setImageResource(R.drawable.stma_star_lit);
	}
	

	private void setUnstarred() {
		stma_prize_star.setImageResource(R.drawable.stma_star_unlit);
	}
	
	
	ScaledImageView getImageView() {
		return stma_prize_image;
	}
	
	
	void resetPrizeImage() {
		// Passing null clears any shown image.
		stma_prize_image.setImageBitmap(null);
	}
}
