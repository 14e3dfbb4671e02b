package com.pridalio.android.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;

import com.pridalio.android.analytics.cache.PromotionViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

    @Test
    public void promotionShowsOnActivityIsExecutedAndClosesToTheNextQueued() {
        final List<String> built = new ArrayList<String>();
        a_2.a(built::add);
        final Activity activity = Sdk.login("user1");
        Sdk.line("campaign polling appId=appkey loggingUserId=user1 lastModifiedTime=0");
        // the five adspaces of the campaign data, the last one's images loading after its entry
        Sdk.await("promotions loaded", () -> PromotionViewManager.getInstance().promotions.size() == 5);
        final ViewGroup content = activity.findViewById(android.R.id.content);

        assertEquals(0, a_2.a("login", activity));
        assertEquals(Arrays.asList("login"), built);
        assertEquals(1, content.getChildCount());
        assertEquals(0, content.getChildAt(0).getTag());
        Sdk.line("campaign exec promoId=1 campaignId=0 loggingUserId=user1");
        Sdk.line("collector t=x cpid=101");

        assertEquals(28674, a_2.a("stage_clear", activity));
        content.findViewById(2).performClick();
        assertEquals(Arrays.asList("login", "stage_clear"), built);
        assertEquals(1, content.getChildCount());
        Sdk.line("campaign exec promoId=2 campaignId=0 loggingUserId=user1");
        Sdk.line("collector t=x cpid=102");

        content.findViewById(2).performClick();
        assertEquals(0, content.getChildCount());
        assertEquals(28676, a_2.a("stage_clear", activity));
        assertEquals(0, a_2.a("login", activity));
        assertEquals(28673, a_2.a("login", activity));
        assertEquals(28677, a_2.a("nowhere", activity));
        // "don't show for 24 hours" ticked, then closed
        content.findViewById(3).performClick();
        content.findViewById(2).performClick();
        assertEquals(28676, a_2.a("login", activity));
    }
}
