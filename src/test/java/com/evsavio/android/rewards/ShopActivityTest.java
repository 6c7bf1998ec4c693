/*
 * Tests ShopActivity against EvsaVioClient, which opens a shop only for a non-empty source id and
 * only once statements are accepted. Each test creates the activity with an optional source id
 * extra, then reads the WebView's last loaded URL or the latest toast. The accepted flag lives in
 * one shared client instance, so it is reset after every test.
 */
package com.evsavio.android.rewards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {
	/**
	 * The client is a single instance per process, so without this a flag set true in one test
	 * would carry into the next.
	 */
	@After
	public void unaccept() {
		EvsaVioClient.getInstance().setStatementsAccepted(false);
	}

	/**
	 * Only creates the activity, without start or resume; a null source id leaves the extra out of
	 * the intent.
	 */
	ActivityController<ShopActivity> start(String sourceId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class);
		if (sourceId != null)
			intent.putExtra(ShopActivity.EXTRA_SOURCE_ID, sourceId);
		return Robolectric.buildActivity(ShopActivity.class, intent).create();
	}

	String page(ShopActivity shop) {
		return shadowOf(shop.getWebView()).getLastLoadedUrl();
	}

	@Test
	public void aSourceIdOpensTheShopWithThePackageAndEachResumeResetsThePage() {
		EvsaVioClient.getInstance().setStatementsAccepted(true);
		ActivityController<ShopActivity> controller = start("source-7");
		// The shop URL from the client gets the app's package added as a query parameter.
		assertEquals(EvsaVioClient.BASE_URL + "shop/source-7?package=com.brirofen.android", page(controller.get()));
		controller.start().resume();
		// Resuming replaces the shop page with a JavaScript reset call.
		assertEquals("javascript: PC.trigger('reset')", page(controller.get()));
	}

	@Test
	public void unacceptedStatementsShowTheConsentPageAndAMissingSourceIdIsReported() {
		assertEquals(EvsaVioClient.BASE_URL + "consent", page(start("source-7").get()));
		// With no source id the client reports an error, which shows as this toast.
		start(null);
		assertEquals("Error initializing shop", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thePackageJoinsTheShopUrlsOwnQueryAndOnlyAbsoluteHierarchicalUrlsLoad() {
		// A null source id still yields an activity whose loadShopUrl can be called directly.
		ShopActivity shop = start(null).get();
		shop.loadShopUrl("https://shop.example/list?page=2#top");
		// The package follows the URL's own query after '&', and the fragment stays last.
		assertEquals("https://shop.example/list?page=2&package=com.brirofen.android#top", page(shop));
		shop.loadShopUrl("mailto:shop@mail.example");
		assertEquals("Error constructing URL", ShadowToast.getTextOfLatestToast());
		// Cleared so that the next toast check sees the error from the relative URL rather than
		// the one left over from mailto.
		ShadowToast.reset();
		shop.loadShopUrl("list/2");
		assertEquals("Error constructing URL", ShadowToast.getTextOfLatestToast());
		// Neither rejected URL replaced the page that loaded before them.
		assertEquals("https://shop.example/list?page=2&package=com.brirofen.android#top", page(shop));
	}
}
