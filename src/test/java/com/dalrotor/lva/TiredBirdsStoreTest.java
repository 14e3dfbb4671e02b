/*
 * Drives the in-app billing flow of TiredBirds against BillingService; each test starts the game
 * and first waits until billing reports subscriptions supported. buy sends the buy command,
 * answers the purchase screen behind the intent sender request, and returns what the game printed
 * after onActivityResult. The tests check that nothing owned, a cancelled buy and an unverified
 * purchase all end in nativeBuyItemCancel, and that owned items are reported through the inventory
 * listeners when bought, consumed or restored.
 */
package com.dalrotor.lva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation.ActivityResult;
import android.content.Intent;

import com.a.a.a.a.c;
import com.a.a.a.a.d;
import com.a.a.a.a.e;
import com.dalrotor.host.BillingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TiredBirdsStoreTest {
	private TiredBirds activity;

	@Before
	public void setUp() throws InterruptedException {
		BillingService.install(RuntimeEnvironment.getApplication());
		activity = Game.start();
		// Waiting for the subs support line makes sure billing setup has finished before any
		// command is sent.
		Game.await("billing: billing supported com.dalrotor.lva subs");
	}

	/** buy: the purchase flow (10001) for the sku; its purchase screen answers; what the game got after. */
	private String buy(final boolean pay) throws InterruptedException {
		Game.command("buy gem1");
		// The buy intent must have been answered with 0 before the intent sender request can be
		// read.
		Game.await("billing: buy intent com.dalrotor.lva gem1 -> 0");
		final ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		// The purchase flow uses request code 10001, and onActivityResult is later called with
		// that same code.
		assertEquals(10001, request.requestCode);
		final Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		final ActivityResult result = BillingService.purchaseScreen(screen, pay);
		// Cleared right before the result, so the returned text holds only what onActivityResult
		// printed.
		Game.out.reset();
		activity.onActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
		return Game.out.toString();
	}

	@Test
	public void nothingOwnedBuyCancelledOrUnverifiedEndsInCancel() throws InterruptedException {
		// Both consume and restore query the purchases and, with nothing owned, print no
		// nativeBuyItem line.
		for (final String command : new String[] {"consume gem1", "restore"}) {
			Game.out.reset();
			Game.command(command);
			Game.await("billing: purchases com.dalrotor.lva inapp -> 0 owned");
			assertFalse(Game.out.toString().contains("nativeBuyItem"));
		}

		// A cancel on the purchase screen is reported as nativeBuyItemCancel with the sku.
		assertEquals("nativeBuyItemCancel gem1\n", buy(false));
		// paid, but the Play Store's signature fails the key TiredBirds gives
		assertEquals("nativeBuyItemCancel gem1\n", buy(true));
		// now owned with that signature: the inventory is refused too
		Game.command("restore");
		// The refused inventory is reported as a cancel with an empty sku.
		Game.await("nativeBuyItemCancel \n");
	}

	@Test
	public void ownedItemIsReportedConsumedOrRestored() throws Exception {
		final d inventory = new d();
		// own returns the purchase data for gem1; its purchaseToken is what the consume line is
		// later awaited with.
		final String owned = BillingService.own("gem1");
		final e gem1 = new e(owned, "sig1");
		final e gem2 = new e("{\"productId\":\"gem2\",\"purchaseToken\":\"t2\"}", "sig2");
		inventory.b.put("gem1", gem1);
		inventory.b.put("gem2", gem2);
		final c ok = new c(0, "Inventory refresh successful.");
		// productId picks which owned item the buy listener reports, here gem1 with signature
		// sig1.
		activity.productId = "gem1";
		activity.buyInventoryListener.a(ok, inventory);
		assertTrue(Game.out.toString().endsWith("nativeBuyItem gem1 sig1 " + gem1.i + "\n"));

		activity.consumeInventoryListener.a(ok, inventory);
		// Consuming reaches the billing service with gem1's purchase token and answer 0.
		Game.await("billing: consume " + new JSONObject(owned).getString("purchaseToken") + " -> 0");

		Game.out.reset();
		// With an empty productId the consume listener reports both owned items, gem1 and gem2.
		activity.productId = "";
		activity.consumeInventoryListener.a(ok, inventory);
		assertTrue(Game.out.toString().contains("nativeBuyItem gem1 sig1 " + gem1.i + "\n"));
		assertTrue(Game.out.toString().contains("nativeBuyItem gem2 sig2 " + gem2.i + "\n"));
	}
}
