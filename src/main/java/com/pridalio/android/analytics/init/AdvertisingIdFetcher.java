/*
 * Looks up the Google Play Services advertising ID on a new background thread and hands the ID and
 * the limit-ad-tracking flag to a listener. setContext must be called before fetch, which
 * otherwise throws an Error. Both the context and the listener are static, so the latest call
 * replaces them for every fetch.
 */
package com.pridalio.android.analytics.init;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pridalio.android.analytics.util.Logger;

import java.io.IOException;

public final class AdvertisingIdFetcher {
    static Context context = null;
    static AdvertisingIdListener listener = null;

    private static final class FetchThread extends Thread {
        private FetchThread() {}

        public final void run() {
            String id = null;
            boolean isLimitAdTrackingEnabled = false;
            AdvertisingIdClient.Info advertisingIdInfo = null;
            try {
                // Any failure is only logged, leaving the info null so the listener receives a
                // null ID and false for the tracking flag.
                advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            }
            catch (IOException e) {
                Logger.logError("IOException: " + e.getMessage());
            }
            catch (GooglePlayServicesRepairableException e) {
                Logger.logError("GooglePlayServicesRepairableException: " + e.getMessage());
            }
            catch (GooglePlayServicesNotAvailableException e) {
                Logger.logError("GooglePlayServicesNotAvailableException: " + e.getMessage());
            }
            catch (Exception e) {
                Logger.logError("Unknown Execption @AdvertisingPolicyProcess : " + e.getMessage());
            }
            if (advertisingIdInfo != null) {
                id = advertisingIdInfo.getId();
                isLimitAdTrackingEnabled = advertisingIdInfo.isLimitAdTrackingEnabled();
            }
            // The listener is read when the lookup finishes, so a later fetch that replaced it
            // also receives this thread's result.
            if (listener != null) {
                listener.onFetched(id, isLimitAdTrackingEnabled);
            }
        }
    }

    public interface AdvertisingIdListener {
        void onFetched(String advertisingId, boolean isLimitAdTrackingEnabled);
    }

    public static void setContext(Context context) {
        AdvertisingIdFetcher.context = context;
    }

    public static void fetch(AdvertisingIdListener advertisingIdListener) {
        if (context == null) {
            throw new Error("initialize!");
        }
        // Whatever listener was set before is replaced by the new one.
        if (listener != advertisingIdListener) {
            listener = null;
        }
        listener = advertisingIdListener;
        new FetchThread().start();
    }
}
