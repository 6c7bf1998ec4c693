/*
 * Drives the calls a host game makes on BriroFen and Broker, and checks their effects in the SDK's
 * shared preferences, its database, the dialogs shown, the intents started and the point balance
 * the BackendServer keeps per device. Most tests start from startedHost. The onCreate, intro and
 * failed-preload tests build a bare host so that those calls are made under the test's own
 * control. Work that finishes after a call returns is awaited with waitFor. The intro test also
 * awaits the preload its onStart began, so that work does not run into a later test.
 */
package com.brirofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.widget.VideoView;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host game's calls: onCreate, onStart with the intro and the preload, and setScore.
 */
public class HostCallsTest extends SdkTestSupport {
	/**
	 * The page that both the intro's tap and the reward's collect button open.
	 */
	static final String STORE_PAGE = "market://details?id=com.brirofen.prized.android";

	/**
	 * The private preferences file named by BriroFen.SOCIALTOKEN_PREFERENCES, which holds the
	 * SDK's session keys.
	 */
	SharedPreferences preferences() {
		return context.getSharedPreferences(BriroFen.SOCIALTOKEN_PREFERENCES, Context.MODE_PRIVATE);
	}

	@Test
	public void onCreateClearsTheSessionAndRegistersTheDeviceWithTheAdNetwork() throws Exception {
		// Three keys are seeded. After onCreate the categories and preloaded keys are gone but
		// intro-played stays, so the session is cleared while the intro is still remembered.
		// commit writes the keys before onCreate runs.
		preferences().edit().putString(BriroFen.SOCIALTOKEN_CATEGORIES, "{}")
				.putBoolean(BriroFen.SOCIALTOKEN_PRIZEDPRELOADED, true)
				.putBoolean(BriroFen.SOCIALTOKEN_INTRO_PLAYED, true).commit();
		Activity host = host();
		BriroFen.onCreate(host);
		// The reset may not be done when onCreate returns, so it is polled. The other two keys are
		// checked only once the categories key is gone.
		waitFor("session reset", () -> !preferences().contains(BriroFen.SOCIALTOKEN_CATEGORIES));
		assertFalse(preferences().contains(BriroFen.SOCIALTOKEN_PRIZEDPRELOADED));
		assertTrue(preferences().getBoolean(BriroFen.SOCIALTOKEN_INTRO_PLAYED, false));

		BriroFen.showOfferWall(host);
		AlertDialog offerWall = ShadowAlertDialog.getLatestAlertDialog();
		// The offer wall's message carries the id that startFresh set as ANDROID_ID.
		assertTrue(shadowOf(offerWall).getMessage().toString().contains(DEVICE_ID));
	}

	@Test
	public void introPlaysOnceAndATapAfterItOpensThePrizedAppsStorePage() throws Exception {
		Activity host = host();
		BriroFen.onStart(host, "games-key");
		waitFor("intro", () -> ShadowDialog.getLatestDialog() instanceof IntroDialog);
		IntroDialog intro = (IntroDialog) ShadowDialog.getLatestDialog();
		VideoView video = (VideoView) intro.findViewById(R.id.stma_intro_video_vv);
		// The intro plays the raw resource stma_prized, whose id ends the video path after a
		// slash.
		assertTrue(shadowOf(video).getVideoPath().endsWith("/" + R.raw.stma_prized));
		// Before the video completes, the clickable view has no click listener, so performClick
		// returns false.
		assertFalse(intro.findViewById(R.id.stma_intro_clickable_v).performClick());

		// Robolectric plays no video, so completion is fired by hand through the listener the
		// shadow holds.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(intro.findViewById(R.id.stma_intro_clickable_v).performClick());
		assertEquals(STORE_PAGE, shadowOf(host).getNextStartedActivity().getDataString());
		assertFalse(intro.isShowing());
		waitForPreload();

		// A second onStart shows nothing new: the latest dialog is still the same intro. A
		// condition that is always true makes waitFor idle the looper once and return.
		BriroFen.onStart(host, "games-key");
		waitFor("tasks", () -> true);
		assertSame(intro, ShadowDialog.getLatestDialog());
	}

