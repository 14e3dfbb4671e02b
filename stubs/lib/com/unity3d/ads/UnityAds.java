package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Unity Ads: once initialised, an ad is ready (told on the main looper, as the real
 * SDK tells its listener), and showing it plays it to the end.
 */
public final class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { }

    private static final String ZONE = "video";
    private static IUnityAdsListener listener;
    private static boolean ready;

    public static void initialize(final Activity activity, final String gameId, final IUnityAdsListener adsListener) {
        listener = adsListener;
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = true;
            listener.onUnityAdsReady(ZONE);
        });
    }

    public static boolean isReady() {
        return ready;
    }

    public static void show(final Activity activity) {
        listener.onUnityAdsStart(ZONE);
        listener.onUnityAdsFinish(ZONE, FinishState.COMPLETED);
    }
}
