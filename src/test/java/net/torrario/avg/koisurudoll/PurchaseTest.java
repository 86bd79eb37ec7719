/*
 * Covers the purchase dialog opened from the title and the #buycheck command. The dialog test
 * reads each dialog through Robolectric's record of the latest dialog, and reads the store intent
 * from the activity's started intents. The check test forces the bought state, then shows that it
 * is cleared and stays cleared after a restart.
 */
package net.torrario.avg.koisurudoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The purchase dialog and the purchase check, which the stand-in always refuses.
 */
public class PurchaseTest extends GameDriver {
	/**
	 * Casts the latest recorded dialog, so it throws if that dialog is not an AlertDialog.
	 */
	AlertDialog dialog() {
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	@Test
	public void siteShowsThePurchaseDialog() {
		start();
		idle(2000);
		tap(400, 320);
		AlertDialog purchase = dialog();
		assertTrue(purchase.isShowing());
		assertEquals(avg.getStoreDlgMessage(0), shadowOf(purchase).getTitle().toString());
		purchase.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		Intent store = shadowOf(avg).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(avg.getStoreURL(), store.getDataString());
		// with no browser, the purchase page gives the error dialog, whose close reopens the dialog
		shadowOf(avg.getApplication()).checkActivities(true);
		tap(400, 320);
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(100);
		AlertDialog error = dialog();
		assertEquals(avg.getString(R.string.store_execute_error_dialog_message), shadowOf(error).getMessage().toString());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		AlertDialog again = dialog();
		// The dialog shown after the error is a new instance, not the error dialog reused.
		assertNotSame(error, again);
		assertEquals(avg.getStoreDlgMessage(0), shadowOf(again).getTitle().toString());
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertFalse(again.isShowing());
	}

	@Test
	public void theCheckRefusesAndTheTrialStays() throws Exception {
		start();
		idle(2000);
		// bought is forced true so that the check's refusal shows when it turns back to false.
		avg.authentication.bought = true;
		writeScript("b", "#buycheck x android", "#if b==0", "#set f1 1", "#endif");
		runScript("b");
		assertEquals(1, avg.localdata.flags.getLocalFlag(1));
		assertFalse(avg.authentication.bought);
		// The full teardown and a new start prove that the refusal was stored and not only held in
		// memory.
		controller.pause().stop().destroy();
		start();
		assertFalse(avg.authentication.bought);
	}
}
