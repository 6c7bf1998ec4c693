/*
 * Shows saved prizes as a two-column grid inside a scroll view and asks Broker for more products
 * as the user nears the bottom. Prizes holds the products in order; each PrizeView's tag is its
 * index in that list, which the click listener and the scroll handlers use to find its Product.
 * setPrizes places views and records how many are shown in private preferences, which
 * retrieveProducts reads as the next offset. The downloading flag allows one request at a time,
 * and resetProducts or reloadProducts must create prizes before results arrive. onScrollChanged
 * queues or clears each view's image by comparing its bounds with a widened window before and
 * after the scroll shift.
 */
package com.brirofen.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brirofen.android.utility.Converter;
import com.brirofen.android.utility.ImageLazyLoader;

class PrizesScrollView extends ScrollView
{

    /**
     * Callbacks the host supplies through setOnEvent; they are called without a null check, so one
     * must be set before the view scrolls or a prize is tapped.
     */
    interface OnEvent
    {

    	public void onScrollDown();
    	
    	public void onScrollUp();
    	
		public void onPrizeClick(Product product);

    }

    //preferences
	private final String KEY_PRIZESSCROLLVIEW=this.getClass().getName();

	/**
	 * Keys inside that preferences file: offset is where the next fetch starts, limit mirrors the
	 * count shown, and the products key is only removed in this class.
	 */
	private final String KEY_PRIZESSCROLLVIEW_PRIZES_OFFSET="offset";
	
	private final String KEY_PRIZESSCROLLVIEW_PRIZES_LIMIT="limit";
	
	private final String KEY_PRIZESSCROLLVIEW_PRIZES="products";
	
	private OnEvent onEvent;

	private LinearLayout prizes_linear_left;

	private LinearLayout prizes_linear_right;

	private LinearLayout prizes_prized_progress;

	/**
	 * Search text sent with each fetch; null means none. resetProducts clears it, which is why
	 * setFts assigns it afterwards.
	 */
	private String fts;
	
	private String cat;
	
	/**
	 * Null until resetProducts, reloadProducts or the task below builds it; setPrizes returns
	 * early while it is null, but the other methods use it unchecked.
	 */
	private Prizes prizes;
	
	/**
	 * Set at the start of retrieveProducts and cleared by setProducts or by the stale-result
	 * branch; it blocks both manual and scroll-driven fetches.
	 */
	private boolean downloading=false;

	PrizesScrollView(Context context)
    {
        super(context);
        init();
    }

    PrizesScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    PrizesScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
    	inflate(getContext(), R.layout.stma_view_prizesscrollview, this);
    	// In the layout editor the method stops after inflating, so the column and progress fields
    	// stay null.
    	if(isInEditMode())
    		return;

    	prizes_linear_left = (LinearLayout) findViewById(R.id.stma_prizes_linear_left);
    	prizes_linear_right = (LinearLayout) findViewById(R.id.stma_prizes_linear_right);
    	prizes_prized_progress = (LinearLayout)findViewById(R.id.stma_prizes_prized_progress);
    	
