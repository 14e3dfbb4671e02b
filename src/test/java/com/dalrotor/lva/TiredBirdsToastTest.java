/*
 * Checks the toast commands end to end: Game sends each command, the stub servers record what
 * arrives, and assertEvent finds the newest collector event of a track type and compares its
 * fields. It covers login with push registration and heartbeat, the s and a events, the six trace
 * events, pause and resume, campaigns shown by command or through the login listener, and openurl
 * starting the browser.
 */
package com.dalrotor.lva;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.dalrotor.host.StubServer;
import com.pridalio.android.analytics.cache.PromotionViewManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TiredBirdsToastTest {

	/** Waits for the collector's event of type t, then checks its fields ("name=value ..."). */
	private static void assertEvent(final String t, final String fields) throws Exception {
		// This only waits for some event of type t to arrive; the fields are then read from the
		// newest such event StubServer kept.
		Game.await("server: collector t=" + t + " ");
		JSONObject event = null;
		for (final JSONObject kept : StubServer.events()) {
			// The loop keeps the last match, so a type logged twice is checked on its latest
			// event; with no match, event stays null and the field check throws.
			event = t.equals(kept.get("t")) ? kept : event;
		}
		for (final String field : fields.split(" ")) {
			// Each field is compared as text, e.g. pa=1.99 checks that
			// String.valueOf(event.get("pa")) equals "1.99".
			assertEquals(t + " " + field, field.split("=")[1], String.valueOf(event.get(field.split("=")[0])));
		}
	}

	@Test
	public void toastCommandsLogTheSessionItsEventsAndShowCampaigns() throws Exception {
		final ActivityController<TiredBirds> controller = Game.build().setup();
		final TiredBirds activity = controller.get();
		Game.command("toastlogin player1");
		// The push token request carries the push app key and the uid given to toastlogin.
		Game.await("https server: push token appKey=YOUR_TOAST_PUSH_APP_KEY uid=player1 token=");
		Game.await("https server: heartbeat ");
		assertEvent("s", "uid=player1");
		assertEvent("a", "uid=player1");

		Game.command("toastlv 5");
		Game.command("toastfriend 3");
		Game.command("toastpurchase gem100 1.99 5");
		Game.command("toastacquisition quest gold 100.5 5");
		Game.command("toastconsumption shop gold 50.5 5");
		Game.command("toastevt boss b1 x y 2.5 7");
		assertEvent("l", "lv=5");
		assertEvent("f", "fc=3");
		// The purchase command gives one price, which appears as both pa and uc, with KRW as the
		// currency.
		assertEvent("p", "ic=gem100 pa=1.99 uc=1.99 cur=KRW lv=5");
		assertEvent("ma", "us=quest ty=gold am=100.5 lv=5");
		assertEvent("mc", "us=shop ty=gold am=50.5 lv=5");
		assertEvent("e", "et=boss ec=b1 p1=x p2=y v=2.5 lv=7");

		controller.pause();
		// Pausing logs a d event, and resuming logs an a event again for the same user.
		assertEvent("d", "uid=player1");
		// out is cleared so the wait for the new a event cannot match the one logged at login.
		Game.out.reset();
		controller.resume();
		assertEvent("a", "uid=player1");

		final ViewGroup content = activity.findViewById(android.R.id.content);
		// All five promotions must be loaded before a campaign can be shown.
		Game.await("promotions loaded", () -> PromotionViewManager.getInstance().promotions.size() == 5);
		Game.command("toastcampaign stage_clear");
		// The campaign view is added to the content view beside the game's layout.
		assertEquals(2, content.getChildCount());
		Game.await("server: campaign exec promoId=2 ");
		// closed
		content.findViewById(2).performClick();
		assertEquals(1, content.getChildCount());
		// Calling the login listener directly shows the login adspace, which runs promotion 1.
		activity.toastLoginListener.onCampaignViewBuilt("login");
		assertEquals(2, content.getChildCount());
		Game.await("server: campaign exec promoId=1 ");
	}

	@Test
	public void openurlStartsTheBrowser() {
		final TiredBirds activity = Game.start();
		Game.command("openurl http://localhost:17080/images/icon.png");
		final Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost:17080/images/icon.png", browser.getDataString());
	}
}
