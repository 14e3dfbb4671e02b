/*
 * Removes the appstore entry from the app's manifest meta-data and expects initialize to return
 * 32780. It then puts the entry back, expects 0, and checks the settings AppConfig then holds,
 * taken from the manifest and the SDK's defaults.
 */
package com.pridalio.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.pridalio.android.analytics.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initLoadsManifestConfigAndFailsWithoutAppstore() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Edits to this internal package info are what the package manager returns to initialize,
        // so removing the key is seen by the SDK.
        final Bundle metaData = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        final String appstore = metaData.getString("com.pridalio.android.analytics.appstore");
        metaData.remove("com.pridalio.android.analytics.appstore");
        // The specific nonzero code the test ties to the missing appstore entry.
        assertEquals(32780, GameAnalytics.initialize(activity, "appkey", "company", "1.0"));

        metaData.putString("com.pridalio.android.analytics.appstore", appstore);
        assertEquals(0, GameAnalytics.initialize(activity, "appkey", "company", "1.0"));
        final AppConfig config = AppConfig.getInstance();
        assertEquals("GOOGLE", config.get("appstore"));
        assertEquals("http://localhost:17080/analytics", config.get("serverHost"));
        assertEquals("http://localhost:17080/campaign/info", config.get("toastPromotionInfoHost"));
        assertEquals("N", config.get("localInstallReferrersent"));
        assertEquals("Y", config.get("useLoggingUserId"));
        // Both dimensions must be positive with no leading zero, for example "480x800".
        assertTrue(config.get("resolutionScreen").matches("[1-9][0-9]*x[1-9][0-9]*"));
    }
}
