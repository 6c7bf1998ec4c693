/*
 * Tests the SDK's data layer against the server provided by SdkTestSupport, which also supplies
 * context, waitFor, waitForImages and taskRunning. Parsing covers categories, products, sizes and
 * brands, including partial input. It also covers Broker's URLs, its dropping of overlapping
 * product requests and its cached categories. Storage of products, prizes and favorites goes
 * through StmaDbHelper, and ImageLazyLoader's disk cache is driven through its .info files. The
 * two HTTP tests that need unusual answers start their own HttpServer on a free local port.
 */
package com.brirofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;

import com.brirofen.android.com.HttpGetRequest;
import com.brirofen.android.com.HttpPostRequest;
import com.brirofen.android.utility.ImageLazyLoader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The rules the jobs rest on: catalog parsing, sizes, URLs, requests, storage and image caching.
 */
public class CatalogTest extends SdkTestSupport {
	/**
	 * Cuts the favorites array from just after [ up to the comma that opens product 2, leaving the
	 * Red prize object with price 148.
	 */
	static final String PRODUCT = Constants.favoritesString.substring(1, Constants.favoritesString.indexOf(",{\"id\":2"));

	/**
	 * execute blocks on the calling thread, so the response text is ready when Products parses it.
	 */
	Products page(String cat) {
		HttpGetRequest request = new HttpGetRequest(Broker.getProductsAPI(0, 10, cat, null));
		request.execute(context);
		return new Products(context, request.getStringResponse());
	}

	@Test
	public void maxSizeIsTheWidestSizeAtLeastTheRequestedWidthElseASquareCopyOfTheOriginal() throws Exception {
		Product product = new Product(new JSONObject(PRODUCT));
		// The widths are 30, 120, 240, 90 and 300, and Original has none. Any request up to 300
		// gets IPhone, the widest; 301 exceeds every width, so a new Original size of 301 by 301
		// is made with the original URL.
		assertEquals("IPhone", product.getMaxSize(100).getSizeName());
		assertEquals(300, product.getMaxSize(300).getWidth());
		ImageSize copy = product.getMaxSize(301);
		assertEquals("Original", copy.getSizeName());
		assertEquals(301, copy.getWidth());
		assertEquals(301, copy.getHeight());
		assertTrue(copy.getUrl().endsWith("bf576995eb7644a741af5c9afd1e28b0_best.jpg"));
	}

	@Test
	public void badOrPartialJsonKeepsWhatParsedBeforeTheError() throws Exception {
		// Text that cannot be parsed gives an empty list but keeps the raw string.
		Categories none = new Categories("not json");
		assertTrue(none.getCategories().isEmpty());
		assertEquals("not json", none.getJsonString());
		// The 7 in the categories array is not an object, so parsing stops there and keeps the
		// root id and the one category read before it.
		Categories partial = new Categories("{\"metadata\":{\"root\":{\"id\":\"r\",\"name\":\"Root\"},\"maxDepth\":\"2\"},"
				+ "\"categories\":[{\"id\":\"a\",\"shortName\":\"A\",\"name\":\"All\",\"parentId\":\"r\"},7]}");
		assertEquals("r", partial.getId());
		assertEquals(1, partial.getCategories().size());
		// Without shortName, getName is null; the name field is not used in its place.
		Category noShortName = new Category(new JSONObject("{\"id\":\"a\",\"name\":\"All\"}"));
		assertEquals("a", noShortName.getId());
		assertNull(noShortName.getName());

		// total comes from metadata, not from the count parsed: 3 here, while the trailing 5 ends
		// the list after one product.
		Products products = new Products(context,
				"{\"metadata\":{\"offset\":0,\"limit\":10,\"total\":3},\"products\":[" + PRODUCT + ",5]}");
		assertEquals(3, products.getTotal());
		assertEquals(1, products.getProducts().size());
		assertEquals(0, new Products(context, "{\"products\":[]}").getProducts().size());
		JSONObject noImage = new JSONObject(PRODUCT);
		noImage.remove("image");
		assertEquals(1, new Products(context, "{\"metadata\":{\"offset\":0,\"limit\":10,\"total\":2},\"products\":["
				+ noImage + "," + PRODUCT + "]}").getProducts().size());

		// A missing price reads as 0 and the rest still parses: the brand gives the label, and
		// getMaxSize(1) returns the 300-wide IPhone size.
		Product noPrice = new Product(new JSONObject(PRODUCT.replace("\"price\":148,", "")));
		assertEquals(0, noPrice.getPrice());
		assertEquals("Red Label", noPrice.getLabel());
		assertEquals(300, noPrice.getMaxSize(1).getWidth());

		// A missing width or height reads as 0 while the other fields still parse.
		assertEquals(0, new ImageSize(new JSONObject("{\"sizeName\":\"Original\",\"url\":\"o.jpg\"}")).getWidth());
		ImageSize noWidth = new ImageSize(new JSONObject("{\"sizeName\":\"Small\",\"url\":\"s.jpg\",\"height\":4}"));
		assertEquals("s.jpg", noWidth.getUrl());
		assertEquals(0, noWidth.getHeight());
	}

