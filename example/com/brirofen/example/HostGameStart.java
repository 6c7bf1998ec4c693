/*
 * Runs the example host under Robolectric with native graphics against the local BackendServer,
 * using a fixed ANDROID_ID. It builds the activity through its whole setup and drains the main
 * looper so that posted work, such as the first dialog, has run. It then lays out and dumps two
 * windows: the host's decor view and the latest dialog's. For each window it prints the visible
 * texts and writes a PNG screenshot into target/.
 */
package com.brirofen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;

/**
 * Starts the example host game under Robolectric against the stand-in server, prints the texts of
 * each window that shows and writes its screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostGameStart {
	@Test
	public void start() throws Exception {
		System.out.println("Stand-in server: " + BackendServer.start().getBase());
		// utility.System.readDeviceId reads this setting, so the SDK sees the device id
		// example-device.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "example-device");
		HostGameActivity host = Robolectric.buildActivity(HostGameActivity.class).setup().get();
		// Runs the tasks that were posted to the main looper during setup; without this the dialog
		// may not exist yet.
		shadowOf(Looper.getMainLooper()).idle();
		show("host", host.getWindow().getDecorView());
		Dialog intro = ShadowDialog.getLatestDialog();
		System.out.println("Intro dialog showing: " + (intro != null && intro.isShowing()));
		// If no dialog was shown, intro is null and this line throws NullPointerException; the
		// line before only prints false.
		show("intro", intro.getWindow().getDecorView());
	}

	private static void show(String name, View window) throws Exception {
		DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		// EXACTLY specs force the window to the full screen size. A window that was never measured
		// and laid out has zero size and would draw nothing into the bitmap.
		window.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, screen.widthPixels, screen.heightPixels);
		System.out.println("Window " + name + ":");
		printTexts(window);
		// The PNG format is lossless, so the quality of 100 passed to compress has no effect.
		Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if target/
		// does not exist.
		try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screenshot: target/" + name + ".png");
	}

	private static void printTexts(View view) {
		// Depth-first walk over the window. A shown TextView, or a subclass such as Button, prints
		// its text. A group recurses into all of its children whatever its visibility, but
		// children of a hidden group fail isShown and so print nothing. Any other shown leaf
		// prints its class name.
		if (view instanceof TextView && view.isShown())
			System.out.println("  text: " + ((TextView) view).getText());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
		else if (view.isShown())
			System.out.println("  view: " + view.getClass().getSimpleName());
	}
}
