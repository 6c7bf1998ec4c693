/*
 * Opens PrizedActivity from the intent that BriroFen.showPrizedWall starts, then drives its pages:
 * the two-column prize list that pages on scroll, the category menu and search, the points, the
 * product detail with its WebView, favorites, the games page, the tutorial, and recreation on a
 * configuration change. openWall builds the activity through an ActivityController kept in
 * controller, so tests can recreate it. It keeps the current activity in wall, which view, prize
 * and the other helpers read. Every step that loads prizes waits for an exact prize count and then
 * for the image loader to go idle, so no image work is left over for the next step or test.
 */
package com.brirofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The prize wall, opened as BriroFen.showPrizedWall opens it, against the stand-in server.
 */
public class PrizeWallTest extends SdkTestSupport {
	/**
	 * Kept so a test can call recreate. wall must then be reassigned, because view and prize read
	 * from wall, not from the controller.
	 */
	ActivityController<PrizedActivity> controller;
	PrizedActivity wall;

	/**
	 * Storing tutorial_status 1 in PrizedActivity's preferences skips the tutorial, while false
	 * leaves it to run. Only onCreate is made on the host, and the wall counts as open once its
	 * first page of ten labels and their images are in.
	 */
	PrizedActivity openWall(boolean tutorialDone) throws Exception {
		if (tutorialDone)
			context.getSharedPreferences(PrizedActivity.class.getName(), Context.MODE_PRIVATE).edit()
					.putInt("tutorial_status", 1).commit();
		Activity host = host();
		BriroFen.onCreate(host);
		BriroFen.showPrizedWall(host);
		Intent intent = shadowOf(host).getNextStartedActivity();
		controller = Robolectric.buildActivity(PrizedActivity.class, intent).setup();
		wall = controller.get();
		waitFor("first page", () -> labels(root(wall)).size() == 10);
		waitForImages();
		return wall;
	}

	View view(int id) {
		return wall.findViewById(id);
	}

	/**
	 * Returns the first TextView under root whose text matches exactly, hidden or not. On failure,
	 * the message lists only the shown texts.
	 */
	TextView text(View root, String text) {
		for (TextView view : findAll(root, TextView.class))
			if (view.getText().toString().equals(text))
				return view;
		throw new AssertionError("no text " + text + " in " + texts(root));
	}

	/**
	 * Waits for an exact count and then for the images, because newly added prize views start
	 * their own image loads.
	 */
	void waitForPrizes(int count) throws InterruptedException {
		waitFor(count + " prizes", () -> labels(root(wall)).size() == count);
		waitForImages();
	}

	@Test
	public void wallListsFirstCategoryInTwoColumnsWithBrandsAndImagesAndPagesOnScroll() throws Exception {
		openWall(true);
		ViewGroup left = (ViewGroup) view(R.id.stma_prizes_linear_left);
		ViewGroup right = (ViewGroup) view(R.id.stma_prizes_linear_right);
		assertTrue(left.getChildCount() > 0 && right.getChildCount() > 0);
		assertTrue(labels(root(wall)).containsAll(Arrays.asList("Amber", "Birch", "Cobalt", "Dune")));
		// Every prize view must hold a bitmap before the reset below, so the reload that follows
		// is what fills the first image again.
		waitFor("images", () -> findAll(root(wall), PrizeView.class).stream()
				.allMatch(prize -> ((BitmapDrawable) prize.getImageView().getDrawable()).getBitmap() != null));
		for (PrizeView prize : findAll(root(wall), PrizeView.class))
			prize.resetPrizeImage();
		findAll(root(wall), PrizesScrollView.class).get(0).reloadVisible();
		waitFor("reloaded image", () -> ((BitmapDrawable) prize(0).getImageView().getDrawable()).getBitmap() != null);
		waitForImages();

		View list = ((ViewGroup) view(R.id.stma_prized_prizes_ll)).getChildAt(0);
		View buttons = view(R.id.stma_prizes_buttons_ll);
		// Scrolling down from 100 to 200 hides the buttons and the points bar. A step back up to
		// 150 shows the buttons again.
		list.scrollTo(0, 100);
		list.scrollTo(0, 200);
		assertEquals(View.GONE, buttons.getVisibility());
		assertEquals(View.GONE, view(R.id.stma_prizes_points_rl).getVisibility());
		list.scrollTo(0, 150);
		assertEquals(View.VISIBLE, buttons.getVisibility());
		// The scroll also pages, and the list grows from the first page of 10 to 14 prizes.
		waitForPrizes(14);
	}