    	fts=null;
	}

	/**
	 * Starts a fresh list: clears the saved ids, rebuilds an empty Prizes, zeroes the stored
	 * offset and limit, and removes all views through setPrizes(0). The database can be closed
	 * right away because each Product has already read its data.
	 */
	void resetProducts()
	{
		Prizes.delete(getContext());

		SQLiteDatabase db = new StmaDbHelper(getContext()).getReadableDatabase();
		prizes = new Prizes(db);
		db.close();

		SharedPreferences.Editor pref = getContext().getSharedPreferences(KEY_PRIZESSCROLLVIEW, Context.MODE_PRIVATE).edit();
		pref.putInt(KEY_PRIZESSCROLLVIEW_PRIZES_OFFSET, 0);
		pref.putInt(KEY_PRIZESSCROLLVIEW_PRIZES_LIMIT, 0);
		pref.commit();
		
		fts=null;
		
		setPrizes(0);
	}
	
	/**
	 * Rebuilds the list from the saved ids and redraws every view from index 0; setPrizes then
	 * stores the full count as the next fetch offset, so paging resumes after the saved products.
	 */
	void reloadProducts()
	{	
		SQLiteDatabase db = new StmaDbHelper(getContext()).getReadableDatabase();
		prizes = new Prizes(db);
		db.close();

		SharedPreferences.Editor pref = getContext().getSharedPreferences(KEY_PRIZESSCROLLVIEW, Context.MODE_PRIVATE).edit();
		pref.putInt(KEY_PRIZESSCROLLVIEW_PRIZES_OFFSET, 0);
		pref.putInt(KEY_PRIZESSCROLLVIEW_PRIZES_LIMIT, prizes.getSavedPrizes().size());
		pref.commit();
		
		setPrizes(0);
	}

	private OnClickListener onPrizeClick=new OnClickListener()
        {

			@Override
			public void onClick(View v)
			{
				// The tag set in setPrizes is the product's index in the saved list.
				int offset=(Integer) v.getTag();
				Product product=prizes.getSavedPrizes().get(offset);
				onEvent.onPrizeClick(product);
			}

        };

	void setOnEvent(OnEvent onEvent)
	{
		this.onEvent = onEvent;
	}
	

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy)
    {
		super.onScrollChanged(x, y, oldx, oldy);
		// Direction events fire only when the smaller position divided by the larger is above 0.2:
		// going from 90 to 100 gives 0.9 and calls onScrollDown, a jump from 10 to 100 gives 0.1
		// and calls nothing, and so does any move from or to 0.
		if(isInEditMode())
			return;

		//detect direction
		if(y > oldy && (float)oldy/y > 0.2F)
        	onEvent.onScrollDown();
        else if(oldy > y && (float)y/oldy > 0.2F)
        	onEvent.onScrollUp();

        //loop through left
        int reqwidth = prizes_linear_left.getWidth() - Converter.dpToPx(getContext(), 8);
		// reqwidth is one column's width less 8dp, the same width setPrizes uses to pick images.
		int childcountleft = prizes_linear_left.getChildCount();
        int childcountright = prizes_linear_right.getChildCount();
		// Positive when scrolling down; both bounds checks move each child's rectangle by this
		// amount.
		int scrollpixel = y - oldy;
        for (int i=0;i < childcountleft;i++)
		{
			PrizeView left = (PrizeView) prizes_linear_left.getChildAt(i);
			int offset=(Integer) left.getTag();
			// The first branch pins the image view to its current height before clearing the
			// image, so the column keeps its layout; the second restores WRAP_CONTENT and queues
			// the image chosen for reqwidth.
			if (isChildBecomeOutOfView(left, scrollpixel))
			{
				left.getImageView().getLayoutParams().height = left.getImageView().getHeight();
				left.resetPrizeImage();
			}
			else if (isChildBecomeInView(left, scrollpixel))
			{
				left.getImageView().getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				ImageSize size = prizes.getSavedPrizes().get(offset).getMaxSize(reqwidth);
				ImageLazyLoader.setBitmapQueued(getContext(), left.getImageView(), size.getUrl(), reqwidth);
			}
		}
		//right
		for (int i=0;i < childcountright;i++)
		{
			PrizeView right = (PrizeView) prizes_linear_right.getChildAt(i);
			int offset=(Integer) right.getTag();
			if (isChildBecomeOutOfView(right, scrollpixel))
			{
				right.getImageView().getLayoutParams().height = right.getImageView().getHeight();
				right.resetPrizeImage();
			}
			else if (isChildBecomeInView(right, scrollpixel))
			{
				right.getImageView().getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				ImageSize size = prizes.getSavedPrizes().get(offset).getMaxSize(reqwidth);
				ImageLazyLoader.setBitmapQueued(getContext(), right.getImageView(), size.getUrl(), reqwidth);
			}
		}

        //retrieve more products?
		if(!downloading &&
           !ImageLazyLoader.isProcessing() &&
		   getChildAt(0).getHeight() <=
		   getScrollY() + (getHeight() * 3))
		{
			// Fetches once the content's bottom is within three viewport heights of the scroll
			// position: content 5000 px, viewport 800 px and scrollY 2700 give 2700 + 2400 = 5100,
			// which is at least 5000.
			retrieveProducts();
		}
    }
	
	/**
	 * True when the child's bounds miss the drawing area widened by one viewport (width in
	 * landscape, height otherwise) above and below, but the same bounds moved by scrollPixel meet
	 * it. Viewport height 800 and scrollY 1000 give a window of 200 to 2600; bounds 2650 to 2900
	 * miss it, and with scrollPixel -100 they become 2550 to 2800 and meet it.
	 */
	private boolean isChildBecomeOutOfView(View child, int scrollPixel)
	{
		Rect mScrollBounds = new Rect();
		child.getHitRect(mScrollBounds);
		int threshold = 0;
		Configuration config = getContext().getResources().getConfiguration();
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			threshold = getWidth();
		else
			threshold = getHeight();

		//drawing area widened by the threshold on both sides
		Rect futView = new Rect();
		getDrawingRect(futView);
		futView.inset(0, -threshold);

		//now
		if (Rect.intersects(futView, mScrollBounds))
		{
		    return false;
		}

		//fut
		Rect futBounds = new Rect();
		child.getHitRect(futBounds);
		futBounds.offset(0, scrollPixel);
		if (Rect.intersects(futView, futBounds))
		{
			return true;	
		}
		
		return false;
	}
	
	/**
	 * The reverse test: true when the bounds meet the widened window now but miss it once moved by
	 * scrollPixel. With the window 200 to 2600, bounds 2500 to 2700 and scrollPixel 150 move to
	 * 2650 to 2850, so it returns true.
	 */
	private boolean isChildBecomeInView(View child, int scrollPixel)
	{
		Rect mScrollBounds = new Rect();
		child.getHitRect(mScrollBounds);
		int threshold = 0;
		Configuration config = getContext().getResources().getConfiguration();
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			threshold = getWidth();
		else
			threshold = getHeight();

		//drawing area widened by the threshold on both sides
		Rect futView = new Rect();
		getDrawingRect(futView);
		futView.inset(0, -threshold);

		//now
		if (Rect.intersects(futView, mScrollBounds))
		{
			//fut
			Rect futBounds = new Rect();
			child.getHitRect(futBounds);
			futBounds.offset(0, scrollPixel);
			if (!Rect.intersects(futView, futBounds))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the offset setPrizes stored and passes offset + 10 as the limit; cat and fts are
	 * captured so the callback can tell whether they changed while the request ran.
	 */
	void retrieveProducts()
	{
		if(downloading || ImageLazyLoader.isProcessing())
			return;

		downloading = true;
		prizes_prized_progress.setVisibility(View.VISIBLE);

		SharedPreferences pref = getContext().getSharedPreferences(KEY_PRIZESSCROLLVIEW, Context.MODE_PRIVATE);
		int offset = pref.getInt(KEY_PRIZESSCROLLVIEW_PRIZES_OFFSET, 0);
		int limitStep=offset + 10;
		
		final String requestedCat = cat;
		final String requestedFts = fts;
		Broker.getProducts(getContext(), offset, limitStep, cat, fts, new Broker.OnGotProducts()
			{
				@Override
				public void setProducts(Products products)
				{
					// A page asked for before the category or search changed is dropped. The new
					// one is asked for once this request has ended, since Broker drops it before.
					if(!TextUtils.equals(requestedCat, cat) || !TextUtils.equals(requestedFts, fts))
					{
						downloading = false;
						post(new Runnable()
						{
							@Override
							public void run()
							{
								retrieveProducts();
							}
						});
						return;
					}
					PrizesScrollView.this.setProducts(products);
				}

			});
	} 

	/**
	 * offset is the list size before the new products are appended, so setPrizes lays out only the
	 * new ones. With null products the flag is still cleared and the progress bar hidden, and
	 * nothing is added.
	 */
	void setProducts(Products products)
	{
		prizes_prized_progress.setVisibility(View.GONE);
		downloading = false;
		
		int offset=prizes.getSavedPrizes().size();

		if(products != null)
			prizes.addAll(getContext(), products.getProducts());

		setPrizes(offset);
	}
	
	/**
	 * Offset 0 empties both columns and starts both totals at zero; any other offset starts from
	 * the columns' measured heights, so new items keep the balance.
	 */
	void setPrizes(int offset)
	{
		if(prizes == null)
			return;

		int leftHeight=0;
		int rightHeight=0;

		if(offset == 0)
		{
			prizes_linear_left.removeAllViews();
			prizes_linear_right.removeAllViews();
		}
		else
		{
			leftHeight = prizes_linear_left.getHeight();
			rightHeight = prizes_linear_right.getHeight();
		}

		int count=prizes.getSavedPrizes().size();
		
		//required width
		int reqWidth=prizes_linear_left.getWidth() - Converter.dpToPx(getContext(), 8);
		
	    for(int i = offset; i < count; i++)
	    {
	    	Product product=prizes.getSavedPrizes().get(i);

	    	ImageSize size = product.getMaxSize(reqWidth);

	    	// An unmeasured column gives reqWidth of 0 or less; then the chosen image's own width
	    	// is used, and since reqWidth is not reset it also applies to every later product in
	    	// the loop.
	    	if(reqWidth <= 0)
				reqWidth = size.getWidth();

			int actHeight=ImageLazyLoader.calculateHeight(size.getWidth(), size.getHeight(), reqWidth);
      		
			PrizeView prizeView = new PrizeView(getContext());
			prizeView.setValues(product.getLabel(), false);
			prizeView.setTag(i);
			prizeView.setOnClickListener(onPrizeClick);
			prizeView.setClickable(true);
			// Each view goes into the column with the smaller estimated total, ties going left,
			// and that total grows by the computed image height; left 300 and right 250 send it
			// right.
			if(leftHeight <= rightHeight)
			{
				prizes_linear_left.addView(prizeView);
				
				leftHeight += actHeight;
			}
			else
			{
				prizes_linear_right.addView(prizeView);
				
				rightHeight += actHeight;
			}

			ImageLazyLoader.setBitmapQueued(getContext(), prizeView.getImageView(), size.getUrl(), reqWidth);
	    }

		//persist the downloaded offset
		SharedPreferences.Editor pref = getContext().getSharedPreferences(KEY_PRIZESSCROLLVIEW, Context.MODE_PRIVATE).edit();
		// Both keys become the count now shown, so the next fetch starts after the last laid-out
		// product.
		pref.putInt(KEY_PRIZESSCROLLVIEW_PRIZES_OFFSET, count);
		pref.putInt(KEY_PRIZESSCROLLVIEW_PRIZES_LIMIT, count);
		pref.remove(KEY_PRIZESSCROLLVIEW_PRIZES);
		pref.commit();
	}

	void reloadVisible()
	{
		//loop through children images. Reload visible if changed
        int childcountleft = prizes_linear_left.getChildCount();
        int childcountright = prizes_linear_right.getChildCount();
		int reqwidth = prizes_linear_left.getWidth() - Converter.dpToPx(getContext(), 8);
		for (int i=0;i < childcountleft;i++)
		{
			PrizeView left = (PrizeView) prizes_linear_left.getChildAt(i);
			int offset=(Integer) left.getTag();
			// Children that show on screen now; a zero shift would never count as coming into view.
			if(left.getLocalVisibleRect(new Rect()))
			{
				left.getImageView().getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				ImageSize size = prizes.getSavedPrizes().get(offset).getMaxSize(reqwidth);
				ImageLazyLoader.setBitmapQueued(getContext(), left.getImageView(), size.getUrl(), reqwidth);
			}
		}

		for (int i=0;i < childcountright;i++)
		{
			PrizeView right = (PrizeView) prizes_linear_right.getChildAt(i);
			int offset=(Integer) right.getTag();
			if(right.getLocalVisibleRect(new Rect()))
			{
				right.getImageView().getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				ImageSize size = prizes.getSavedPrizes().get(offset).getMaxSize(reqwidth);
				ImageLazyLoader.setBitmapQueued(getContext(), right.getImageView(), size.getUrl(), reqwidth);
			}
		}
	}

	String getFts()
	{
		return fts;
	}

	/**
	 * resetProducts sets fts to null, so the new text must be assigned after it and before
	 * retrieveProducts sends it. If a request is still running, retrieveProducts returns at once
	 * and that request's callback sees the changed fts and asks again.
	 */
	void setFts(String fts)
	{
		resetProducts();
		this.fts = fts;
		retrieveProducts();
	}

	String getCat()
	{
		return cat;
	}

	/**
	 * Only stores the category; nothing reloads until the next fetch, and a response to a request
	 * made with the old category is dropped and asked for again.
	 */
	void setCat(String cat)
	{
		this.cat = cat;
	}

	/**
	 * Builds Prizes from the database off the main thread and assigns the shared field directly;
	 * it adds no views.
	 */
	class PrizesScrollViewTask extends AsyncTask<Object,Object,Object>
	{
		@Override
		protected Object doInBackground(Object... params)
		{
			SQLiteDatabase db = new StmaDbHelper(getContext()).getReadableDatabase();
			prizes = new Prizes(db);
			db.close();

			return null;
		}	
	}


}
