package com.aarki;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Stand-in for the Aarki ad SDK, which is not to be had here. It keeps the registration and the
 * user id, and its offer wall is a plain dialog with no offers; closing it reports OK.
 */
public class Aarki {
	public enum Status { OK, AppNotRegistered }

	public interface AarkiListener {
		void onFinished(Status status);
	}

	private static String appId;
	private static String userId;

	public static void registerApp(Activity activity, String appId) {
		Aarki.appId = appId;
	}

	public static void setUserId(String userId) {
		Aarki.userId = userId;
	}

	public static void showAds(Activity activity, String placementId, final AarkiListener listener) {
		if (appId == null) {
			listener.onFinished(Status.AppNotRegistered);
			return;
		}
		new AlertDialog.Builder(activity).setTitle("Offer wall")
				.setMessage("Ad network stand-in: no offers for user " + userId + " at " + placementId)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						listener.onFinished(Status.OK);
					}
				}).show();
	}
}
