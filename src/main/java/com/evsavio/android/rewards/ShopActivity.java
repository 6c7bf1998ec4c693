/*
 * Hosts the rewards shop in a web view. On start it asks mSingleton to initialize the shop for the
 * source id from the intent. It then loads either the consent page or the returned shop URL, with
 * this app's package name added as a query parameter. Each time the web view resumes, it runs a
 * page-side reset script.
 */
package com.evsavio.android.rewards;

import com.evsavio.android.net.URIUtils;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ShopActivity extends RewardsActivity {
	
	public static final String EXTRA_SOURCE_ID = "sourceId";

	public ShopActivity() {
		super(false, 15 * 60 * 1000);
	}

	@Override
	protected void loadInitialUrl() {		
		String sourceId = getIntent().getStringExtra(EXTRA_SOURCE_ID);
		
		mSingleton.initializeShop(sourceId, new ShopInitializationListener() {
			
			@Override
			public void onStatementsUnaccepted() {
				// Taken when the user has not yet accepted the statements, so the consent page is
				// shown instead of the shop.
				getWebView().loadUrl(EvsaVioClient.BASE_URL + "consent");
			}
			
			@Override
			public void onSuccess(String shopUrl) {
				loadShopUrl(shopUrl);
			}
			
			@Override
			public void onError(Throwable t) {
				notifyWebViewError("Error initializing shop", t);
			}
			
		});
	}
	
	final void loadShopUrl(String baseUrl) {
		String url;
		
		// Any failure here, including URI.create rejecting malformed text, is reported through
		// notifyWebViewError and nothing is loaded.
		try {
			URI uri = URI.create(baseUrl);
			// Relative URIs and opaque ones such as "mailto:a@b" are refused.
			if (!uri.isAbsolute() || uri.isOpaque()) {
				throw new IllegalArgumentException("Shop URL must be absolute and non-opaque");
			}
			
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("package", getPackageName()));
			
			URI augmentedUri = URIUtils.appendQuery(uri, URIUtils.buildQuery(params, true));
			url = augmentedUri.toString();
		} catch (Throwable t) {
			notifyWebViewError("Error constructing URL", t);
			return;
		}
		
		getWebView().loadUrl(url);
	}

	@Override
	protected void onWebViewResumed() {
		super.onWebViewResumed();
		
		// Runs after the base resume handling so the page is reset each time the web view comes
		// back.
		triggerReset();
	}
	
	private void triggerReset() {
		getWebView().loadUrl("javascript: PC.trigger('reset')");
	}

}
