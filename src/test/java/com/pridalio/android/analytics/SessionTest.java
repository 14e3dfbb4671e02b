/*
 * Walks one session through GameAnalytics. Activation before a user id refuses events. setUserId
 * releases the init, session and activation events, all carrying the common fields. Deactivation
 * refuses events again. With two activities, events are accepted until the last one is
 * deactivated. Error codes are compared as the exact numbers returned.
 */
package com.pridalio.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dalrotor.host.StubServer;
import com.pridalio.android.analytics.config.AppConfig;
import com.pridalio.android.analytics.util.DeviceInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void activationThenUserIdSendsInitSessionActivationAndDeactivation() throws Exception {
        StubServer.start();
        // launched with a pending campaign flag but no campaign id
        final Activity activity = Robolectric.buildActivity(Activity.class, new Intent().putExtra("pexe", "Y")).setup().get();
        assertEquals(0, GameAnalytics.initialize(activity, "appkey", "company", "1.0"));
        assertEquals(0, GameAnalytics.traceActivation(activity));
        assertNotNull(DeviceInfo.getLocale());
        // Before setUserId, traceLevel returns 32779 instead of 0.
        assertEquals(32779, GameAnalytics.traceLevel(3));

        assertEquals(0, GameAnalytics.setUserId("user1"));
        for (final String t : new String[] {"i", "s", "a"}) {
            // Sdk.event waits for each type in turn, so all three must reach the collector.
            assertCommonFields(Sdk.event(t));
        }
        assertNull(AppConfig.getInstance().get("pexe"));
        // the init event goes out on the first run only
        assertEquals("Y", PreferenceManager.getDefaultSharedPreferences(activity).getString("localInstallReferrersent", "N"));
        assertEquals(0, GameAnalytics.traceDeactivation(activity));
        final JSONObject deactivation = Sdk.event("d");
        assertCommonFields(deactivation);
        assertEquals(0, deactivation.getLong("du"));
        // After the only active activity leaves, the code is 32769, not the 32779 given before a
        // user id.
        assertEquals(32769, GameAnalytics.traceLevel(3));

        // two activities: events go on until the last one leaves
        final Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(0, GameAnalytics.traceActivation(activity));
        assertEquals(0, GameAnalytics.traceActivation(other));
        assertEquals(0, GameAnalytics.traceDeactivation(activity));
        // Still 0, because other remains active after activity is deactivated.
        assertEquals(0, GameAnalytics.traceLevel(3));
        assertEquals(0, GameAnalytics.traceDeactivation(other));
        // Refused only once both activations have been matched by deactivations.
        assertEquals(32769, GameAnalytics.traceLevel(3));
    }

    /**
     * Every listed key must be present. The identity fields must match initialize's arguments, the
     * test application's package, the logged-in user and the manifest's store.
     */
    static void assertCommonFields(final JSONObject event) throws Exception {
        for (final String key : "pv cid aid av pb rs did ip ts cc os app-uid uuid uid lc dnm cr osv tz store nw ex kv".split(" ")) {
            assertTrue(key + " in " + event, event.has(key));
        }
        assertEquals("appkey", event.getString("aid"));
        assertEquals("company", event.getString("cid"));
        assertEquals("com.dalrotor.lva", event.getString("pb"));
        assertEquals("user1", event.getString("uid"));
        assertEquals("GOOGLE", event.getString("store"));
        assertFalse(event.getString("did").isEmpty());
    }
}
