/*
 * Walks one promotion queue through GameAnalytics: after login and a polling line, it waits for
 * five adspaces to load and for polling to idle, then shows campaigns by adspace and checks the
 * return codes, the views added to the content view, the exec and collector lines, and the
 * listener's record of built adspaces. Closing the view with id 2 shows the next queued promotion;
 * the test also covers an uncached image waiting at the head of the queue, showing on another
 * activity, an unknown adspace and the 24-hour opt-out.
 */
package com.pridalio.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.ViewGroup;

import com.pridalio.android.analytics.cache.PromotionViewManager;
import com.pridalio.android.analytics.promotion.PromotionManager;
import com.pridalio.android.analytics.promotion.model.Promotion;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

    @Test
    public void promotionShowsOnActivityIsExecutedAndClosesToTheNextQueued() throws Exception {
        final List<String> built = new ArrayList<String>();
        // The listener records each adspace whose view is built, in order.
        GameAnalytics.setCampaignListener(built::add);
        final Activity activity = Sdk.login("user1");
        Sdk.line("campaign polling appId=appkey loggingUserId=user1 lastModifiedTime=0");
        // the five adspaces of the campaign data, the last one's images loading after its entry
        Sdk.await("promotions loaded", () -> PromotionViewManager.getInstance().promotions.size() == 5);
        // then the next poll waits its interval
        Sdk.await("polling waits", () -> PromotionManager.getInstance().pollingThread.thread.getState() == Thread.State.TIMED_WAITING);
        final ViewGroup content = activity.findViewById(android.R.id.content);

        // 0 comes with the login view added to the content view, tagged 0.
        assertEquals(0, GameAnalytics.showCampaign("login", activity));
        assertEquals(Arrays.asList("login"), built);
        assertEquals(1, content.getChildCount());
        assertEquals(0, content.getChildAt(0).getTag());
        Sdk.line("campaign exec promoId=1 campaignId=0 loggingUserId=user1");
        Sdk.line("collector t=x cpid=101");

        // With login still showing, stage_clear returns 28674 and is built only once login is
        // closed.
        assertEquals(28674, GameAnalytics.showCampaign("stage_clear", activity));
        content.findViewById(2).performClick();
        assertEquals(Arrays.asList("login", "stage_clear"), built);
        assertEquals(1, content.getChildCount());
        Sdk.line("campaign exec promoId=2 campaignId=0 loggingUserId=user1");
        Sdk.line("collector t=x cpid=102");

        content.findViewById(2).performClick();
        // Closing the last view leaves the content empty; asking for stage_clear again after it
        // was shown returns 28676, the same code login gets after the opt-out below.
        assertEquals(0, content.getChildCount());
        assertEquals(28676, GameAnalytics.showCampaign("stage_clear", activity));

        // a popup whose image isn't cached waits at the head; the one shown behind it still closes
        final JSONObject later = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/host/data/campaigns.json"))))
                .getJSONArray("promotionList").getJSONObject(0).put("portraitImgUrl", "http://localhost:17080/images/none.png");
        // later is put straight into the loaded promotions with an image URL that is not cached.
        PromotionViewManager.getInstance().promotions.put("later", Promotion.fromJson(later));
        assertEquals(0, GameAnalytics.showCampaign("later", activity));
        assertEquals(0, GameAnalytics.showCampaign("login", activity));
        // Both calls return 0, yet only one view is on screen.
        assertEquals(1, content.getChildCount());
        content.findViewById(2).performClick();
        assertEquals(0, content.getChildCount());

        // shown again on another activity, it is built on that one
        final Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        final ViewGroup otherContent = other.findViewById(android.R.id.content);
        assertEquals(0, GameAnalytics.showCampaign("login", other));
        // The view is built with the other activity as its context.
        assertSame(other, otherContent.getChildAt(0).getContext());
        // login, still showing, returns 28673 when asked again; an adspace not among those loaded
        // returns 28677.
        assertEquals(28673, GameAnalytics.showCampaign("login", other));
        assertEquals(28677, GameAnalytics.showCampaign("nowhere", other));
        // "don't show for 24 hours" ticked, then closed
        otherContent.findViewById(3).performClick();
        otherContent.findViewById(2).performClick();
        assertEquals(0, otherContent.getChildCount());
        // After the opt-out, login returns 28676.
        assertEquals(28676, GameAnalytics.showCampaign("login", other));
    }
}
