/*
 * Robolectric tests that share the singletons Guitar.INSTANCE, ShakeStrum.INSTANCE and
 * Settings.INSTANCE across all tests. Because of this, each test loads its chords again, and the
 * After hook resets the mute setting. Playback is observed through the shadow of the guitar's
 * private SoundPool. Chord strums play on another thread, so checks wait on the shadow's list of
 * played samples first. The crash test swaps the default uncaught-exception handler and restores
 * it in finally.
 */
package com.brirobex.Solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The guitar app's classes: the guitar, the strum sensor and the crash handler.
 */
@RunWith(RobolectricTestRunner.class)
public class SoloTest {
	Context context = RuntimeEnvironment.getApplication();
	Guitar guitar = Guitar.INSTANCE;

	@After
	public void restoreSettings() {
		// Only mMuteStrings is changed by these tests, so resetting it keeps a later test from
		// running with strings unmuted.
		SettingsActivity.Settings.INSTANCE.mMuteStrings = true;
	}

	ShadowSoundPool loadGuitar(String... chords) throws Exception {
		guitar.initialise(context);
		guitar.loadComponentsFromLayout(new ArrayList<String>(Arrays.asList(chords)));
		// mSoundPool is private and is reached by reflection; its shadow records every raw
		// resource played.
		Field pool = Guitar.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		return shadowOf((SoundPool) pool.get(guitar));
	}

	/**
	 * Waits until the strum thread has played the sample, then a little longer for any other. The
	 * pool's list of played samples may grow while it is read; such a look is taken again.
	 */
	void strummed(ShadowSoundPool pool, int lastSample) throws InterruptedException {
		// Polls up to 250 times at 20 ms, about five seconds, and then always waits 200 ms more so
		// that later samples can also land. A concurrent-modification retry skips the sleep but
		// still counts as a try. A timeout is not reported here; the asserts that follow fail
		// instead.
		for (int i = 0; i < 250; i++) {
			try {
				if (pool.wasResourcePlayed(lastSample))
					break;
			} catch (ConcurrentModificationException e) {
				continue;
			}
			Thread.sleep(20);
		}
		Thread.sleep(200);
	}

	@Test
	public void aChordPlaysTheSamplesOfItsStringsAndSkipsDisabledOnes() throws Exception {
		ShadowSoundPool pool = loadGuitar("x32010", "320003");
		guitar.playChord("x32010");
		// t24 is the chord's last played sample, so once strummed returns the whole strum has had
		// time to play.
		strummed(pool, R.raw.t24);
		// The x disables the first string, so its sample t0 must never appear.
		assertFalse(pool.wasResourcePlayed(R.raw.t0));
		for (int sample : new int[] { R.raw.t8, R.raw.t12, R.raw.t15, R.raw.t20, R.raw.t24 })
			assertTrue(pool.wasResourcePlayed(sample));
		assertEquals("t15", guitar.getIdFromStringAndFret(3, 0));
		assertEquals("t28", guitar.getIdFromStringAndFret(1, 4));
	}

	@Test
	public void aDisabledStringIsMutedOnlyWhenTheSettingsSaySo() throws Exception {
		ShadowSoundPool pool = loadGuitar("x32010");
		// The mute setting takes effect when a chord is loaded, so after mMuteStrings changes, the
		// chord is loaded again before the check.
		guitar.loadChord("x32010");
		assertTrue(guitar.isMuted(0));
		// Unlike playChord, playString is checked at once with no wait, so it plays on the calling
		// thread.
		guitar.playString(0);
		assertFalse(pool.wasResourcePlayed(R.raw.t0));

		SettingsActivity.Settings.INSTANCE.mMuteStrings = false;
		guitar.loadChord("x32010");
		assertFalse(guitar.isMuted(0));
		guitar.playString(0);
		assertTrue(pool.wasResourcePlayed(R.raw.t0));
	}

	@Test
	public void tiltingPastNinetyDegreesStrumsOnceWhileThePreferenceIsOn() throws Exception {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// init finds the added orientation sensor and records in the preferences that strumming on
		// tilt is available. It does not register a listener until the StrumOnAccelerometer
		// preference is on.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		ShakeStrum.INSTANCE.init(context);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		assertTrue(preferences.getBoolean("StrumOnAccelerometerAvailable", false));
		assertFalse(shadowOf(sensors).hasListener(ShakeStrum.INSTANCE));
		preferences.edit().putBoolean("StrumOnAccelerometer", true).commit();
		// Pending main-looper work runs before the listener is checked, so a registration made in
		// response to the preference change is in place.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(sensors).hasListener(ShakeStrum.INSTANCE));

		ShadowSoundPool pool = loadGuitar("320003");
		guitar.loadChord("320003");
		// values[1] of an orientation event is the pitch. Going from 10 to 95 crosses 90 degrees
		// once, and 120 stays past it, so exactly one strum and one playback of t3 are expected.
		for (float tilt : new float[] { 10, 95, 120 })
			ShakeStrum.INSTANCE.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(orientation)
					.setValues(new float[] { 0, tilt, 0 }).build());
		strummed(pool, R.raw.t27);
		assertEquals(1, pool.getResourcePlaybacks(R.raw.t3).size());

		preferences.edit().putBoolean("StrumOnAccelerometer", false).commit();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(sensors).hasListener(ShakeStrum.INSTANCE));
	}

	/**
	 * An activity that installs the crash handler and shows its dialog, as the app does.
	 */
	public static class Host extends Activity {
		/**
		 * Each activity owns its own CrashHandler, which builds the dialog for DIALOG_CRASHDUMP;
		 * any other id gets null.
		 */
		final CrashHandler handler = new CrashHandler();

		@Override
		protected Dialog onCreateDialog(int id) {
			return id == CrashHandler.DIALOG_CRASHDUMP ? handler.createCrashDumpDialog() : null;
		}
	}

	@Test
	public void aCrashIsSavedAndPassedOnThenShownAtTheNextInstallAndSentByMail() throws Exception {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		AtomicReference<Throwable> passedOn = new AtomicReference<Throwable>();
		// The recording handler becomes the previous default, so the CrashHandler installed next
		// can pass the crash on to it without the test process dying.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn.set(error));
		try {
			Host crashed = Robolectric.buildActivity(Host.class).setup().get();
			crashed.handler.install(crashed);
			RuntimeException crash = new IllegalStateException("strings tangled");
			// After install, the default handler is the CrashHandler, and calling it directly
			// simulates a crash on this thread.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, passedOn.get());
			File dump = crashed.getFileStreamPath("CrashDump.txt");
			assertTrue(Files.readString(dump.toPath()).contains("strings tangled"));
			// Removes this activity's handler before the next activity installs its own.
			crashed.handler.uninstall();

			Host next = Robolectric.buildActivity(Host.class).setup().get();
			// Install finds the saved dump, shows it in an alert and deletes the file, as the
			// three checks below show.
			next.handler.install(next);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(dialog).getMessage().toString().contains("strings tangled"));
			assertFalse(dump.exists());
			// The positive button starts a chooser whose EXTRA_INTENT is an ACTION_SEND intent
			// carrying the dump text.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent chooser = shadowOf(next).getNextStartedActivity();
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("strings tangled"));
			next.handler.uninstall();
		} finally {
			// Restoring the original handler in finally keeps a failed assertion from leaving the
			// recording handler in place for other tests.
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}
