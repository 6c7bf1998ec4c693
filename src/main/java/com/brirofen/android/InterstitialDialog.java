/*
 * Shows a full-screen interstitial that the user can only leave through its buttons: a decline
 * button, a continue button and six prize image buttons. onCreate binds the views, wires the two
 * action buttons and asks Broker for products. The callback passes them to setProducts, which
 * queues each prize image and only then attaches that button's click listener. onClick routes
 * every button by view id: decline dismisses, continue opens PrizedActivity, and a prize opens its
 * product's click URL before dismissing.
 */
package com.brirofen.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.brirofen.android.utility.ImageLazyLoader;

import java.util.ArrayList;

/**
 * A {@link Dialog} to show an interstitial advertisement.
 */
class InterstitialDialog extends Dialog implements View.OnClickListener {
	/**
	 * Bound in onCreate; the prize buttons respond to clicks only after setProducts has attached
	 * their listeners.
	 */
	private ImageButton stma_interstitial_nothanks;
	private ImageButton stma_interstitial_continue;
	private ImageButton stma_interstitial_prize1;
	private ImageButton stma_interstitial_prize2;
	private ImageButton stma_interstitial_prize3;
	private ImageButton stma_interstitial_prize4;
	private ImageButton stma_interstitial_prize5;
	private ImageButton stma_interstitial_prize6;
	
