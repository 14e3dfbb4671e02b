package com.pridalio.android.analytics;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Looper;

import com.dalrotor.host.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Starts the SDK on an activity as the game does, and waits for what reaches the stand-in server. */
final class Sdk {
    /**
     * Only await adds to this list and nothing here clears it, so it keeps every line received
     * since the class was loaded.
     */
    static final List<String> lines = new ArrayList<String>();

    /** Initialises the SDK on a new activity, activates it and logs the user in. */
    static Activity login(final String userId) {
        StubServer.start();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameAnalytics.initialize(activity, "appkey", "company", "1.0");
        GameAnalytics.traceActivation(activity);
        GameAnalytics.setUserId(userId);
        // Returns only after the activation event reaches the collector, so the session's opening
        // events are already out.
        event("a");
        return activity;
    }

    /** Waits (running the main looper) until the condition holds. */
    static void await(final String what, final BooleanSupplier condition) {
        // Gives up after 30 s. Each round runs the main looper's posted work, sleeps 50 ms for
        // background threads, then collects what arrived, so a failure message lists it.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; server got " + lines);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            lines.addAll(StubServer.takeReceived());
        }
    }

    /** The last event of track type t the collector kept, once there is one. */
    static JSONObject event(final String t) {
        // last is called again after the wait, so a newer event of the same type may be returned.
        await("event " + t, () -> last(t) != null);
        return last(t);
    }

    /**
     * Gives the latest kept event of the type, or null when there is none.
     */
    static JSONObject last(final String t) {
        JSONObject found = null;
        for (final JSONObject event : StubServer.events()) {
            if (t.equals(event.optString("t"))) {
                found = event;
            }
        }
        return found;
    }

    /** Waits for a line the server received, starting with prefix. */
    static void line(final String prefix) {
        await(prefix, () -> lines.stream().anyMatch(l -> l.startsWith(prefix)));
    }
}