	@Test
	public void pickingACategoryInTheMenuShowsItsProducts() throws Exception {
		openWall(true);
		view(R.id.stma_prized_menu).performClick();
		View menu = view(R.id.stma_prized_menu_ll);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// The menu lists Search first, then the categories in the order the server gives them.
		assertEquals(Arrays.asList("Search", "Dresses", "Bags", "Watches"), texts(menu));

		text(menu, "Bags").performClick();
		// Picking a category closes the menu. Bags then has 4 products and Watches 3.
		assertEquals(View.GONE, menu.getVisibility());
		waitForPrizes(4);
		view(R.id.stma_prized_menu).performClick();
		text(menu, "Watches").performClick();
		waitForPrizes(3);
	}

	/**
	 * Opens the menu, taps its search entry, types fts into the SearchDialog and presses the given
	 * button. The looper is then idled so the dialog's posted work runs before the caller waits
	 * for prizes.
	 */
	void search(String fts, int button) throws Exception {
		view(R.id.stma_prized_menu).performClick();
		view(R.id.stma_prized_search_tv).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SearchDialog);
		((EditText) dialog.findViewById(R.id.stma_search_edit)).setText(fts);
		dialog.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchFiltersTheCategoryAndAnEmptySearchOrCancelShowsItWhole() throws Exception {
		openWall(true);
		search("SILK", R.id.stma_search_search);
		waitForPrizes(1);
		// An empty search, or cancel even with text typed, brings back the whole first category of
		// ten.
		search("", R.id.stma_search_search);
		waitForPrizes(10);
		search("linen", R.id.stma_search_search);
		waitForPrizes(1);
		search("linen", R.id.stma_search_cancel);
		waitForPrizes(10);

		// The list is driven directly here: it is switched to bags and reloaded, and then setFts
		// narrows it to the 2 products that match "tote".
		PrizesScrollView list = findAll(root(wall), PrizesScrollView.class).get(0);
		list.setCat("bags");
		list.resetProducts();
		list.retrieveProducts();
		list.setFts("tote");
		waitForPrizes(2);
	}

	@Test
	public void pointsFromTheBackendShowOnThePrizesAndFavoritesPages() throws Exception {
		AtomicBoolean credited = new AtomicBoolean();
		// 14810 is credited before the wall opens. The expected value is read back from the
		// server, so the check does not depend on the starting balance.
		Broker.setScore(context, "games-key", 14810, points -> credited.set(true));
		waitFor("credit", credited::get);
		String points = String.valueOf(server.getPoints(DEVICE_ID));
		openWall(true);
		// The prizes page fills its points after loading, and the favorites page then shows the
		// same value.
		waitFor("points", () -> ((TextView) view(R.id.stma_prizes_points_tv)).getText().toString().equals(points));
		assertEquals(points, ((TextView) view(R.id.stma_favorites_points)).getText().toString());
	}

	PrizeView prize(int index) {
		return findAll(root(wall), PrizeView.class).get(index);
	}

	WebView detailPage() {
		return (WebView) view(R.id.stma_prizedetail_webview);
	}

	@Test
	public void aPrizesDetailShowsItsPageAndCloseAndBackReturn() throws Exception {
		openWall(true);
		// Clicking the first prize shows the ProductView and loads the server base plus
		// "/click/101" in the detail's WebView.
		prize(0).performClick();
		ProductView detail = findAll(root(wall), ProductView.class).get(0);
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertEquals(server.getBase() + "/click/101", shadowOf(detailPage()).getLastLoadedUrl());
		View video = new View(wall);
		// onShowCustomView puts the given view on screen, and onHideCustomView brings the WebView
		// back.
		shadowOf(detailPage()).getWebChromeClient().onShowCustomView(video, () -> {});
		assertTrue(video.isShown());
		shadowOf(detailPage()).getWebChromeClient().onHideCustomView();
		assertTrue(detailPage().isShown());
		view(R.id.stma_prizedetail_close).performClick();
		assertEquals(View.GONE, detail.getVisibility());

		prize(1).performClick();
		// With two history entries, the first back steps the WebView back and keeps the detail
		// open. The second back closes the detail without finishing the activity.
		shadowOf(detailPage()).pushEntryToHistory(shadowOf(detailPage()).getLastLoadedUrl());
		shadowOf(detailPage()).pushEntryToHistory(server.getBase() + "/click/999");
		wall.onBackPressed();
		assertEquals(View.VISIBLE, detail.getVisibility());
		wall.onBackPressed();
		assertEquals(View.GONE, detail.getVisibility());
		assertFalse(wall.isFinishing());
	}