	/**
	 * Null until the Broker callback delivers at least six products; index 0 to 5 maps to prize1
	 * to prize6.
	 */
	private ArrayList<Product> products;

	
	/**
	 * Creates an instance of {@link InterstitialDialog}. 
	 */
	InterstitialDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android throws when the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stma_dialog_interstitial);		
		// Not cancelable, so the back key and outside touches leave it open.
		setCancelable(false);
		
		stma_interstitial_nothanks = (ImageButton) findViewById(R.id.stma_interstitial_nothanks);
		stma_interstitial_continue = (ImageButton) findViewById(R.id.stma_interstitial_continue);
		stma_interstitial_prize1 = (ImageButton) findViewById(R.id.stma_interstitial_prize1);
		stma_interstitial_prize2 = (ImageButton) findViewById(R.id.stma_interstitial_prize2);
		stma_interstitial_prize3 = (ImageButton) findViewById(R.id.stma_interstitial_prize3);
		stma_interstitial_prize4 = (ImageButton) findViewById(R.id.stma_interstitial_prize4);
		stma_interstitial_prize5 = (ImageButton) findViewById(R.id.stma_interstitial_prize5);
		stma_interstitial_prize6 = (ImageButton) findViewById(R.id.stma_interstitial_prize6);
		
		// Only the two action buttons get listeners here, because the prize buttons have no
		// product to open yet.
		stma_interstitial_nothanks.setOnClickListener(this);
		stma_interstitial_continue.setOnClickListener(this);

		// Request the interstitial products, receiving a callback when they are available.
		Broker.getInterstitialProducts(getContext(), new Broker.OnGotInterstitialProducts() {
			
			@Override
			public void setInterstitialProducts(ArrayList<Product> products) {
				// The list is passed on unchecked; setProducts rejects null or short lists.
				InterstitialDialog.this.setProducts(products);
			}
		});				
	}

	
	/****************************************************************************************************/
	/**
	 * From OnClickListener
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		// Comparing view ids lets this single listener serve all eight buttons.
		if (id == R.id.stma_interstitial_nothanks) {
			dismiss();
		} else if (id == R.id.stma_interstitial_continue) {
			// Continue starts PrizedActivity from the dialog's context, then closes the dialog.
			Intent intent = new Intent(getContext(), PrizedActivity.class);
			getContext().startActivity(intent);
			
			dismiss();
		} else if (id == R.id.stma_interstitial_prize1) {
			// Prize n reads index n-1. The list is non-null here because the prize listeners are
			// attached only after the list is stored.
			showUrl(products.get(0).getClickUrl());			
			dismiss();
		} else if (id == R.id.stma_interstitial_prize2) {
			showUrl(products.get(1).getClickUrl());			
			dismiss();
		} else if (id == R.id.stma_interstitial_prize3) {
			showUrl(products.get(2).getClickUrl());			
			dismiss();
		} else if (id == R.id.stma_interstitial_prize4) {
			showUrl(products.get(3).getClickUrl());			
			dismiss();
		} else if (id == R.id.stma_interstitial_prize5) {
			showUrl(products.get(4).getClickUrl());			
			dismiss();
		} else if (id == R.id.stma_interstitial_prize6) {
			showUrl(products.get(5).getClickUrl());			
			dismiss();			
		}
	}
	

	/****************************************************************************************************/
	/**
	 * Shows the given URL in a browser window.
	 * 
	 * @param url The URL of the content to be shown in the browser.
	 */
	private void showUrl(String url) {
	    // ACTION_VIEW lets the system pick a handler for the URI's scheme, such as a browser for
	    // an http URL. startActivity throws ActivityNotFoundException if no handler exists.
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    getContext().startActivity(intent);
	}
	
	
	/**
	 * Displays the given products.
	 * 
	 * @param products A {@link ArrayList} collection of {@link Product} objects.
	 */
	private void setProducts(ArrayList<Product> products) {
		// Without six products, as after a failed request, the prize buttons stay without images
		// and listeners.
		if (products == null || products.size() < 6)
			return;
		// Stored only after the size check, so the indexes 0 to 5 used in onClick stay in range.
		this.products = products;

		// The button's current pixel width is used twice: to pick the product's image variant and
		// as the target width for the queued load.
		int width1 = stma_interstitial_prize1.getWidth();
		ImageLazyLoader.setBitmapQueued(getContext(), stma_interstitial_prize1, this.products.get(0).getMaxSize(width1).getUrl(), width1);
		// The listener is attached after the image is queued, so a prize button becomes clickable
		// only once its product exists.
		stma_interstitial_prize1.setOnClickListener(this);

		width1 = stma_interstitial_prize1.getWidth();
		ImageLazyLoader.setBitmapQueued(getContext(), stma_interstitial_prize1, this.products.get(0).getMaxSize(width1).getUrl(), width1);
		stma_interstitial_prize1.setOnClickListener(this);

		int width2 = stma_interstitial_prize2.getWidth();
		ImageLazyLoader.setBitmapQueued(getContext(), stma_interstitial_prize2, this.products.get(1).getMaxSize(width2).getUrl(), width2);		
		stma_interstitial_prize2.setOnClickListener(this);

		int width3 = stma_interstitial_prize3.getWidth();
		ImageLazyLoader.setBitmapQueued(getContext(), stma_interstitial_prize3, this.products.get(2).getMaxSize(width3).getUrl(), width3);		
		stma_interstitial_prize3.setOnClickListener(this);

		int width4 = stma_interstitial_prize4.getWidth();
		ImageLazyLoader.setBitmapQueued(getContext(), stma_interstitial_prize4, this.products.get(3).getMaxSize(width4).getUrl(), width4);
		stma_interstitial_prize4.setOnClickListener(this);
		
		int width5 = stma_interstitial_prize5.getWidth();
		ImageLazyLoader.setBitmapQueued(getContext(), stma_interstitial_prize5, this.products.get(4).getMaxSize(width5).getUrl(), width5);
		stma_interstitial_prize5.setOnClickListener(this);
		
		int width6 = stma_interstitial_prize6.getWidth();
		ImageLazyLoader.setBitmapQueued(getContext(), stma_interstitial_prize6, this.products.get(5).getMaxSize(width6).getUrl(), width6);
		// The last prize uses index 5, the sixth product that the size check guarantees.
		stma_interstitial_prize6.setOnClickListener(this);
	}
	
}
