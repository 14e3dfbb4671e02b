package com.pridalio.android.analytics;

import android.app.Activity;

import com.pridalio.android.analytics.core.Analytics;

/**
 * The analytics facade the game calls.
 */
public final class a_2 extends Analytics {

    /** Campaign listener: told the adspace name when a promotion view is built. */
    public interface a {
        void a(String name);
    }

    public static void a(final a listener) {
        // TODO
    }

    public static int a(final Activity activity, final String appKey, final String companyId, final String appVersion) {
        return 0; // TODO
    }

    public static int a(final String userId) {
        return 0; // TODO
    }

    public static int a(final Activity activity) {
        return 0; // TODO
    }

    public static int b(final Activity activity) {
        return 0; // TODO
    }

    public static int a(final String adspace, final Activity activity) {
        return 0; // TODO
    }

    public static int b(final int level) {
        return 0; // TODO
    }

    public static int a(final int friends) {
        return 0; // TODO
    }

    public static int a(final String item, final float payment, final float unitCost, final String currency, final int level) {
        return 0; // TODO
    }

    public static int a(final String usage, final String type, final float amount, final int level) {
        return 0; // TODO
    }

    public static int b(final String usage, final String type, final float amount, final int level) {
        return 0; // TODO
    }

    public static int a(final String eventType, final String eventCode, final String p1, final String p2, final float value,
            final int level) {
        return 0; // TODO
    }
}
