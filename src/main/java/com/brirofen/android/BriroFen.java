/*
 * Static entry points that a host activity calls during its lifecycle, onCreate first and then
 * onStart with a games key. They clear cached prize-wall state, register the Aarki SDK, preload
 * the prize wall, show a one-time intro and report scores. A lazily built singleton holds the
 * current activity, the games key and the cached prize-wall data. A private preferences file
 * stores the login key, username, points and show-once flags. Score reporting, the intro and the
 * reward dialog are posted to the UI thread.
 */
package com.brirofen.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.aarki.Aarki;
import com.aarki.Aarki.AarkiListener;
import com.aarki.Aarki.Status;

public class BriroFen {
	static final String SOCIALTOKEN_PREFERENCES = "socialtoken_preferences";
	private static final String SOCIALTOKEN_LOGINSKEY = "socialtoken_loginskey";
	private static final String SOCIALTOKEN_USERNAME = "socialtoken_username";
	private static final String SOCIALTOKEN_POINTS = "socialtoken_points";
	static final String SOCIALTOKEN_LASTPLAYKEY = "socialtoken_lastplaykey";
	static final String SOCIALTOKEN_PRIZEDPRELOADED = "socialtoken_prizedpreloaded";
	/**
	 * Whether the prize wall's first page was cached; read from preferences only when the
	 * singleton is built, then forwarded to PrizedActivity.
	 */
	boolean prizedLoaded = false;
	static final String SOCIALTOKEN_CATEGORIES = "socialtoken_categories";
	/**
	 * Cached categories JSON, read together with prizedLoaded; it is null when nothing is stored.
	 */
	String categoriesJson;
	static final String SOCIALTOKEN_PRIZEDAPP_PLAYED = "socialtoken_prizedapp_played";
	static final String SOCIALTOKEN_INTRO_PLAYED = "socialtoken_intro_played";
	static final String SOCIALTOKEN_ERROR1POPPED = "socialtoken_error1popped";
	/**
	 * Set by onStart and sent with each score, so setScore needs onStart to have run first.
	 */
	String gamesKey;
	private IntroDialog introDialog;
	private Activity activity;
	private static BriroFen instance;

	/**
	 * The cached prize-wall values are read only when a context is given; with null they keep
	 * their defaults of false and null.
	 */
	private BriroFen(Context context) {
		if(context!=null) {
			Log.w(getClass().getName(), "Started without context!");
			SharedPreferences preferences = context.getSharedPreferences(SOCIALTOKEN_PREFERENCES, Context.MODE_PRIVATE);
			prizedLoaded = preferences.getBoolean(SOCIALTOKEN_PRIZEDPRELOADED, false);
			categoriesJson = preferences.getString(SOCIALTOKEN_CATEGORIES, null);				
		}
	}

	/**
	 * Builds the singleton on the first call that has a non-null context; a null context returns
	 * whatever instance exists, which may be null.
	 */
	static BriroFen getInstance(Context context) {
		if (instance==null && context!=null)
			instance = new BriroFen(context);
		return instance;
	}

	
	/**
	 * Clears the cached prize-wall keys before any instance reads them, then registers Aarki on
	 * the UI thread.
	 */
	public static void onCreate(Activity activity) {
		resetSession(activity);
		initAarki(activity);
	}

	/**
	 * The activity and key are stored first because getLoginsKey, setScore and showOfferWall read
	 * them from the singleton.
	 */
	public static void onStart(Activity activity, String key) {
		// Singleton instance
		BriroFen instance = getInstance(activity);
		// Save context
		instance.activity = activity;
		instance.gamesKey = key;
		// The prize wall's first page is fetched and stored ahead of its first opening.
		Broker.preloadPrizedWall(activity);
		// show intro

		showIntroDialog(activity);
	}

	public static void onStop(Context context) {
		// Not implemented
	}

