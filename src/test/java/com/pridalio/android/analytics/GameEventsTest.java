/*
 * Sends each of the six game event types after login and checks that each reaches the collector
 * under its track type with the values passed. assertFields waits for the latest event of a type,
 * then compares every expected name=value pair with the String.valueOf text of that JSON field.
 */
package com.pridalio.android.analytics;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameEventsTest {

    @Test
    public void eachGameEventReachesCollectorWithItsValues() throws Exception {
        Sdk.login("user1");
        assertEquals(0, GameAnalytics.traceLevel(7));
        assertEquals(0, GameAnalytics.traceFriendCount(12));
        assertEquals(0, GameAnalytics.tracePurchase("gem", 1.5f, 0.5f, "KRW", 7));
        assertEquals(0, GameAnalytics.traceMoneyAcquisition("quest", "gold", 100.25f, 7));
        assertEquals(0, GameAnalytics.traceMoneyConsumption("upgrade", "gold", 40.5f, 7));
        assertEquals(0, GameAnalytics.traceEvent("boss", "b1", "x", "y", 2.5f, 7));

        assertFields("l", "lv=7");
        assertFields("f", "fc=12");
        // 1.5, 0.5, 100.25 and 40.5 are exact in binary, so their text reads the same whether
        // stored as float or double.
        assertFields("p", "ic=gem pa=1.5 uc=0.5 cur=KRW lv=7");
        assertFields("ma", "us=quest ty=gold am=100.25 lv=7");
        assertFields("mc", "us=upgrade ty=gold am=40.5 lv=7");
        assertFields("e", "et=boss ec=b1 p1=x p2=y v=2.5 lv=7");
    }

    static void assertFields(final String t, final String fields) throws Exception {
        final JSONObject event = Sdk.event(t);
        for (final String field : fields.split(" ")) {
            // Splitting on "=" and on spaces means an expected value must contain neither.
            final String[] nameValue = field.split("=");
            assertEquals(t + " " + field, nameValue[1], String.valueOf(event.get(nameValue[0])));
        }
    }
}
