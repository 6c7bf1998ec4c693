/*
 * Hosts a full-screen WebView and lets page JavaScript call back into Java code. A subclass must
 * call setInitialPath before onCreate reaches loadUrl, and must supply a command handler. The page
 * calls AB.doCommand(url): the URL's host names a method and its query parameters become a map,
 * and that method is invoked by reflection on the handler on the UI thread. Java drives the page
 * in the other direction by loading javascript: URLs. A progress dialog covers the still-hidden
 * WebView from onCreate until the first page finishes or the back key is handled.
 */
package com.dalretro.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import com.dalretro.core.CoreInfo;
import com.dalretro.util.Escaper;

public abstract class WebViewActivity extends Activity {
	/**
	 * Reveals the WebView when a page finishes, swaps in a blank gradient page on load errors, and
	 * keeps URLs with the ab: prefix from navigating.
	 */
	private final class PageClient extends WebViewClient {
		@Override
		public final void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);
			WebViewActivity.this.hideProgress();
			// The WebView is set invisible in onCreate and is only shown here, after the dialog is
			// dismissed.
			WebViewActivity.this.webView.setVisibility(View.VISIBLE);
		}

		@Override
		public final void onPageStarted(final WebView view, final String url,
				final Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public final void onReceivedError(final WebView view, final int errorCode,
				final String description, final String failingUrl) {
			Log.e("[DalreTro]", "WEBVIEW_ACTIVITY" + "Received error" + errorCode
					+ " for url:" + failingUrl);
			// The dialog cannot be cancelled, so the only way out is the Ok button, which also
			// finishes the activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			builder.setTitle("Network Problem");
			builder.setMessage("Can't not access the network, please try again")
					.setCancelable(false)
					.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			try {
				view.stopLoading();
			} catch (Exception ex) {
				Log.e("[DalreTro]", "WEBVIEW_ACTIVITY Could not stop loading: " + ex.getMessage());
			}

			try {
				view.clearView();
			} catch (Exception ex) {
				Log.e("[DalreTro]", "WEBVIEW_ACTIVITY Could not clear WebView: " + ex.getMessage());
			}
			// Replaces the failed page with a plain gradient page.
			view.loadData(
					Uri.encode("<html><body style='background-image: -webkit-gradient(radial, center center, 0, center center, 501, color-stop(0, #FFFFFF), color-stop(1, #00A3EF));'></body></html>"),
					"text/html", "UTF-8");
		}

		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {
			// Both sides are lowercased, so "ab:", "AB:" or "Ab:" URLs all return true and the
			// WebView does not load them; every other URL loads normally.
			return url.toLowerCase().startsWith("AB:".toLowerCase());
		}
	}

	static final FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

	private FrameLayout container;

	private CommandHandler commandHandler;

	private String initialPath;

	private ProgressDialog progressDialog;

	protected String currentPage;
	protected String previousPage;

	protected WebView webView = null;

	public WebViewActivity() {
		super();
	}

	private Command parseCommand(final Uri uri) {
		Command result = null;
		try {
			final String command = uri.getHost().replaceFirst("/", "");
			final List<NameValuePair> queryParams = URLEncodedUtils
					.parse(new URI(uri.toString().trim()), "UTF-8");
			final Map<String, String> params = new HashMap<String, String>();
			for (final NameValuePair pair : queryParams) {
				params.put(pair.getName(), pair.getValue());
			}
			result = new Command(command, params);
		} catch (final Exception e) {
			Log.e("[DalreTro]", "WEBVIEW_ACTIVITY" +
					"Exception handling command: " + uri.toString() + " - " + e.getMessage());
		}
		return result;
	}

	/**
	 * This method needs onCreate to have run first, because progressDialog is only created there.
	 */
	protected void hideProgress() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage("Loading...");
		// A window feature has to be requested before any content is added, which is why
		// addContentView comes later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		container = new FrameLayout(this);
		final LinearLayout webLayout = new LinearLayout(this);
		webView = new WebView(this);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new PageClient());
		webView.setWebChromeClient(new WebChromeClient() {
			public boolean onConsoleMessage(
					final android.webkit.ConsoleMessage consoleMessage) {
				// Returning false leaves console messages to the WebView's default handling.
				return false;
			}

			@Override
			public void onProgressChanged(final WebView view,
					final int newProgress) {
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		// Together with clearCache, this makes every page load come from the network and not from
		// a stale copy.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.clearCache(true);
		// Page scripts reach the binder as the global object AB.
		webView.addJavascriptInterface(new WebCommandBinder(), "AB");
		// Loading starts before the view is attached and while it is still hidden, so it depends
		// on initialPath having been set beforehand.
		webView.loadUrl(initialPath);
		webView.setLayoutParams(fillParams);
		webView.setVisibility(View.INVISIBLE);
		webView.setBackgroundColor(Color.parseColor("#000000"));
		webLayout.setPadding(0, 0, 0, 0);
		webLayout.addView(webView);
		container.addView(webLayout);
		addContentView(container, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		showProgress();
	}

	/**
	 * A page still loading leaves the progress dialog up; it goes with the activity.
	 */
	@Override
	protected void onDestroy() {
		hideProgress();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The back key steps back only if the subclass's showPreviousPage returns true; otherwise
		// it falls through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && showPreviousPage()) {
			hideProgress();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	protected void setCommandHandler(final CommandHandler commandHandler) {
		this.commandHandler = commandHandler;
	}

	protected void setInitialPage(final String initialPage) {
		this.currentPage = initialPage;
	}

	protected void setInitialPath(final String initialPath) {
		this.initialPath = initialPath;
	}

	protected void setProfile(final boolean loggedIn) {
		// The values come from the CoreInfo singleton, and signed is passed as the string 'true'
		// or 'false'.
		webView.loadUrl("javascript:setProfile({'device_guid':'"+ CoreInfo.getInstance().getGUID() +"','signed': '" + Boolean.toString(loggedIn) + "', 'username': '"+ Escaper.escape(CoreInfo.getInstance().getCachedUserEmail()) +"'});");
	}

	protected void showMessage(final String message, final boolean isDismissable, final String style, final boolean isOpaque) {
		webView.loadUrl("javascript:showMessage('" + Escaper.escape(message) + "', " + Boolean.toString(isDismissable) + ", '" + style + "', " + Boolean.toString(isOpaque) + ");");
	}

	protected void showPage(final String page) {
		// Only one step of history is kept: from "home", calling showPage("a") and then
		// showPage("b") leaves previousPage as "a".
		previousPage = currentPage;
		currentPage = page;
		webView.loadUrl("javascript:showPage('" + page + "');");
	}

	protected abstract boolean showPreviousPage();

	protected void showProgress() {
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * Pairs the method name taken from the URL host with its query parameters.
	 */
	private final class Command {
		private String command;
		private Map<String, String> params;

		public Command(final String command, final Map<String, String> params) {
			super();
			this.command = command;
			this.params = params;
		}

		public final String getCommand() {
			return command;
		}

		public final Map<String, String> getParams() {
			return params;
		}

	}

	/**
	 * The interface declares no methods; commands are resolved by reflection against the handler's
	 * runtime class.
	 */
	public interface CommandHandler {
	}

	public class WebCommandBinder {
		@JavascriptInterface
		public void doCommand(final String url) {
			WebViewActivity.this.runOnUiThread(new Runnable() {
				public final void run() {
					// If parsing returned null, or no handler was set, the calls below throw
					// NullPointerException; the generic catch logs it.
					final Command command = parseCommand(Uri.parse(url));
					try {
						// Calls the handler's public method named after the command, passing the query parameters
						final Method commandMethod = commandHandler.getClass()
								.getMethod(command.getCommand(), Map.class);
						// getMethod only finds public methods whose one parameter is declared
						// exactly as Map, so a handler taking HashMap never matches and the
						// NoSuchMethodException is logged.
						commandMethod.invoke(commandHandler,
								command.getParams());
					} catch (final NoSuchMethodException e) {
						Log.e("[DalreTro]", "WEBVIEW_ACTIVITY" +
								"NoSuchMethodException handling command : " + url
								+ " - " + e.getMessage());
					} catch (final Exception e) {
						Log.e("[DalreTro]", "WEBVIEW_ACTIVITY" +
								"Exception handling command: " + url + " - "
								+ e.getMessage());
					}
				}
			});
		}
	}
}
