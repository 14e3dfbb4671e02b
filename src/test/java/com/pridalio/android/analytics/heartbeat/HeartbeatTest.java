/*
 * Starts both local servers with 45 as the heartbeat answer, logs in, then polls until the
 * heartbeat thread has used that interval. It checks the first heartbeat line: the path and the
 * appKey, did, countryCode and operatingSystem fields from DeviceInfo.
 */
package com.pridalio.android.analytics.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalrotor.host.HttpsStubServer;
import com.dalrotor.host.StubServer;
import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.util.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

    @Test
    public void userIdStartsHeartbeatTakingTheAnsweredInterval() throws Exception {
        StubServer.start();
        HttpsStubServer.start();
        HttpsStubServer.heartbeatSeconds = 45;
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameAnalytics.initialize(activity, "appkey", "company", "1.0");
        GameAnalytics.traceActivation(activity);
        GameAnalytics.setUserId("user1");

        final List<String> received = new ArrayList<String>();
        HeartBeatThread thread = null;
        // At most 600 rounds of 50 ms (30 s): it stops once a heartbeat arrived and a thread
        // exists whose interval is 45.
        for (int i = 0; i < 600 && (received.isEmpty() || thread == null || thread.intervalSeconds != 45); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            received.addAll(HttpsStubServer.takeReceived());
            // Read anew each round, since the manager's thread can still be null early on.
            thread = HeartBeatManager.getInstance().heartBeatThread;
        }
        final String did = DeviceInfo.getAdvertisingId();
        assertTrue(did.length() > 0);
        // The path's last segment must be the first character's code modulo 10; for example, "a"
        // (97) gives 7.
        assertEquals("heartbeat " + did.charAt(0) % 10 + " appKey=appkey did=" + did + " countryCode="
                + DeviceInfo.getCountryCode() + " operatingSystem=" + DeviceInfo.getOsName(), received.get(0));
        assertEquals(45, thread.intervalSeconds);
    }
}
