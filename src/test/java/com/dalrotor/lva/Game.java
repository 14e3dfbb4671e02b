package com.dalrotor.lva;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalrotor.host.BillingService;
import com.dalrotor.host.HttpsStubServer;
import com.dalrotor.host.StubServer;
import com.dalrotor.lib.Cocos2dxActivity;
import com.google.android.gms.games.b_2;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The game's side of TiredBirds: commands in; what the game and the stand-ins receive out. */
final class Game {
	/** What the game received through the engine, and each line a stand-in received, as it came. */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** TiredBirds through onCreate and onResume. */
	static TiredBirds start() {
		return build().setup().get();
	}

	/** TiredBirds to build, with the stand-in servers running; out from here. */
	static ActivityController<TiredBirds> build() {
		StubServer.start();
		HttpsStubServer.start();
		// out is reset before System.out is redirected, so it holds only output from this build
		// on; autoflush makes each line show up in out as soon as it is printed.
		out.reset();
		System.setOut(new PrintStream(out, true));
		return Robolectric.buildActivity(TiredBirds.class);
	}

	/** The game sends a command; the main looper runs it. */
	static void command(final String line) {
		Cocos2dxActivity.blaCommand(line);
		// Only main-looper work is run here; background threads are not waited for, so use await
		// for their results.
		shadowOf(Looper.getMainLooper()).idle();
		collect();
	}

	/** Runs the main looper and waits until out holds expected, and the work it was part of is done. */
	static void await(final String expected) throws InterruptedException {
		await(expected, () -> out.toString().contains(expected));
	}

	/** Runs the main looper and the background work until the condition holds (fails after 30 s). */
	static void await(final String what, final BooleanSupplier condition) throws InterruptedException {
		// Collects after every failed check, so lines the servers receive late still count; the
		// condition is polled every 50 ms.
		for (long end = System.currentTimeMillis() + 30000; ; collect()) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The failure message carries everything in out so far.
			assertTrue("waited for " + what + " in\n" + out, System.currentTimeMillis() < end);
		}
	}

	private static void collect() {
		// Each received line is printed once, prefixed with where it arrived.
		StubServer.takeReceived().forEach(line -> System.out.println("server: " + line));
		HttpsStubServer.takeReceived().forEach(line -> System.out.println("https server: " + line));
		BillingService.takeReceived().forEach(line -> System.out.println("billing: " + line));
		b_2.takeReceived().forEach(line -> System.out.println("play games: " + line));
	}
}