	@Test
	public void anAcceptedScoreIsCreditedAndShowsTheRewardWhoseCloseCallsTheListener() throws Exception {
		Activity host = startedHost("games-key");
		// The points are read before setScore, so the check below tests an increase of exactly
		// 500.
		long before = server.getPoints(DEVICE_ID);
		AtomicReference<DialogInterface> dismissed = new AtomicReference<DialogInterface>();
		BriroFen.setScore(host, 500, dismissed::set);
		waitFor("reward", () -> ShadowDialog.getLatestDialog() instanceof RewardDialog);
		Dialog reward = ShadowDialog.getLatestDialog();
		assertEquals(before + 500, server.getPoints(DEVICE_ID));
		// No text in the reward dialog contains a digit, so the credited amount is never named.
		assertFalse("names no amount", texts(reward.getWindow().getDecorView()).toString().matches(".*\\d.*"));

		reward.findViewById(R.id.stma_reward_close_b).performClick();
		waitFor("listener", () -> dismissed.get() != null);
		assertFalse(reward.isShowing());
		// The listener receives the reward dialog itself, and only after close has dismissed it.
		assertSame(reward, dismissed.get());
	}

	@Test
	public void collectOpensThePrizedAppsStorePageWhenTheAppIsMissing() throws Exception {
		Activity host = startedHost("games-key");
		// A null listener is accepted. No app answers to the prized package in the test
		// environment, so collect takes the store-page branch.
		BriroFen.setScore(host, 10, null);
		waitFor("reward", () -> ShadowDialog.getLatestDialog() instanceof RewardDialog);
		Dialog reward = ShadowDialog.getLatestDialog();
		reward.findViewById(R.id.stma_reward_collect_b).performClick();
		assertEquals(STORE_PAGE, shadowOf(host).getNextStartedActivity().getDataString());
		assertFalse(reward.isShowing());
	}

	@Test
	public void aScoreWithAnEmptyGamesKeyIsRefusedAndTheListenerGetsNull() throws Exception {
		Activity host = startedHost("");
		long before = server.getPoints(DEVICE_ID);
		AtomicReference<String> called = new AtomicReference<String>();
		// String.valueOf turns a null dialog into "null", so the reference becomes non-null and
		// waitFor can end. With an empty key, no dialog is shown and the balance stays the same.
		BriroFen.setScore(host, 500, dialog -> called.set(String.valueOf(dialog)));
		waitFor("listener", () -> called.get() != null);
		assertEquals("null", called.get());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(before, server.getPoints(DEVICE_ID));
	}

	@Test
	public void onStartPreloadsTheWallWhichThenShowsItsFirstPageWithoutFetching() throws Exception {
		Activity host = startedHost("games-key");
		// The preload run by startedHost has set the preloaded flag and saved ten prizes.
		assertTrue(preferences().getBoolean(BriroFen.SOCIALTOKEN_PRIZEDPRELOADED, false));
		SQLiteDatabase db = new StmaDbHelper(context).getReadableDatabase();
		assertEquals(10, new Prizes(db).getSavedPrizes().size());
		// The database is closed so its connection does not stay open into the next step.
		db.close();

		BriroFen.showPrizedWall(host);
		Intent intent = shadowOf(host).getNextStartedActivity();
		// The intent carries KEY_PRELOADED and the categories JSON. The activity therefore shows
		// its ten labels right after create, with no waitFor.
		assertTrue(intent.getBooleanExtra(PrizedActivity.KEY_PRELOADED, false));
		assertTrue(intent.getStringExtra(PrizedActivity.KEY_CATEGORIESJSON).contains("Dresses"));
		PrizedActivity wall = Robolectric.buildActivity(PrizedActivity.class, intent).create().get();
		assertEquals(10, labels(root(wall)).size());
		assertTrue(labels(root(wall)).contains("Birch"));
	}

	@Test
	public void aPreloadWhoseCategoriesFailedToParseStopsBeforeTheProducts() throws Exception {
		// Broker's categories cache is set to a Categories built from unparsable text.
		// preloadPrizedWall, called directly after onCreate, then stops before the products, so
		// the preloaded flag stays unset and no categories are stored.
		setStatic(Broker.class, "categories", new Categories("not json"));
		Activity host = host();
		BriroFen.onCreate(host);
		Broker.preloadPrizedWall(host);
		assertFalse(preferences().getBoolean(BriroFen.SOCIALTOKEN_PRIZEDPRELOADED, false));
		assertNull(preferences().getString(BriroFen.SOCIALTOKEN_CATEGORIES, null));
	}
}
