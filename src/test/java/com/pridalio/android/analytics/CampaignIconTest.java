/*
 * Logs user1 in, feeds the campaign info line, and waits until the icon image at its URL is saved
 * in the cache directory as a file that decodes to a bitmap.
 */
package com.pridalio.android.analytics;

import android.app.Activity;
import android.graphics.BitmapFactory;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignIconTest {

    @Test
    public void userIdStartsPollingThreadThatSavesFirstIconImageInCacheDir() {
        final Activity activity = Sdk.login("user1");
        Sdk.line("campaign info appId=appkey loggingUserId=user1");
        final String url = "http://localhost:17080/images/icon.png";
        // The file name is Math.abs of the URL's String hashCode, placed in the activity's cache
        // dir.
        final File file = new File(activity.getCacheDir(), String.valueOf(Math.abs(url.hashCode())));
        Sdk.await("the icon image saved as " + file, () -> BitmapFactory.decodeFile(file.getPath()) != null);
    }
}
