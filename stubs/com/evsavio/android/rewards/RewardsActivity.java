package com.evsavio.android.rewards;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * Stand-in for the rewards SDK's base screen, which is not to be had here: one WebView, filled by
 * the subclass's loadInitialUrl when created and told of each resume. Errors are shown to the
 * user as a toast.
 */
public abstract class RewardsActivity extends Activity {
	protected final EvsaVioClient mSingleton = EvsaVioClient.getInstance();
	private WebView mWebView;

	/**
	 * The real SDK's title and page expiry options; this stand-in has no title bar and keeps its
	 * page until the subclass replaces it.
	 */
	public RewardsActivity(boolean showTitle, long pageExpiryMillis) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		setContentView(mWebView);
		loadInitialUrl();
	}

	@Override
	protected void onResume() {
		super.onResume();
		onWebViewResumed();
	}

	protected abstract void loadInitialUrl();

	protected void onWebViewResumed() {
	}

	protected final WebView getWebView() {
		return mWebView;
	}

	protected void notifyWebViewError(String message, Throwable t) {
		Log.e(getClass().getName(), message, t);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