	public static void setScore(final Activity activity, final long score, final DialogInterface.OnDismissListener onDismissListener) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Broker.setScore(activity, getInstance(activity).gamesKey, score, new Broker.OnScore() {
					
					@Override
					public void setPoints(long points) {
						// Any positive points show the reward dialog, which receives the listener.
						// Zero or negative points call the listener at once with a null dialog so
						// the caller still continues; points 0 leads straight to onDismiss(null).
						if(points>0)
							showReward(activity, onDismissListener);
						else if(onDismissListener!=null)
							onDismissListener.onDismiss(null);
					}
					
				});
				
			}
		});

	}

	/**
	 * The constructor reads these keys only when the singleton is first built, so clearing them
	 * here keeps a new instance from using a previous session's prize-wall cache.
	 */
	private static void resetSession(Context context) {
		// Reset in preferences.
		SharedPreferences preferences = context.getSharedPreferences(SOCIALTOKEN_PREFERENCES, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.remove(SOCIALTOKEN_CATEGORIES);
		editor.remove(SOCIALTOKEN_PRIZEDPRELOADED);
		editor.commit();
	}
	
	/**
	 * The context is unused; the key comes from the activity saved by onStart, and both null and
	 * empty mean logged out.
	 */
	boolean isLoggedIn(Context context) {
		String loginsKey = getLoginsKey();
		return loginsKey!=null&&!loginsKey.equals("");
	}

	void logout(Context context) {
		// Stores null, which isLoggedIn treats as logged out.
		setLoginsKey(context, null);
	}

	void setTicket(Context context, int points) {
		// Store in preferences.
		SharedPreferences preferences = context.getSharedPreferences(SOCIALTOKEN_PREFERENCES, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt(SOCIALTOKEN_POINTS, points);
		editor.commit();
	}

	int getToken(Context context) {
		// Read from preferences.
		SharedPreferences preferences = context.getSharedPreferences(SOCIALTOKEN_PREFERENCES, Context.MODE_PRIVATE);
		// Returns 0 when setTicket has never stored points.
		return preferences.getInt(SOCIALTOKEN_POINTS, 0);
	}
	
	String getLoginsKey() {
		// Uses the activity field, not a passed context, so onStart must have run first.
		SharedPreferences preferences = activity.getSharedPreferences(SOCIALTOKEN_PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getString(SOCIALTOKEN_LOGINSKEY, "");
	}

	void setLoginsKey(Context context, String loginsKey) {
		// Store in preferences.
		SharedPreferences preferences = context.getSharedPreferences(SOCIALTOKEN_PREFERENCES, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(SOCIALTOKEN_LOGINSKEY, loginsKey);
		editor.commit();
	}
	
	String getUsername(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SOCIALTOKEN_PREFERENCES, Context.MODE_PRIVATE);
		return preferences.getString(SOCIALTOKEN_USERNAME, null);
	}

	int getSuperRewardsPoints(Context context) {
		return 0;
	}

	private static void showRewardedIconDialog(Context context, OnDismissListener listener) {
		RewardedIconDialog dialog = RewardedIconDialog.create(context);
		dialog.setOnDismissListener(listener);
		dialog.show();
	}

	static void showRewardedDialog(Context context, OnDismissListener listener) {
		// Show dialog
		RewardedDialog.create(context, listener).show();
		
	}

	/**
	 * Shows RewardDialog only on the first call for this preferences file; the played flag is
	 * written right after, so later calls return false without showing anything.
	 */
	static boolean showPrizedAppDialog(Context context, OnDismissListener listener) {
		boolean didShow = false;
		SharedPreferences preferences = context.getSharedPreferences(SOCIALTOKEN_PREFERENCES, Context.MODE_PRIVATE);
		// Only if the prized app dialog has not been played yet
		if (!preferences.getBoolean(SOCIALTOKEN_PRIZEDAPP_PLAYED, false)) {

			new RewardDialog(context, listener).show();
			didShow = true;

			// Set prized app flag to played
			Editor editor = preferences.edit();
			editor.putBoolean(SOCIALTOKEN_PRIZEDAPP_PLAYED, true);
			editor.commit();
		}
		return didShow;
	}

	private static void showInterstitialDialog(Context context, OnDismissListener listener) {
		InterstitialDialog dialog = new InterstitialDialog(context);
		dialog.setOnDismissListener(listener);
		dialog.show();
	}

	private static void showIntroDialog(final Activity activity) {
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				SharedPreferences preferences = activity.getSharedPreferences(SOCIALTOKEN_PREFERENCES,
						Context.MODE_PRIVATE);
				// If intro already played
				if (preferences.getBoolean(SOCIALTOKEN_INTRO_PLAYED, false)) {
					// Nothing to show
				} else {
					BriroFen instance = getInstance(activity);
						// A new dialog is created only when none is showing, so repeated onStart
						// calls don't stack intros.
						if (instance.introDialog==null||!instance.introDialog.isShowing()) {
							instance.introDialog = new IntroDialog(activity); 
							instance.introDialog.show();
						}
				}
			}
		});
	}

	static void showPrizedWall(Context context) {
		BriroFen instance = getInstance(context);
		// Hands the cached preload flag and categories JSON to PrizedActivity as extras.
		context.startActivity(new Intent(context, PrizedActivity.class)
				.putExtra(PrizedActivity.KEY_PRELOADED, instance.prizedLoaded)
				.putExtra(PrizedActivity.KEY_CATEGORIESJSON, instance.categoriesJson));
	}

	static void initAarki(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Aarki.registerApp(activity, "YOUR_AARKI_APP_ID");
				// The Aarki user id is the device id read by the project's utility System class,
				// not java.lang.System.
				com.aarki.Aarki.setUserId(com.brirofen.android.utility.System.readDeviceId(activity));
			}
		});

	}


	static void showOfferWall(Activity activity) {
		// With a null activity the call falls back to the activity stored by onStart.
		Aarki.showAds(activity!=null ? activity:getInstance(activity).activity, "YOUR_AARKI_PLACEMENT_ID", new AarkiListener() {

			@Override
			public void onFinished(Status status) {
				// The result is not used
			}

		});
	}

	/**
	 * Can be called from any thread; the dialog is built and shown on the UI thread.
	 */
	static void showReward(final Activity activity, final OnDismissListener onDismissListener) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				new RewardDialog(activity, onDismissListener).show();
			}
		});
	}	
}
