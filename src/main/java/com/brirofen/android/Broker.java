/*
 * Holds static entry points that build catalog and backend URLs and start AsyncTasks. The tasks
 * fetch categories, product pages, interstitial products, and prize rate and points, and they post
 * game scores. Each starter method launches its task only while the matching static task field is
 * null, and each task clears that field in onPostExecute, so at most one task of each kind runs at
 * a time. Categories and interstitial products are also cached in static fields, so later calls
 * are answered from memory. Results reach callers through small callback interfaces on the UI
 * thread, and preloadPrizedWall chains categories, products and PreloadPrizedTask to fill the
 * local prize store.
 */
package com.brirofen.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.brirofen.android.com.HttpGetRequest;
import com.brirofen.android.com.HttpPostRequest;
import com.brirofen.android.utility.ImageLazyLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class Broker {

	/**
	 * The backend's and the catalog's addresses; the brirofen.secure_address and
	 * brirofen.catalog_address system properties point them elsewhere.
	 */
	private static final String SECURE_ADDRESS = System.getProperty("brirofen.secure_address",
			"https://api.example/services/mobile");
	private static final String CATALOG_ADDRESS = System.getProperty("brirofen.catalog_address",
			"http://api.shopstyle.com/api/v2");

	/**
	 * Cached category list, set only by CategoriesTask and only when it holds at least one
	 * category; getCategories answers from it on later calls.
	 */
	private static Categories categories;
	/**
	 * The category fetch that is running, or null; getCategories uses it as its in-flight guard.
	 */
	private static CategoriesTask categoriesTask;

	/**
	 * Each of these is non-null only while its task runs, and its starter method ignores new calls
	 * until onPostExecute clears it.
	 */
	private static PrizesDataTask prizesDataTask;
	private static ScoreTask scoreTask;
	private static ProductsTask productsTask;

	/**
	 * First product page of the first category, reused by every later getInterstitialProducts
	 * call; null until a fetch succeeds, and null again after a fetch finds no categories.
	 */
	private static ArrayList<Product> interstitialProducts;
	private static InterstitialProductsTask interstitialProductsTask;

	static String getSecureAddress() {
		return SECURE_ADDRESS;
	}

	static String getPriceRateUrl() {
		return getSecureAddress() + "/getpricerate";
	}

	static String getPointsUrl() {
		return getSecureAddress() + "/points";
	}

	/**
	 * A fetch starts only when nothing is cached and none is running. Otherwise the callback gets
	 * the cache at once, which is null while a first fetch is still running, and that caller is
	 * not called again when the fetch ends.
	 */
	static void getInterstitialProducts(Context context,
			OnGotInterstitialProducts gotInterstitialProducts) {
		if (interstitialProducts == null && interstitialProductsTask == null) {
			interstitialProductsTask = new InterstitialProductsTask(context,
					gotInterstitialProducts);
			interstitialProductsTask.execute();
		} else if (gotInterstitialProducts != null) {
			gotInterstitialProducts.setInterstitialProducts(interstitialProducts);
		}
	}

	static class InterstitialProductsTask extends
			AsyncTask<Object, Object, ArrayList<Product>> {

		private Context context;
		private OnGotInterstitialProducts gotInterstitialProducts;

		InterstitialProductsTask(Context context,
				OnGotInterstitialProducts gotInterstitialProducts) {
			this.context = context;
			this.gotInterstitialProducts = gotInterstitialProducts;
		}

		@Override
		protected ArrayList<Product> doInBackground(Object... params) {
			HttpGetRequest getRequest = new HttpGetRequest(getCategoriesAPI());
			getRequest.execute(context);
			String stringResponse = getRequest.getStringResponse();
			Categories categories = new Categories(stringResponse);
			// Without a category there is no first page; null leaves the cache empty for a later call.
			if (categories.getCategories().isEmpty())
				return null;
			
			getRequest = new HttpGetRequest(getProductsAPI(0, 6,
					categories.getCategories().get(0).getId(), ""));
			getRequest.execute(context);
			stringResponse = getRequest.getStringResponse();

			Products interstitialProductList = new Products(context,
					stringResponse);
			// The static cache is assigned here on the worker thread, and onPostExecute assigns
			// the same value again.
			interstitialProducts = interstitialProductList.getProducts();

			return interstitialProducts;
		}

		/**
		 * Runs on the UI thread; clearing the task field lets a later call start a new fetch
		 * whenever products is null.
		 */
		@Override
		protected void onPostExecute(ArrayList<Product> products) {
			if (gotInterstitialProducts != null) {
				gotInterstitialProducts.setInterstitialProducts(products);
			}
			interstitialProducts = products;
			interstitialProductsTask = null;
		}
	}

	static interface OnGotInterstitialProducts {
		abstract void setInterstitialProducts(ArrayList<Product> products);
	}

	/**
	 * Requests the catalog's category tree two levels deep as JSON, keyed by Constants.pid.
	 */
	static String getCategoriesAPI() {
		return CATALOG_ADDRESS + "/categories?pid=" + Constants.pid
				+ "&format=json" + "&suppressResponseCode=0" + "&depth=2";
	}

	/**
	 * Builds a product page URL sorted by popularity, adding cat and fts exactly as passed and
	 * only when they are non-empty. For example offset 0, limit 6, cat "abc" and fts "" give
	 * CATALOG_ADDRESS + "/products?pid=" + Constants.pid +
	 * "&format=json&suppressResponseCode=0&depth=2&offset=0&limit=6&sort=Popular&cat=abc".
	 */
	static String getProductsAPI(int offset, int limitStep, String cat,
			String fts) {
		String url = CATALOG_ADDRESS + "/products?pid="
				+ Constants.pid + "&format=json" + "&suppressResponseCode=0"
				+ "&depth=2" + "&offset=" + offset + "&limit=" + limitStep
				+ "&sort=Popular";
		if (cat != null && !cat.equals("")) {
			url = url + "&cat=" + cat;
		}
		if (fts != null && !fts.equals("")) {
			url = url + "&fts=" + fts;
		}
		return url;
	}

	/**
	 * Single-product lookup by catalog id; unlike the list URLs it adds no format or depth
	 * parameters.
	 */
	static String getProductAPI(String id) {
		return CATALOG_ADDRESS + "/products/" + id + "?pid="
				+ Constants.pid;
	}

	/**
	 * Product pages are never cached. A call made while another page is loading is dropped and its
	 * callback never runs, so a caller that pages must wait for setProducts before asking for the
	 * next offset.
	 */
	static void getProducts(Context context, int offset, int limitStep,
			String cat, String fts, OnGotProducts gotProducts) {
		if (productsTask == null) {
			productsTask = new ProductsTask(context, offset, limitStep, cat,
					fts, gotProducts);
			productsTask.execute();
		}
	}

	static class ProductsTask extends AsyncTask<Object, Object, Products> {

		private Context context;
		private int offset;
		private int limitStep;
		private String cat;
		private String fts;
		private OnGotProducts onGotProducts;
		private String stringResponse;

		ProductsTask(Context context, int offset, int limitStep, String cat,
				String fts, OnGotProducts onGotProducts) {
			this.context = context;
			this.offset = offset;
			this.limitStep = limitStep;
			this.cat = cat;
			this.fts = fts;
			this.onGotProducts = onGotProducts;
		}

		@Override
		protected Products doInBackground(Object... params) {
			HttpGetRequest getRequest = new HttpGetRequest(getProductsAPI(
					offset, limitStep, cat, fts));
			getRequest.execute(context);
			stringResponse = getRequest.getStringResponse();

			return new Products(context, stringResponse);
		}

		/**
		 * The callback runs before the guard is cleared, so a getProducts call made from inside
		 * setProducts is still ignored.
		 */
		@Override
		protected void onPostExecute(Products products) {
			if (onGotProducts != null) {
				onGotProducts.setProducts(products);
			}
			productsTask = null;
		}
	}

	static interface OnGotProducts {
		abstract void setProducts(Products products);
	}

	/**
	 * Starts a fetch when nothing is cached and none is running; otherwise it hands over the cache
	 * right away, which is null while the first fetch is still going.
	 */
	static void getCategories(Context context, OnGotCategories gotCategories) {
		if (categories == null && categoriesTask == null) {
			categoriesTask = new CategoriesTask(context, gotCategories);
			categoriesTask.execute();
		} else if (gotCategories != null) {
			gotCategories.setCategories(categories);
		}
	}

	static class CategoriesTask extends AsyncTask<Object, Object, Categories> {

		private Context context;
		private OnGotCategories onGotCategories;

		CategoriesTask(Context context, OnGotCategories onGotCategories) {
			this.context = context;
			this.onGotCategories = onGotCategories;
		}

		@Override
		protected Categories doInBackground(Object... params) {
			HttpGetRequest getRequest = new HttpGetRequest(getCategoriesAPI());
			getRequest.execute(context);
			String stringResponse = getRequest.getStringResponse();
			return new Categories(stringResponse);
		}

		/**
		 * The callback runs before the cache and the guard are updated, so it may receive an empty
		 * list, and a getCategories call made inside it receives null.
		 */
		@Override
		protected void onPostExecute(Categories categories) {
			if (onGotCategories != null) {
				onGotCategories.setCategories(categories);
			}
			// Only a list with categories is kept; after a failed parse the next call fetches again.
			if (!categories.getCategories().isEmpty())
				Broker.categories = categories;
			categoriesTask = null;
		}
	}

	static interface OnGotCategories {
		abstract void setCategories(Categories category);
	}

	/**
	 * Ignored while a previous fetch is running; when it runs, the callback always gets a rate and
	 * a points value, using the defaults where a request failed.
	 */
	static void getPrizedData(Context context, OnGotPrizesData onGotData) {
		if (prizesDataTask == null) {
			prizesDataTask = new PrizesDataTask(context, onGotData);
			prizesDataTask.execute();
		}
	}

	static class PrizesDataTask extends AsyncTask<Object, Object, PrizesData> {

		Context context;
		/**
		 * Defaults kept when a request fails or its reply lacks the key: a rate of 10000 and 0
		 * points.
		 */
		int rate = 10000;
		int points = 0;
		OnGotPrizesData onGotPrizesData;

		public PrizesDataTask(Context context, OnGotPrizesData onGotData) {
			this.context = context;
			onGotPrizesData = onGotData;
		}

		@Override
		protected PrizesData doInBackground(Object... params) {
			// The rate comes from a GET and the points from a POST carrying the device id. The two
			// requests are independent, so one can fall back to its default while the other
			// succeeds; a null response is caught like bad JSON.
			HttpGetRequest getRequest = new HttpGetRequest(getPriceRateUrl());
			getRequest.execute(context);
			String response = getRequest.getStringResponse();
			try {
				JSONObject jsonObj = new JSONObject(response);
				rate = jsonObj.getInt("rate");
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				Log.e(getClass().getName(), "response=" + response);
				e.printStackTrace();
			}

			HttpPostRequest postRequest = new HttpPostRequest(getPointsUrl());
			postRequest.addFormEntity("deviceid",
					com.brirofen.android.utility.System.readDeviceId(context));
			postRequest.execute(context);
			response = postRequest.getStringResponse();
			try {
				JSONObject jsonObj = new JSONObject(response);
				points = jsonObj.getInt("points");
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				Log.e(getClass().getName(), "response=" + response);
				e.printStackTrace();
			}

			PrizesData prizesData = new PrizesData();
			prizesData.rate = rate;
			prizesData.points = points;
			return prizesData;
		}

		@Override
		protected void onPostExecute(PrizesData prizesData) {
			if (onGotPrizesData != null) {
				onGotPrizesData.setPrizedData(prizesData.rate,
						prizesData.points);
			}
			prizesDataTask = null;
		}
	}

	/**
	 * Carries both values from the worker thread to onPostExecute.
	 */
	static class PrizesData {
		public int rate;
		public int points;
	}

	static interface OnGotPrizesData {
		abstract void setPrizedData(int rate, int points);
	}

	/**
	 * Posts one score per call; a call made while a post is pending is dropped without its
	 * callback.
	 */
	static void setScore(Context context, String gamesKey, long score,
			OnScore onScore) {
		if (scoreTask == null) {
			scoreTask = new ScoreTask(context, gamesKey, score, onScore);
			scoreTask.execute();
		}
	}

	static class ScoreTask extends AsyncTask<Object, Object, Boolean> {

		private Context context;
		private String gamesKey;
		private long score;
		private OnScore onScore;

		ScoreTask(Context context, String gamesKey, long score, OnScore onScore) {
			this.context = context;
			this.gamesKey = gamesKey;
			this.score = score;
			this.onScore = onScore;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean result = false;
			String deviceId = com.brirofen.android.utility.System.readDeviceId(context);

			HttpPostRequest postRequest = new HttpPostRequest(getSetScore());
			postRequest.addFormEntity("gameskey", gamesKey);
			postRequest.addFormEntity("deviceid", deviceId);
			postRequest.addFormEntity("score", String.valueOf(score));
			postRequest.execute(context);
			// Success depends only on isOk; the response body is read only to log a failure.
			if (postRequest.isOk()) {
				result = true;
			} else {
				Log.w(getClass().getName(), "response=" + postRequest.getStringResponse());
			}
			return result;
		}

		/**
		 * The guard is cleared before the callback, so setPoints may start the next score post.
		 * Success is reported as 100 points and failure as 0, whatever score was sent.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			scoreTask = null;
			if (onScore != null) {
				if (result) {
					onScore.setPoints(100);
				} else {
					onScore.setPoints(0);
				}
			}
		}
	}

	static interface OnScore {
		abstract void setPoints(long points);
	}

	/**
	 * Runs only until prizedLoaded is set. The chain is: categories, then saved to preferences,
	 * then the first 10 products of the first category, then PreloadPrizedTask. If categories
	 * arrive null or empty, the chain stops there.
	 */
	static void preloadPrizedWall(final Context context) {
		final BriroFen instance = BriroFen
				.getInstance(context);
		// The flag is set only at the end of PreloadPrizedTask, so a call made before that task
		// finishes can enter the chain again.
		if (!instance.prizedLoaded) {
			getCategories(context, new OnGotCategories() {
				@Override
				public void setCategories(Categories categories) {
					if (categories != null && !categories.getCategories().isEmpty()) {
						// The raw category JSON is stored on the shared instance and committed
						// synchronously to preferences before products are requested.
						instance.categoriesJson = categories.getJsonString();
						SharedPreferences prefs = context.getSharedPreferences(
								BriroFen.SOCIALTOKEN_PREFERENCES, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(BriroFen.SOCIALTOKEN_CATEGORIES,
								instance.categoriesJson);
						editor.commit();

						// Asks for ten products from offset 0 of the first category; a null fts
						// adds no search parameter.
						Broker.getProducts(context, 0, 10, categories
								.getCategories().get(0).getId(), null,
								new OnGotProducts() {
									@Override
									public void setProducts(Products products) {
										new PreloadPrizedTask(context, products)
												.execute();
									}
								});
					}
				}
			});
		}
	}

	/**
	 * Replaces the stored prizes with the given products, records that in preferences, then queues
	 * each prize image for the lazy loader, all on a worker thread.
	 */
	static class PreloadPrizedTask extends AsyncTask<Object, Object, Object> {
		private Context context;
		private Products products;
		private BriroFen briroFen;
		
		PreloadPrizedTask(Context context, Products products) {
			this.context = context;
			this.products = products;
			briroFen = BriroFen.getInstance(context);
		}

		@Override
		protected Object doInBackground(Object... params) {
			Prizes.delete(context);

			StmaDbHelper stmaDbHelper = new StmaDbHelper(context);
			SQLiteDatabase db = stmaDbHelper.getReadableDatabase();
			Prizes prizes = new Prizes(db);
			// The database is closed before addAll, which gets the context rather than this
			// database handle.
			db.close();
			prizes.addAll(context, products.getProducts());
			
			// The flag is set before the images are queued, so preloadPrizedWall stops starting
			// the chain while image queuing may still be under way.
			briroFen.prizedLoaded = true;
			SharedPreferences prefs = context.getSharedPreferences(
					BriroFen.SOCIALTOKEN_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(
					BriroFen.SOCIALTOKEN_PRIZEDPRELOADED,
					briroFen.prizedLoaded);
			editor.commit();
			
			// Queue each prize image, sized for the screen width
			int prizedCount = products.getProducts().size();
			int screenX = com.brirofen.android.utility.System.getScreenSize(context).x;
			for (int i = 0; i < prizedCount; i++) {
				Product product = products.getProducts().get(i);
				// The image URL comes from getMaxSize for the screen width in pixels, and the
				// loader gets the same width.
				String url = product.getMaxSize(screenX).getUrl();
				ImageLazyLoader.setBitmapQueued(context, null, url, screenX);
			}				
			
			return null;
		}
	}

	/**
	 * Backend endpoints are fixed paths under SECURE_ADDRESS.
	 */
	static String getTotalTicketUri() {
		return SECURE_ADDRESS + "/totalticket";
	}

	static String getLoginUri() {
		return SECURE_ADDRESS + "/login";
	}

	static String getRegisterUri() {
		return SECURE_ADDRESS + "/register";
	}
	
	static String getTopScoresUri() {
		return SECURE_ADDRESS + "/topscores";
	}
	
	static String getPlayStartUri() {
		return SECURE_ADDRESS + "/playstart";
	}

	static String getPlayStopUri() {
		return SECURE_ADDRESS + "/playstop";
	}
	
	/**
	 * The prize id is appended as a path segment, so id 7 gives SECURE_ADDRESS +
	 * "/prizepicture/7".
	 */
	static String getPrizePictureUri(int prizeId) {
		return SECURE_ADDRESS + "/prizepicture/" + prizeId;
	}
	
	static String getDeemableUri() {
		return SECURE_ADDRESS + "/deemable";
	}
	
	static String getRedeemUri() {
		return SECURE_ADDRESS + "/redeem";
	}

	static String getUpdateUri() {
		return SECURE_ADDRESS + "/update";
	}

	static String getGetAccountUri() {
		return SECURE_ADDRESS + "/getaccount";
	}

	static String getLogoutUri() {
		return SECURE_ADDRESS + "/logout";
	}

	static String getRegisterGuest() {
		return SECURE_ADDRESS + "/registerguest";
	}
	
	static String getSetScore() {
		return SECURE_ADDRESS + "/setscore";
	}
	
	static String getPrizeText() {
		return SECURE_ADDRESS + "/prizetext";
	}

	static String getPriceRate() {
		return SECURE_ADDRESS + "/getpricerate";
	}
}