	@Test
	public void productUrlsCarryCatAndFtsOnlyWhenGiven() {
		// Every URL starts at the server base. The products URL ends with offset, limit and
		// sort=Popular, followed by cat and fts only when they are given: an empty string leaves
		// either out, and a null fts does too.
		assertTrue(Broker.getCategoriesAPI().startsWith(server.getBase() + "/api/v2/categories?pid=" + Constants.pid));
		assertTrue(Broker.getProductsAPI(20, 10, "x", null).endsWith("&offset=20&limit=10&sort=Popular&cat=x"));
		assertTrue(Broker.getProductsAPI(0, 10, "", "").endsWith("&sort=Popular"));
		assertTrue(Broker.getProductsAPI(0, 10, "x", "silk").endsWith("&cat=x&fts=silk"));
		assertEquals(server.getBase() + "/services/mobile/getpricerate", Broker.getPriceRateUrl());
	}

	@Test
	public void anOverlappingProductsRequestIsDroppedAndCategoriesAreKeptOnceLoaded() throws Exception {
		AtomicInteger first = new AtomicInteger(-1);
		AtomicInteger second = new AtomicInteger(-1);
		// This second call starts while the first is still in flight and is dropped. Its callback
		// has not run by the time the first completes, and only the repeat call for watches gets
		// through.
		Broker.getProducts(context, 0, 10, "bags", null, products -> first.set(products.getProducts().size()));
		Broker.getProducts(context, 0, 10, "watches", null, products -> second.set(products.getProducts().size()));
		waitFor("first", () -> first.get() >= 0);
		assertEquals(4, first.get());
		assertEquals(-1, second.get());
		Broker.getProducts(context, 0, 10, "watches", null, products -> second.set(products.getProducts().size()));
		waitFor("second", () -> second.get() >= 0);
		assertEquals(3, second.get());

		AtomicReference<Categories> loaded = new AtomicReference<Categories>();
		Broker.getCategories(context, loaded::set);
		waitFor("categories", () -> loaded.get() != null);
		AtomicReference<Categories> again = new AtomicReference<Categories>();
		// Categories already loaded come back as the same object, and the callback runs before
		// getCategories returns, because again is read at once.
		Broker.getCategories(context, again::set);
		assertSame(loaded.get(), again.get());
	}

	@Test
	public void productsWithBrandsAndAllSizesSurviveTheDatabaseRoundTrip() throws Exception {
		Product product = page("bags").getProducts().get(0);
		// Only page() ran before this, so parsing the response has already stored each product.
		// Read back by id, the product must match field by field, including its brand and every
		// size.
		SQLiteDatabase db = new StmaDbHelper(context).getReadableDatabase();
		Product stored = new Product(db, String.valueOf(product.getId()));
		assertEquals(product.getName(), stored.getName());
		assertEquals(product.getClickUrl(), stored.getClickUrl());
		assertEquals(product.getPrice(), stored.getPrice());
		assertEquals("Dune", stored.getBrand().getName());
		assertEquals(product.getBrand().getUrl(), stored.getBrand().getUrl());
		for (int i = 0; i < product.getSizes().length; i++) {
			assertEquals(product.getSizes()[i].getSizeName(), stored.getSizes()[i].getSizeName());
			assertEquals(product.getSizes()[i].getWidth(), stored.getSizes()[i].getWidth());
			assertEquals(product.getSizes()[i].getUrl(), stored.getSizes()[i].getUrl());
		}
		db.close();

		db = new StmaDbHelper(context).getWritableDatabase();
		stored.delete(db);
		// After delete, reading the same id gives a Product with empty fields rather than
		// throwing.
		assertNull(new Product(db, String.valueOf(product.getId())).getName());
		db.close();
	}

	List<Long> ids(List<Product> products) {
		List<Long> ids = new ArrayList<Long>();
		for (Product product : products)
			ids.add(product.getId());
		return ids;
	}

	@Test
	public void prizesAndFavoritesKeepTheirProductsInOrder() throws Exception {
		ArrayList<Product> watches = page("watches").getProducts();
		SQLiteDatabase db = new StmaDbHelper(context).getReadableDatabase();
		// A fresh Prizes reads the stored page back in the order it was added, and Prizes.delete
		// then leaves a new database with none.
		new Prizes(db).addAll(context, watches);
		Prizes prizes = new Prizes(db);
		assertEquals(ids(watches), ids(prizes.getSavedPrizes()));
		assertEquals("Amber", prizes.getSavedPrizes().get(1).getLabel());
		assertTrue(prizes.exists(watches.get(2)));
		db.close();
		Prizes.delete(context);
		db = new StmaDbHelper(context).getWritableDatabase();
		assertTrue(new Prizes(db).getSavedPrizes().isEmpty());

		// Each add uses a new Favorites on the same database, so the final list proves that order
		// comes from the table: page items 2 then 0, as they were added.
		new Favorites(db).addToFavorites(db, watches.get(2));
		new Favorites(db).addToFavorites(db, watches.get(0));
		Favorites favorites = new Favorites(db);
		assertEquals(ids(List.of(watches.get(2), watches.get(0))), ids(favorites.getSavedFavorites()));
		assertTrue(favorites.exists(watches.get(0)));
		assertFalse(favorites.exists(watches.get(1)));
		db.close();
	}

