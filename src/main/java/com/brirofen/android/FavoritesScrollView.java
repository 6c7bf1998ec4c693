/*
 * Shows the saved favorites as a vertical list of FavoriteView rows and loads their images lazily.
 * On creation a FavoritesDataTask reads a Favorites object off the UI thread. Its onPostExecute
 * calls resetFavorites, which either builds the fixed tutorial rows or goes through
 * retrieveFavorites into setProducts. setProducts tags each row with its list index, and
 * reloadImage uses that tag to find the row's Product again. While scrolling, onScrollChanged
 * drops or queues row images as rows cross a band around the visible area.
 */
package com.brirofen.android;

import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brirofen.android.utility.Converter;
import com.brirofen.android.utility.ImageLazyLoader;

import java.util.ArrayList;

class FavoritesScrollView extends ScrollView 
{
	private LinearLayout favorites_linear;
	private LinearLayout favorites_progress;
	private int rate;
	private FavoriteView.OnEvent onEvent;
	private ArrayList<Product> tutorialProducts;
	/**
	 * Set by retrieveFavorites and cleared at the end of setProducts; while true,
	 * retrieveFavorites does nothing.
	 */
	private boolean downloading = false;
	private boolean tutorialMode = false;
	private Favorites favorites;

	FavoritesScrollView(Context context) {
		super(context);
		init();
	}

	FavoritesScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	FavoritesScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		View.inflate(getContext(), R.layout.stma_view_favoritesscrollview, this);
		favorites_linear = (LinearLayout) findViewById(R.id.stma_favorites_linear);
		favorites_progress = (LinearLayout) findViewById(R.id.stma_favorites_progress);
		if (!isInEditMode()) {
			(new FavoritesDataTask()).execute();
		}
	}
	
	/**
	 * Called when the data task finishes and whenever tutorial mode changes; tutorial mode passes
	 * null because setProducts replaces the list with its own.
	 */
	private void resetFavorites() {
		if (tutorialMode) {
			setProducts(null);
		} else {
			retrieveFavorites();
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Display width less 8 dp, the same 4 dp per side that setProducts subtracts, so scroll
		// reloads ask ImageLazyLoader for the width the row was built with.
		int imageMaxWidth = getMaxWidth() - Converter.dpToPx(getContext(), 8);
		final int childCount = favorites_linear.getChildCount();
		int deltaY = t - oldt;
		for (int i = 0; i < childCount; i++) {
			// setProducts clears the container before adding FavoriteViews, so this cast holds for
			// the rows it built.
			FavoriteView child = (FavoriteView) favorites_linear.getChildAt(i);
			if (isChildBecomeOutOfView(child, deltaY)) {
				// Pin the image view to its current height before the image is reset, so the row
				// keeps its size and the rows below do not move.
				child.getImageView().getLayoutParams().height = child.getImageView().getHeight();
				child.resetImageView();
			} else if (isChildBecomeInView(child, deltaY)) {
				reloadImage(child, imageMaxWidth);
			}
		}
	}

	/**
	 * Lets the row size itself to its image again and queues the image. The row's tag must index
	 * the list setProducts used: tutorialProducts in tutorial mode, otherwise the saved favorites.
	 */
	private void reloadImage(FavoriteView child, int imageMaxWidth) {
		child.getImageView().getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		int tag = (Integer) child.getTag();
		Product product = null;
		if (tutorialMode) {
			product = tutorialProducts.get(tag);
		} else {
			product = favorites.getSavedFavorites().get(tag);
		}
		ImageSize imageSize = product.getMaxSize(imageMaxWidth);
		ImageLazyLoader.setBitmapQueued(getContext(), 
				child.getImageView(), 
				imageSize.getUrl(),
				imageMaxWidth);
	}

	/**
	 * True when the row's hit rect lies outside a band made of the drawing rect widened by
	 * yAxisCount above and below, yet meets that band once moved by deltaY. Example, portrait,
	 * height 800, scrollY 1000: band 200..2600; a row at 2700..2900 with deltaY -200 moves to
	 * 2500..2700 and counts.
	 */
	private boolean isChildBecomeOutOfView(View child, int deltaY) {
		Rect hitRect = new Rect();
		child.getHitRect(hitRect);
		int yAxisCount;
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape the margin is the display width rather than the view height.
			yAxisCount = getMaxWidth();
		} else {
			yAxisCount = getHeight();
		}
		Rect beforeHitRect = new Rect();
		getDrawingRect(beforeHitRect);
		beforeHitRect.inset(0, -yAxisCount);
		Rect afterHitRect = new Rect();
		child.getHitRect(afterHitRect);
		afterHitRect.offset(0, deltaY);
	
		return (!Rect.intersects(beforeHitRect, hitRect) 
				&& Rect.intersects(beforeHitRect, afterHitRect));
	}

	/**
	 * Mirror of isChildBecomeOutOfView: true when the row meets the band now but not once moved by
	 * deltaY.
	 */
	private boolean isChildBecomeInView(View child, int deltaY) {
		Rect hitRect = new Rect();
		child.getHitRect(hitRect);
		int yAxisCount;
		if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			yAxisCount = getMaxWidth();
		} else {
			yAxisCount = getHeight();
		}
		Rect beforeHitRect = new Rect();
		getDrawingRect(beforeHitRect);
		beforeHitRect.inset(0, -yAxisCount);
		Rect afterHitRect = new Rect();
		child.getHitRect(afterHitRect);
		afterHitRect.offset(0, deltaY);
		return (Rect.intersects(beforeHitRect, hitRect)
				&& ! Rect.intersects(beforeHitRect, afterHitRect));
	}
	
	/**
	 * Nothing happens before FavoritesDataTask has loaded the favorites (its onPostExecute calls
	 * this again), while a build runs, while ImageLazyLoader is busy, or in tutorial mode.
	 */
	void retrieveFavorites() {
		if (!downloading 
				&& favorites != null
				&& !ImageLazyLoader.isProcessing()
				&& !tutorialMode) {
			downloading = true;
			favorites_progress.setVisibility(View.VISIBLE);
			setProducts(favorites.getSavedFavorites());
		}		
	}
	
	/**
	 * Rebuilds every row from products; outside tutorial mode the list must be non-null, and in
	 * tutorial mode the argument is ignored.
	 */
	void setProducts(ArrayList<Product> products) {
		final int imageViewPadding = 4;
		favorites_progress.setVisibility(View.GONE);
		if (tutorialMode) {
			// The fixed tutorial list is kept so reloadImage can map row tags back to it.
			products = Prizes.createArray(Constants.favoritesString);
			tutorialProducts = products;
		}
		final int count = products.size();
		final int maxWidth = getMaxWidth() 
				- Converter.dpToPx(getContext(), imageViewPadding * 2);
		favorites_linear.removeAllViews();
		for (int i = 0; i < count; i++) {
			Product product = products.get(i);
			ImageSize imageSize = product.getMaxSize(maxWidth);
			FavoriteView favoriteView = new FavoriteView(getContext());
			favoriteView.setProduct(product, rate, onEvent);
			// The tag is the index into products that reloadImage reads back.
			favoriteView.setTag(i);
			favoriteView.setClickable(true);
			favorites_linear.addView(favoriteView);
			if (!tutorialMode) {
				ImageLazyLoader.setBitmapQueued(getContext(), 
						favoriteView.getImageView(), 
						imageSize.getUrl(),
						maxWidth
				);
			} else {
				// Tutorial rows get bundled drawables instead of downloads; only the first three
				// rows get one, and only the third is made focusable.
				switch (i) {
				case 0:
					favoriteView.getImageView().setImageResource(R.drawable.bf576995eb7644a741af5c9afd1e28b0_best);
					break;

				case 1:
					favoriteView.getImageView().setImageResource(R.drawable.b_6635886eefc69e0b4947f3d2ebef75e2_best);
					break;

				case 2:
					favoriteView.getImageView().setImageResource(R.drawable.c_00320ff7a0998e2058b03da9802de686_best);
					favoriteView.setFocusable(true);
					break;
				}
			}
		}
		downloading = false;
	}

	private int getMaxWidth() {
		WindowManager window = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();		
		return display.getWidth();
	}

	/**
	 * Queues images again for rows showing on screen now, without waiting for a scroll.
	 */
	void reloadVisible() {
		final int childCount = favorites_linear.getChildCount();
		int imageMaxWidth = getMaxWidth() - Converter.dpToPx(getContext(), 8);
		for (int i = 0; i < childCount; i++) {
			FavoriteView child = (FavoriteView) favorites_linear.getChildAt(i);
			// Rows that show on screen now; a zero shift would never count as coming into view.
			if (child.getLocalVisibleRect(new Rect())) {
				reloadImage(child, imageMaxWidth);
			}
		}
	}

	/**
	 * Stored for rows built by later setProducts calls; rows already built keep the values they
	 * were given.
	 */
	void setRate(int rate, FavoriteView.OnEvent onEvent) {
		this.rate = rate;
		this.onEvent = onEvent;
	}

	void showTutorial4ViewBottom() {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				fullScroll(FOCUS_DOWN);
			}
		}, 500);
	}

	/**
	 * Reads the saved favorites again and rebuilds the rows.
	 */
	void reloadFavorites() {
		(new FavoritesDataTask()).execute();
	}

	/**
	 * Rebuilds at once: entering tutorial mode builds the tutorial rows even before favorites
	 * load, while leaving it shows nothing new until favorites exist.
	 */
	void setTutorialMode(boolean tutorial) {
		tutorialMode = tutorial;
		resetFavorites();
	}
	
	class FavoritesDataTask  extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... arg0) {
            // Runs on a worker thread; Favorites gets the database only during its constructor,
            // since it is closed right after.
            StmaDbHelper dbHelper = new StmaDbHelper(getContext());
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            favorites = new Favorites(db);
            db.close();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread once favorites is set, so retrieveFavorites can now build the
			// rows.
			resetFavorites();
		}
	}
}
