package com.pridalio.android.analytics;

import android.util.Log;

import com.pridalio.android.analytics.core.Analytics;

/**
 * The SDK's log: writes to android.util.Log, naming the calling method, only while debug is on.
 */
public final class AnalyticsLogger {
    /**
     * Every line this class writes uses this tag, so filtering logcat by it shows all SDK output.
     */
    static final String TAG = "PridalioAnalytics";

    /** Told the adspace name when a promotion view is built. */
    public interface AnalyticsListener {
        void onResult(String name);
    }

    public interface AnalyticsClient {
    }

    public static boolean isDebugEnabled() {
        return Analytics.isDebug();
    }

    /**
     * trace, debug and log carry no text of their own, so their output is only the level word and
     * the caller's stack frame.
     */
    public static void trace() {
        write(Log.VERBOSE, "trace");
    }

    public static void debug() {
        write(Log.DEBUG, "debug");
    }

    public static void log() {
        write(Log.INFO, "log");
    }

    public static void logFacebookDeeplink(String info) {
        write(Log.INFO, "facebook deeplink: " + info);
    }

    public static void logFacebookDeeplinkSent(String info) {
        write(Log.INFO, "facebook deeplink sent: " + info);
    }

    private static void write(int priority, String message) {
        // The stack trace is only captured while debug is on, but callers build their message text
        // before this check.
        if (isDebugEnabled()) {
            // frame 0 is write, 1 the public method, 2 its caller
            Log.println(priority, TAG, message + " at " + new Throwable().getStackTrace()[2]);
        }
    }
}