	long downloadedTime() {
		File[] infos = context.getFilesDir().listFiles((dir, name) -> name.endsWith(".info"));
		try {
			// The second line of the first listed .info file is the download time in milliseconds.
			// With no file the time is 0, and with several files whichever is listed first wins.
			return infos.length == 0 ? 0 : Long.parseLong(Files.readAllLines(infos[0].toPath()).get(1));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	ImageView load(String url) throws Exception {
		ImageView view = new ImageView(context);
		// setBitmapQueued returns before the bitmap arrives, so the view is polled until a
		// drawable is set.
		ImageLazyLoader.setBitmapQueued(context, view, url, 0);
		waitFor("image", () -> view.getDrawable() != null);
		return view;
	}

	@Test
	public void imagesComeFromTheCacheUntilADayOldThenAreFetchedAgain() throws Exception {
		String url = server.getBase() + "/images/117_Small.jpg";
		load(url);
		// The .info file can appear after the view has its image, so the test waits for it
		// separately.
		waitFor("info", () -> downloadedTime() > 0);
		long downloaded = downloadedTime();
		// A second load within a day comes from the cache: the image is still 32 pixels wide and
		// the recorded time does not change.
		assertEquals(32, load(url).getDrawable().getIntrinsicWidth());
		waitForImages();
		Thread.sleep(300);
		assertEquals(downloaded, downloadedTime());

		File info = context.getFilesDir().listFiles((dir, name) -> name.endsWith(".info"))[0];
		// Two days back is past the one-day limit. The info file is rewritten with 0 on its first
		// line and this time on its second.
		long expired = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
		Files.writeString(info.toPath(), "0\n" + expired + "\n");
		load(url);
		// A new fetch records the current time, so any value after expired proves the image was
		// downloaded again.
		waitFor("new download", () -> downloadedTime() > expired);
	}

	/**
	 * A server of the test's own on 127.0.0.1 that answers every request with the handler.
	 */
	static HttpServer serve(HttpHandler handler) throws IOException {
		// Port 0 lets the system pick a free port, which base reads back; a backlog of 0 uses the
		// system default.
		HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		local.createContext("/", handler);
		local.start();
		return local;
	}

	static String base(HttpServer local) {
		return "http://127.0.0.1:" + local.getAddress().getPort();
	}

	@Test
	public void aPostAnsweredWithoutABodyLeavesNoText() throws Exception {
		HttpServer empty = serve(exchange -> {
			// A length of -1 sends the 204 with no body at all.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		try {
			HttpPostRequest post = new HttpPostRequest(base(empty) + "/setscore");
			post.addFormEntity("score", "5");
			post.execute(context);
			// The 204 counts as not OK, and the response text is null rather than an empty string.
			assertFalse(post.isOk());
			assertNull(post.getStringResponse());
		} finally {
			empty.stop(0);
		}
	}

	@Test
	public void imagesStillLoadAfterACancelAndACutDownloadIsNotKeptAsFresh() throws Exception {
		// Queues one image, waits up to 20 seconds for preloadTask to run, then calls the private
		// static cancel. A later load must still deliver its image.
		ImageLazyLoader.setBitmapQueued(context, new ImageView(context), server.getBase() + "/images/118_Small.jpg", 0);
		long end = System.currentTimeMillis() + 20000;
		while (!taskRunning("preloadTask") && System.currentTimeMillis() < end)
			Thread.sleep(5);
		Method cancel = ImageLazyLoader.class.getDeclaredMethod("cancel");
		cancel.setAccessible(true);
		cancel.invoke(null);
		assertEquals(32, load(server.getBase() + "/images/119_Small.jpg").getDrawable().getIntrinsicWidth());
		waitForImages();

		HttpServer cut = serve(exchange -> {
			exchange.getResponseHeaders().set("Last-Modified", "Mon, 14 Dec 2026 08:00:00 GMT");
			// Declares 1000 bytes but sends only 10, then throws, which ends the exchange partway
			// through the body.
			exchange.sendResponseHeaders(200, 1000);
			exchange.getResponseBody().write(new byte[10]);
			exchange.getResponseBody().flush();
			throw new IOException("cut off");
		});
		try {
			ImageLazyLoader.setBitmapQueued(context, new ImageView(context), base(cut) + "/images/9_Small.jpg", 0);
			waitFor("info", () -> context.getFileStreamPath("9_Small.jpg.info").exists());
			waitForImages();
			// The cut download still leaves an .info file, but its time line is 0, so a later load
			// finds it more than a day old and fetches the image again.
			assertEquals("0", Files.readAllLines(context.getFileStreamPath("9_Small.jpg.info").toPath()).get(1));
		} finally {
			cut.stop(0);
		}
	}
}
