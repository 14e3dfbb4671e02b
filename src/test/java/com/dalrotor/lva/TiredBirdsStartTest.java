/*
 * Starts TiredBirds through onCreate and onResume with System.out captured into game, then checks
 * start-up: the paths handed to the native game, an ad fetched, the GL surface view layered under
 * a FrameLayout, the analytics app key, the promotion view listener, and billing set up only when
 * the billing service is installed.
 */
package com.dalrotor.lva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalrotor.host.BillingService;
import com.dalrotor.lib.Cocos2dxGLSurfaceView;
import com.pridalio.android.analytics.cache.PromotionViewManager;
import com.pridalio.android.analytics.config.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TiredBirdsStartTest {
	/** What the engine passed on to the native game. */
	private final ByteArrayOutputStream game = new ByteArrayOutputStream();

	/** TiredBirds through onCreate and onResume, with the main looper run. */
	private TiredBirds start() {
		// The real System.out is put back in finally, so later output goes to the console even if
		// setup throws.
		final PrintStream out = System.out;
		System.setOut(new PrintStream(game, true));
		try {
			final TiredBirds activity = Robolectric.buildActivity(TiredBirds.class).setup().get();
			// Idling the main looper lets the work posted during start-up run before the checks.
			shadowOf(Looper.getMainLooper()).idle();
			return activity;
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void appStarts() throws IOException {
		// The billing service is installed before start; the second test leaves it out.
		BillingService.install(RuntimeEnvironment.getApplication());
		final TiredBirds activity = start();
		// The start offset of the bpk.png asset inside the APK is the last value of the
		// nativeSetPaths line, after the package name and the source dir.
		final long offset = activity.getAssets().openFd("bpk.png").getStartOffset();
		assertTrue(game.toString().contains("nativeSetPaths com.dalrotor.lva " + activity.getApplicationInfo().sourceDir
				+ " " + offset + "\n"));
		assertTrue(game.toString().contains("nativeAddCommand1 onAdFetchCompleted \n"));
		// The first child of the content view is the game's layout, holding the GL surface view at
		// index 0 and the FrameLayout at index 1.
		final ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(layout.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertTrue(layout.getChildAt(1) instanceof FrameLayout);
		assertEquals("YOUR_TOAST_APP_KEY", AppConfig.getInstance().get("appId"));
		assertNotNull(PromotionViewManager.getInstance().listener);
		assertTrue(activity.billingHelper.c);
	}

	@Test
	public void billingIsNotSetUpWithoutTheStore() {
		final TiredBirds activity = start();
		assertFalse(activity.billingHelper.c);
		// Without the store installed, no service connection is left bound.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}
}
