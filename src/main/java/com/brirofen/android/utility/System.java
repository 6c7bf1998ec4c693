/*
 * Reads two device facts from a Context: the secure ANDROID_ID setting and the default display's
 * size in pixels. The class name hides java.lang.System wherever this class is imported.
 */
package com.brirofen.android.utility;

import android.content.Context;
import android.graphics.Point;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Facts about the device the SDK runs on.
 */
public class System {
	/**
	 * The device's Settings.Secure.ANDROID_ID, which the backend and the ad network use as the
	 * device id.
	 */
	public static String readDeviceId(Context context) {
		// The result is null when the setting is absent.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The default display's size in pixels.
	 */
	public static Point getScreenSize(Context context) {
		WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		window.getDefaultDisplay().getSize(size);
		return size;
	}
}
