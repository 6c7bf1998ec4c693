/*
 * Base for the Robolectric tests. Before each test, startFresh starts a BackendServer, sets the
 * device's ANDROID_ID to DEVICE_ID and resets the static state of BriroFen, Broker and
 * ImageLazyLoader by reflection, because those statics would otherwise carry over from test to
 * test. waitFor idles the main looper while it polls a condition, holdTasks blocks the task queue
 * behind a latch, and waitForImages and waitForPreload wait until the SDK's background work is
 * done. The view helpers walk a view tree depth-first to collect views, their shown texts and the
 * prize labels.
 */
package com.brirofen.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirofen.android.utility.ImageLazyLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

/**
 * Starts the stand-in server, gives the device an id and clears the SDK's process-wide state, so
 * each test starts as a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {
	/**
	 * Tests look up the device's points, and the text of the offer wall, by this id.
	 */
	static final String DEVICE_ID = "device-under-test";

	protected Context context;
	protected BackendServer server;

	@Before
	public void startFresh() throws Exception {
		// A new server each test, so point balances start over.
		server = BackendServer.start();
		context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		clearStatics(BriroFen.class);
		clearStatics(Broker.class);
		clearStatics(ImageLazyLoader.class);
	}

	/**
	 * Drops the cached objects and pending tasks that an earlier test left; the image loader's
	 * queues are emptied.
	 */
	private static void clearStatics(Class<?> type) throws IllegalAccessException {
		// Skipped fields are instance fields, finals, primitives and Pattern fields. Field.set
		// throws on a static final field, and a primitive cannot hold null.
		for (Field field : type.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.getType().isPrimitive()
					|| field.getType() == Pattern.class)
				continue;
			field.setAccessible(true);
			// ImageLazyLoader's collections are emptied in place rather than set to null, so the
			// loader keeps the same objects. Every other field is set to null.
			if (type == ImageLazyLoader.class && Collection.class.isAssignableFrom(field.getType()))
				((Collection<?>) field.get(null)).clear();
			else
				field.set(null, null);
		}
	}

	/**
	 * Sets one of the SDK's private static fields, as an earlier call would have left it.
	 */
	static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
		// getDeclaredField finds only fields the class itself declares. A wrong name throws
		// NoSuchFieldException to the test.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Runs the main looper until the condition holds; background tasks and the server run meanwhile.
	 */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline is 20 seconds. The looper is idled before each check so posted work runs,
		// and the 20 ms sleep lets background threads and the server progress. The condition is
		// tested before the deadline, so a condition that holds after the last idle still passes.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Holds the tasks queued from now on behind one that waits until the latch is counted down.
	 */
	static CountDownLatch holdTasks() {
		CountDownLatch hold = new CountDownLatch(1);
		// AsyncTask.execute queues on the serial executor, so tasks queued after this one wait
		// until the latch is released. The caller must count it down, or every later task stays
		// blocked.
		AsyncTask.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				// The interrupt flag is set again so it is not lost when the wait is cut short.
				Thread.currentThread().interrupt();
			}
		});
		return hold;
	}

	/**
	 * One of the image loader's private statics.
	 */
	static Object loaderField(String name) {
		// Reflection failures become AssertionError, so the helper can be used inside
		// BooleanSupplier lambdas, which cannot throw checked exceptions.
		try {
			Field field = ImageLazyLoader.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Whether the loader's task in the named field runs, from its execute to its end.
	 */
	static boolean taskRunning(String name) {
		// A null field, meaning no task yet or one cleared by startFresh, counts as not running.
		Object task = loaderField(name);
		if (task == null)
			return false;
		try {
			Field running = task.getClass().getDeclaredField("running");
			running.setAccessible(true);
			return (Boolean) running.get(task);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits until no image is queued, loading or downloading, so later page loads are not refused
	 * and no download of this test drops a later test's request for the same url. isProcessing
	 * counts only the queues.
	 */
	static void waitForImages() throws InterruptedException {
		BooleanSupplier idle = () -> {
			// All four checks are read under a lock on ImageLazyLoader.class, so they form one
			// view for any code that holds the same lock.
			synchronized (ImageLazyLoader.class) {
				return !ImageLazyLoader.isProcessing() && !taskRunning("preloadTask") && !taskRunning("downloadTask")
						&& ((Collection<?>) loaderField("urlList")).isEmpty();
			}
		};
		// The 200 ms pause and the looper idle let a finishing task post further work, such as
		// more images. The second wait catches anything that work queued.
		waitFor("images", idle);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		waitFor("images", idle);
	}

	/**
	 * Depth-first, with root included and hidden views counted. Results follow tree order.
	 */
	static <T extends View> List<T> findAll(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/**
	 * Waits until the preload that onStart began has stored the wall's first page and loaded its
	 * images, so none of its work runs into a later test.
	 */
	void waitForPreload() throws InterruptedException {
		waitFor("preload", () -> context.getSharedPreferences(BriroFen.SOCIALTOKEN_PREFERENCES, Context.MODE_PRIVATE)
				.getBoolean(BriroFen.SOCIALTOKEN_PRIZEDPRELOADED, false));
		waitForImages();
	}

	static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		for (TextView view : findAll(root, TextView.class))
			if (view.isShown() && view.getText().length() > 0)
				texts.add(view.getText().toString());
		return texts;
	}

	static List<String> labels(View root) {
		List<String> labels = new ArrayList<String>();
		// One label per PrizeView, read from its stma_prize_label, in tree order. Its size is the
		// count that the page waits compare.
		for (PrizeView prize : findAll(root, PrizeView.class))
			labels.add(((TextView) prize.findViewById(R.id.stma_prize_label)).getText().toString());
		return labels;
	}

	/**
	 * A bare host activity, created, started and resumed.
	 */
	static Activity host() {
		// setup runs create, start and resume, so the host is in the resumed state before any SDK
		// call.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * A host activity that has made the game's onCreate and onStart calls. The intro counts as
	 * played, so no intro dialog covers the test's own dialogs.
	 */
	Activity startedHost(String gamesKey) throws InterruptedException {
		// commit writes the flag before onCreate reads it. The preload wait leaves the prizes
		// saved and their images loaded before the test begins.
		context.getSharedPreferences(BriroFen.SOCIALTOKEN_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putBoolean(BriroFen.SOCIALTOKEN_INTRO_PLAYED, true).commit();
		Activity host = host();
		BriroFen.onCreate(host);
		BriroFen.onStart(host, gamesKey);
		waitForPreload();
		return host;
	}

	static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}
}
