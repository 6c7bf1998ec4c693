/*
 * Inflates one favorite's layout into itself and keeps references to its image, label and cost
 * views. setProduct fills the label and cost. The image view is handed out through getImageView so
 * a loader can fill it, and resetImageView clears it. The more-info button passes the current
 * product to the OnEvent callback given with it.
 */
package com.brirofen.android;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirofen.android.view.ScaledImageView;

/**
 * One favorite: its image, label and cost in points, and a button that opens its detail.
 */
class FavoriteView extends RelativeLayout implements View.OnClickListener {
	interface OnEvent {
		void onMoreInfoClick(Product product);
	}

	private ScaledImageView stma_favorite_image;
	private TextView stma_favorite_label;
	private TextView stma_favorite_cost;
	private Product product;
	private OnEvent onEvent;

	FavoriteView(Context context) {
		super(context);
		inflate(getContext(), R.layout.stma_view_favorite, this);
		stma_favorite_image = (ScaledImageView) findViewById(R.id.stma_favorite_image);
		stma_favorite_label = (TextView) findViewById(R.id.stma_favorite_label);
		stma_favorite_cost = (TextView) findViewById(R.id.stma_favorite_cost);
		findViewById(R.id.stma_favorite_moreinfo).setOnClickListener(this);
	}

	/**
	 * A product's cost in points is its price times the rate, over 100: a price of 148 at rate
	 * 10000 costs 14800.
	 */
	static String getCost(Product product, int rate) {
		// The long cast stops price times rate from overflowing int before the division. Division
		// truncates: a price of 99 at rate 150 gives 14850 / 100 = 148 points, not 148.5.
		return (long) product.getPrice() * rate / 100 + " points";
	}

	void setProduct(Product product, int rate, OnEvent onEvent) {
		this.product = product;
		this.onEvent = onEvent;
		stma_favorite_label.setText(product.getLabel());
		stma_favorite_cost.setText(getCost(product, rate));
	}

	ScaledImageView getImageView() {
		return stma_favorite_image;
	}

	void resetImageView() {
		stma_favorite_image.setImageBitmap(null);
	}

	@Override
	public void onClick(View v) {
		// A click before setProduct, or with no callback set, does nothing.
		if (onEvent != null)
			onEvent.onMoreInfoClick(product);
	}
}
