/*
 * Drives WebViewActivity under Robolectric through a subclass that sets a start path, a start page
 * name and a command handler before the base onCreate runs. The tests read what the WebView last
 * loaded to see the start path and the javascript: calls made by showPage, setProfile and
 * showMessage, and the back key's return to the previous page. A command sent as a URL to
 * WebCommandBinder reaches the handler's greet method with decoded query values once the main
 * looper is idled. A load error opens a dialog whose button finishes the activity.
 */
package com.dalretro.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.dalretro.core.CoreInfo;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
	/**
	 * Keeps the parameters of the last greet command for the test to read; the field stays null
	 * until a greet arrives.
	 */
	public static class Commands implements WebViewActivity.CommandHandler {
		Map<String, String> greeted;

		public void greet(Map<String, String> params) {
			greeted = params;
		}
	}

	/**
	 * The caller's part: a page with its initial path, its command handler and its way back.
	 */
	public static class Page extends WebViewActivity {
		final Commands commands = new Commands();

		/**
		 * The setters come before super.onCreate so that path, page and handler are in place when
		 * the base onCreate runs.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setInitialPath("file:///android_asset/home.html");
			setInitialPage("home");
			setCommandHandler(commands);
			super.onCreate(savedInstanceState);
		}

		@Override
		protected boolean showPreviousPage() {
			if (previousPage == null)
				return false;
			showPage(previousPage);
			return true;
		}
	}

	/**
	 * JUnit makes a new test instance per test method, so each test gets its own activity, already
	 * taken through setup.
	 */
	Page page = Robolectric.buildActivity(Page.class).setup().get();

	/**
	 * Both the start path and every javascript: page call show up as the WebView's last loaded
	 * URL.
	 */
	String lastScript() {
		return shadowOf(page.webView).getLastLoadedUrl();
	}

	@Test
	public void thePageLoadsItsPathAndItsCommandsReachTheHandler() {
		assertEquals("file:///android_asset/home.html", lastScript());
		page.new WebCommandBinder().doCommand("ab://greet?name=Ann&team=Red%20Sox");
		// The handler is checked only after the main looper has run whatever the command posted to
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ann", page.commands.greeted.get("name"));
		assertEquals("Red Sox", page.commands.greeted.get("team"));
		// A command with no matching method is sent and idled with no assertion, so the test only
		// requires that it does not throw.
		page.new WebCommandBinder().doCommand("ab://missing?x=1");
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backShowsThePreviousPageAndProfileMessageAndPageCallsReachThePage() {
		page.showPage("scores");
		assertEquals("javascript:showPage('scores');", lastScript());
		// Back after showing scores brings home back, so previousPage held home; onKeyDown still
		// returns false here.
		assertFalse(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("javascript:showPage('home');", lastScript());

		page.setProfile(false);
		// Only the prefix is checked: the device id from CoreInfo, then signed as the string
		// 'false'.
		assertTrue(lastScript().startsWith("javascript:setProfile({'device_guid':'" + CoreInfo.getInstance().getGUID()
				+ "','signed': 'false'"));
		page.showMessage("It's 100% \"done\"\n", true, "info", false);
		// The apostrophe, double quotes and newline arrive backslash-escaped, and the percent sign
		// as a unicode escape, inside the quoted JavaScript argument.
		assertEquals("javascript:showMessage('It\\'s 100\\u0025 \\\"done\\\"\\n', true, 'info', false);", lastScript());
	}

	@Test
	public void aLoadErrorShowsADialogWhoseOkClosesThePage() {
		// The error goes straight to the WebView's client with code -2 for the start path; the
		// dialog is then read as the latest one shown.
		shadowOf(page.webView).getWebViewClient().onReceivedError(page.webView, -2, "down", "file:///android_asset/home.html");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Network Problem", shadowOf(dialog).getTitle().toString());
		// Finishing is checked only after the looper has run the work of the negative button's
		// click.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
	}
}