	/**
	 * Opens the detail of the prize at index and checks that the FavoriteAddDialog names its
	 * label. It then adds the prize, expects the toast and closes the detail, so the next call
	 * starts from the list again.
	 */
	void addToFavorites(int index) throws Exception {
		prize(index).performClick();
		view(R.id.stma_prizedetail_addtofavorite).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof FavoriteAddDialog);
		assertTrue(texts(dialog.getWindow().getDecorView()).contains(labels(root(wall)).get(index)));
		dialog.findViewById(R.id.stma_favoriteadd_add).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
		view(R.id.stma_prizedetail_close).performClick();
	}

	@Test
	public void favoritesAddedFromTheDetailAreStoredAndShownOnTheFavoritesPage() throws Exception {
		openWall(true);
		prize(0).performClick();
		view(R.id.stma_prizedetail_addtofavorite).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The add dialog shows "14800 points" for the first prize. Cancel stores nothing, so the
		// two calls below leave exactly 2 saved favorites.
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("14800 points"));
		dialog.findViewById(R.id.stma_favoriteadd_cancel).performClick();
		view(R.id.stma_prizedetail_close).performClick();
		addToFavorites(0);
		addToFavorites(1);
		SQLiteDatabase db = new StmaDbHelper(context).getReadableDatabase();
		assertEquals(2, new Favorites(db).getSavedFavorites().size());
		db.close();

		waitForImages();
		view(R.id.stma_prizes_prized_nextstars).performClick();
		View favoritesPage = view(R.id.stma_prized_favorites_rl);
		assertEquals(View.VISIBLE, favoritesPage.getVisibility());
		// The favorites page fills its rows after it opens, so the row count is polled.
		waitFor("favorites", () -> findAll(favoritesPage, FavoriteView.class).size() == 2);
		List<String> shown = texts(favoritesPage);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList(labels(root(wall)).get(0), "14800 points",
				labels(root(wall)).get(1), "More info")));

		// More info opens the first favorite's detail at "/click/101", and closing it returns to
		// the favorites page rather than the prizes page.
		text(favoritesPage, "More info").performClick();
		assertEquals(server.getBase() + "/click/101", shadowOf(detailPage()).getLastLoadedUrl());
		view(R.id.stma_prizedetail_close).performClick();
		assertEquals(View.VISIBLE, favoritesPage.getVisibility());
		view(R.id.stma_prized_favorites_back_iv).performClick();
		assertEquals(View.GONE, favoritesPage.getVisibility());

		// A list taken out of tutorial mode before its favorites are read shows them once they are.
		CountDownLatch hold = holdTasks();
		// The list is declared before the try so the lambda below can read it. The try always
		// assigns it, because its finally only releases the hold.
		FavoritesScrollView late;
		try {
			late = new FavoritesScrollView(wall);
			late.setTutorialMode(false);
		} finally {
			hold.countDown();
		}
		waitFor("late favorites", () -> findAll(late, FavoriteView.class).size() == 2);
		waitForImages();
	}

	@Test
	public void getPointsOpensTheOfferWall() throws Exception {
		openWall(true);
		view(R.id.stma_getpoints_ib).performClick();
		// The getpoints button shows an alert titled "Offer wall".
		AlertDialog offerWall = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offerWall.isShowing());
		assertEquals("Offer wall", shadowOf(offerWall).getTitle().toString());
	}

	@Test
	public void playGamesListsSevenGamesThatOpenTheirStorePageOrTheWebPage() throws Exception {
		openWall(true);
		view(R.id.stma_playgames_ib).performClick();
		GamesView games = findAll(root(wall), GamesView.class).get(0);
		assertEquals(View.VISIBLE, games.getVisibility());
		// Seven texts are shown before and after a configuration change is dispatched to the games
		// view.
		assertEquals(7, texts(games).size());
		games.dispatchConfigurationChanged(new Configuration(wall.getResources().getConfiguration()));
		assertEquals(7, texts(games).size());

		// Game 4 starts a store-page intent for its package.
		games.findViewById(R.id.stma_games_game4_ll).performClick();
		assertEquals("market://details?id=com.brirobex.SoloTrial",
				shadowOf(wall).getNextStartedActivity().getDataString());

		String web = "http://play.google.com/store/apps/details?id=com.tls.pancakemaker";
		// checkActivities(true) makes a start with no matching activity fail. Registering a
		// browser for the web address lets game 7's start go through, and the started intent
		// carries that address.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		shadowOf(wall.getApplication()).checkActivities(true);
		games.findViewById(R.id.stma_games_game7_ll).performClick();
		assertEquals(web, shadowOf(wall).getNextStartedActivity().getDataString());
	}

	@Test
	public void theFirstStartWalksFourTutorialStepsAndStoresThemAsDone() throws Exception {
		openWall(false);
		View overlay = view(R.id.stma_prizes_prized_tutorial_view);
		// With no stored tutorial_status, the overlay is hidden at first and appears after 1500 ms
		// of looper time. Each click then steps from image 1 to image 3.
		assertEquals(View.GONE, overlay.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		int[] images = { R.id.stma_prizes_prized_tutorial_1_image, R.id.stma_prizes_prized_tutorial_2_image,
				R.id.stma_prizes_prized_tutorial_3_image };
		for (int step = 0; step < 3; step++) {
			assertEquals(View.VISIBLE, overlay.getVisibility());
			assertEquals(View.VISIBLE, view(images[step]).getVisibility());
			overlay.performClick();
		}
		// The third click opens the favorites page with step 4 over it, showing the labelled
		// sample favorites and 14810 points.
		View favoritesPage = view(R.id.stma_prized_favorites_rl);
		assertEquals(View.VISIBLE, favoritesPage.getVisibility());
		assertEquals(View.VISIBLE, view(R.id.stma_prizes_tutorial_4_view).getVisibility());
		assertEquals("14810", ((TextView) view(R.id.stma_favorites_points)).getText().toString());
		assertTrue(texts(favoritesPage).containsAll(Arrays.asList("Red Label", "Green Label", "Violet Label")));
		// Posted work runs first, then the visible images are reloaded and awaited, so the sample
		// images finish before the tutorial is closed.
		shadowOf(Looper.getMainLooper()).idle();
		findAll(favoritesPage, FavoritesScrollView.class).get(0).reloadVisible();
		waitForImages();

		// Closing step 4 hides the favorites page and stores tutorial_status 1. After another 1500
		// ms, a click leaves the overlay hidden.
		view(R.id.stma_prizes_tutorial_4_view).performClick();
		assertEquals(View.GONE, favoritesPage.getVisibility());
		assertEquals(View.GONE, view(R.id.stma_prizes_tutorial_4_view).getVisibility());
		assertEquals(1, context.getSharedPreferences(PrizedActivity.class.getName(), Context.MODE_PRIVATE)
				.getInt("tutorial_status", 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		overlay.performClick();
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void aConfigurationChangeKeepsPageAndPointsWithoutFetchingThem() throws Exception {
		openWall(true);
		view(R.id.stma_playgames_ib).performClick();
		String points = ((TextView) view(R.id.stma_prizes_points_tv)).getText().toString();
		AtomicBoolean credited = new AtomicBoolean();
		// A credit of 5 goes to the server after the points are read. If the recreated wall
		// fetched the points again, the shown value would change.
		Broker.setScore(context, "games-key", 5, result -> credited.set(true));
		waitFor("credit", credited::get);

		// recreate returns a new activity, so wall is reassigned before any view lookup.
		wall = controller.recreate().get();
		waitFor("page", () -> findAll(root(wall), GamesView.class).get(0).getVisibility() == View.VISIBLE);
		waitForPrizes(10);
		assertEquals(points, ((TextView) view(R.id.stma_prizes_points_tv)).getText().toString());
		view(R.id.stma_prized_menu).performClick();
		// The recreated menu still lists the categories, with no need to fetch them again.
		assertEquals(Arrays.asList("Search", "Dresses", "Bags", "Watches"), texts(view(R.id.stma_prized_menu_ll)));
	}

	@Test
	public void backStepsToThePrizesPageAndThereClosesTheWall() throws Exception {
		openWall(true);
		view(R.id.stma_playgames_ib).performClick();
		// From the games page, back returns to the prizes page. Back on the prizes page finishes
		// the activity.
		wall.onBackPressed();
		assertEquals(View.GONE, findAll(root(wall), GamesView.class).get(0).getVisibility());
		assertFalse(wall.isFinishing());
		wall.onBackPressed();
		assertTrue(wall.isFinishing());
	}

	@Test
	public void aConfigurationChangeOnADetailKeepsItAndBackStillLeavesIt() throws Exception {
		openWall(true);
		prize(0).performClick();
		// After recreate, the detail of the first prize is still open with the same URL, and one
		// back closes it without leaving the wall.
		wall = controller.recreate().get();
		ProductView detail = findAll(root(wall), ProductView.class).get(0);
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertEquals(server.getBase() + "/click/101", shadowOf(detailPage()).getLastLoadedUrl());
		wall.onBackPressed();
		assertEquals(View.GONE, detail.getVisibility());
		assertFalse(wall.isFinishing());
		waitForImages();
	}

	@Test
	public void aWallOpenedWhileTheCategoriesAreStillOnTheirWayShowsAllProducts() throws Exception {
		// A CategoriesTask is set as Broker's pending categories task, so the wall opens while the
		// categories are still on their way. The menu then holds only Search.
		setStatic(Broker.class, "categoriesTask", new Broker.CategoriesTask(context, null));
		openWall(true);
		view(R.id.stma_prized_menu).performClick();
		assertEquals(Arrays.asList("Search"), texts(view(R.id.stma_prized_menu_ll)));
	}
}
