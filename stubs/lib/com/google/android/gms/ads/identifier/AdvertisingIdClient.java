package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the advertising id client of Google Play services. The device's advertising id is
 * a random id made on first use and kept in this stand-in's own preferences file, beside the
 * device's "limit ad tracking" setting (off unless set there).
 */
public final class AdvertisingIdClient {
    static final String PREFS = "gms_advertising_id";

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(final String id, final boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }

    /**
     * Answers on the main thread too, where Play services throws IllegalStateException.
     */
    public static Info getAdvertisingIdInfo(final Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return new Info(id, prefs.getBoolean("limitAdTracking", false));
    }
}
