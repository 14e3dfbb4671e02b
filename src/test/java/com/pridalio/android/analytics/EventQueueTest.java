/*
 * Checks the SDK's persistent event queue against StubServer's collector. A refused level event
 * stays in the SQLite log database, is sent again after about a 10 s backoff, and is then deleted.
 * While the collector keeps refusing, only the newest 100 of 105 events are kept. A second test
 * runs onUpgrade on the log and promotion databases and checks that both still answer queries.
 * Every read goes through count or head.
 */
package com.pridalio.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrotor.host.StubServer;
import com.pridalio.android.analytics.core.SQLRequestQueue;
import com.pridalio.android.analytics.log.db.LogDatabase;
import com.pridalio.android.analytics.promotion.model.storage.PromotionDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {

    @Test
    public void eventsAreStoredUntilTheCollectorTakesThemRetriedWithBackoffAndCappedAt100() throws Exception {
        Sdk.login("user1");
        final LogDatabase db = SQLRequestQueue.getInstance().logDatabase;
        // Lets the events from login go out first, so the counts below start from an empty queue.
        Sdk.await("the queue drained", () -> count(db) == 0);

        // The argument 1 leaves room for exactly one refusal, which the await below depends on.
        StubServer.failCollector(1);
        // 0 is expected even though this send is refused; delivery is checked only through the
        // collector's lines.
        assertEquals(0, GameAnalytics.traceLevel(3));
        Sdk.await("the event refused", () -> Sdk.lines.stream().anyMatch(l -> l.startsWith("collector t=l lv=3")
                && l.endsWith("(refused)")));
        // Taken after the refusal has been seen, so the time measured below is never longer than
        // the real wait.
        final long refused = System.currentTimeMillis();
        // kept in SQLite, sent again after the first backoff (10 s), then removed
        assertEquals(1, count(db));
        assertEquals(3, new JSONObject(head(db)).getInt("lv"));
        Sdk.event("l");
        // 9000 rather than 10000 gives room for the up-to-50 ms polling lag and clock jitter
        // around the 10 s backoff.
        assertTrue(System.currentTimeMillis() - refused > 9000);
        Sdk.await("the sent event removed", () -> count(db) == 0);

        // the collector down: only the newest 100 are kept
        StubServer.failCollector(Integer.MAX_VALUE);
        // Levels 0 to 104 make 105 rows, so a cap of 100 must drop levels 0 to 4.
        for (int level = 0; level < 105; level++) {
            GameAnalytics.traceLevel(level);
        }
        // Requiring a comma or brace after 5 keeps levels 50 to 59 from matching; the head must be
        // the oldest row kept.
        Sdk.await("the oldest 5 dropped", () -> count(db) == 100 && head(db).matches(".*\"lv\":5[,}].*"));
    }

    @Test
    public void upgradesRecreateTheTables() {
        final LogDatabase logs = new LogDatabase(RuntimeEnvironment.getApplication());
        logs.onUpgrade(logs.getWritableDatabase(), 1, 2);
        // Recreated tables start empty, so the count is 0.
        assertEquals(0, logs.countLogs());
        final PromotionDatabase promotions = new PromotionDatabase(RuntimeEnvironment.getApplication());
        promotions.onUpgrade(promotions.getWritableDatabase(), 1, 2);
        // A query on the recreated promotion table must still work after the upgrade.
        assertTrue(promotions.isPromotionVisible("login"));
    }

    // read as the SDK's threads do, under the queue's lock: each of them closes the database after use
    private static int count(final LogDatabase db) {
        synchronized (SQLRequestQueue.lock) {
            return db.countLogs();
        }
    }

    /**
     * peekNextLog returns the row that would be sent next; after the cap above, that is the oldest
     * kept.
     */
    private static String head(final LogDatabase db) {
        synchronized (SQLRequestQueue.lock) {
            return db.peekNextLog().json;
        }
    }
}
