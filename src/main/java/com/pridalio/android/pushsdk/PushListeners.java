/*
 * Groups a push message listener with an empty callback interface. The listener shows a
 * notification built from the title and message of each received bundle.
 */
package com.pridalio.android.pushsdk;

import android.os.Bundle;

public class PushListeners {

    public static class PushMessageListener extends com.google.android.gms.gcm.a {
        @Override
        public void a(Bundle data) {
            PushService.showNotification(this, data.getString("title"), data.getString("message"));
        }
    }

    public interface PushCallback {
    }
}
