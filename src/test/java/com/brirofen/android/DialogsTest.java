/*
 * Shows the SDK's dialogs directly on a host that has already made its onCreate and onStart calls
 * and finished its preload, then presses their buttons and checks what each one starts or shows
 * next. Every test begins from startedHost, which marks the intro as played, so no intro dialog
 * sits on top of the dialogs under test. Results are read through Robolectric shadows: the host's
 * next started intent, the latest dialog or alert dialog, and each dialog's showing or cancelable
 * state. A click whose effect is posted is followed by idling the main looper before the next
 * dialog is looked up.
 */
package com.brirofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The SDK's dialogs that no route reaches today, shown directly.
 */
public class DialogsTest extends SdkTestSupport {
	/**
	 * The prize buttons get their images only after the products arrive. Prize 3 opens its click
	 * page and dismisses the dialog, and continue starts PrizedActivity.
	 */
	@Test
	public void theInterstitialShowsSixPrizesThatOpenTheirPagesAndContinueOpensTheWall() throws Exception {
		Activity host = startedHost("games-key");
		InterstitialDialog dialog = new InterstitialDialog(host);
		// One opened while the products are on their way gets none, and its prizes stay inert.
		CountDownLatch hold = holdTasks();
		try {
			// The first dialog is shown while the hold is in place. The loop below waits for its
			// prize images only after the release.
			dialog.show();
			InterstitialDialog early = new InterstitialDialog(host);
			early.show();
			assertFalse(early.findViewById(R.id.stma_interstitial_prize1).hasOnClickListeners());
			early.dismiss();
		} finally {
			hold.countDown();
		}
		// All six buttons must have a drawable before any is clicked, so the click below acts on a
		// dialog whose products have arrived.
		int[] prizes = { R.id.stma_interstitial_prize1, R.id.stma_interstitial_prize2, R.id.stma_interstitial_prize3,
				R.id.stma_interstitial_prize4, R.id.stma_interstitial_prize5, R.id.stma_interstitial_prize6 };
		for (int prize : prizes) {
			ImageButton button = (ImageButton) dialog.findViewById(prize);
			waitFor("prize image", () -> button.getDrawable() != null);
		}
		dialog.findViewById(R.id.stma_interstitial_prize3).performClick();
		// The third prize maps to the server base plus "/click/103". getNextStartedActivity takes
		// the intent off the queue, so the continue check below sees only its own start.
		assertEquals(server.getBase() + "/click/103", shadowOf(host).getNextStartedActivity().getDataString());
		assertFalse(dialog.isShowing());

		// A fresh dialog is needed for continue, because the first one was dismissed by the prize
		// click.
		InterstitialDialog second = new InterstitialDialog(host);
		second.show();
		second.findViewById(R.id.stma_interstitial_continue).performClick();
		assertEquals(PrizedActivity.class.getName(),
				shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		assertFalse(second.isShowing());
	}

	/**
	 * The icon's "i" view closes the icon and opens an alert whose message is the congratulations
	 * string, and its positive button leads to a RewardDialog. The positive button of a second
	 * rewarded dialog then leads to the alert titled "Offer wall" instead, so the prized-app route
	 * is taken only once.
	 */
	@Test
	public void theRewardedIconLeadsToTheRewardedDialogWhoseYesShowsThePrizedAppOnceThenTheOfferWall()
			throws Exception {
		Activity host = startedHost("games-key");
		RewardedIconDialog icon = RewardedIconDialog.create(host);
		icon.show();
		icon.findViewById(R.id.stma_rewardedicon_i).performClick();
		assertFalse(icon.isShowing());
		AlertDialog rewarded = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.stma_congratulations), shadowOf(rewarded).getMessage().toString());

		rewarded.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's effect is posted, so the looper is idled before the latest dialog
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof RewardDialog);

		RewardedDialog.create(host, null).show();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Offer wall", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/**
	 * The negative button and a cancel both start PrizedActivity, and each start is taken off the
	 * queue in turn.
	 */
	@Test
	public void theRewardedDialogsNoAndCancelOpenThePrizeWall() throws Exception {
		Activity host = startedHost("games-key");
		RewardedDialog.create(host, null).show();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PrizedActivity.class.getName(),
				shadowOf(host).getNextStartedActivity().getComponent().getClassName());

		AlertDialog rewarded = RewardedDialog.create(host, null);
		rewarded.show();
		// cancel is used rather than dismiss, so the path checked here is the cancel path, not a
		// button.
		rewarded.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PrizedActivity.class.getName(),
				shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Only the redeem button sets isOk and keeps the typed email. Cancel leaves isOk false and
	 * getEmailString null.
	 */
	@Test
	public void redeemKeepsTheEmailOnlyWhenRedeemIsPressed() throws Exception {
		Activity host = startedHost("games-key");
		RedeemDialog redeem = new RedeemDialog(host);
		redeem.show();
		((EditText) redeem.findViewById(R.id.stma_redeem_email)).setText("player@mail.example");
		redeem.findViewById(R.id.stma_redeem_redeem).performClick();
		assertTrue(redeem.isOk());
		assertEquals("player@mail.example", redeem.getEmailString());

		RedeemDialog cancelled = new RedeemDialog(host);
		cancelled.show();
		cancelled.findViewById(R.id.stma_redeem_cancel).performClick();
		assertFalse(cancelled.isOk());
		assertNull(cancelled.getEmailString());
	}

	@Test
	public void theWaitDialogCannotBeCancelledAndTheMessageDialogAsksToCheckTheConnection() throws Exception {
		Activity host = startedHost("games-key");
		WaitDialog wait = WaitDialog.create(host);
		wait.show();
		assertFalse(shadowOf(wait).isCancelable());
		// The search runs from the decor view, so it counts every ProgressBar in the wait dialog's
		// window, and there must be exactly one.
		assertEquals(1, findAll(wait.getWindow().getDecorView(), ProgressBar.class).size());

		MessageDialog message = MessageDialog.create(host);
		message.show();
		assertTrue(shadowOf(message).isCancelable());
		assertEquals(context.getString(R.string.stma_please_check_connection), shadowOf(message).getTitle());
		assertNotNull(message.getWindow());
	}
}
