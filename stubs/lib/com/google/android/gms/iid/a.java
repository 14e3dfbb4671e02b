package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the instance id of Google Play services and its token store. The store keeps the
 * app version, the time of the last token (epoch seconds) and each sender's token in the device's
 * preferences; a token asked of {@link #a(String, String, Bundle)} is a fresh one, as GCM would give.
 */
public final class a {
    /** The token store, opened by {@link #b(Context)}. */
    public static Store c;
    /** The app's version, as the store keeps it. */
    public static String g;

    /** This instance's subtype: "" for the app's default instance. */
    public final String e_3;

    private a(final String subtype) {
        e_3 = subtype;
    }

    public static a b(final Context context) {
        c = new Store(context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE));
        try {
            g = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (final PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return new a("");
    }

    /** A fresh token for the sender and scope. */
    public String a(final String senderId, final String scope, final Bundle extras) {
        return UUID.randomUUID().toString();
    }

    public static final class Store {
        private final SharedPreferences preferences;

        Store(final SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public String a(final String key) {
            return preferences.getString(key, null);
        }

        public String a(final String subtype, final String senderId, final String scope) {
            return preferences.getString(tokenKey(subtype, senderId, scope), null);
        }

        public void a(final String subtype, final String senderId, final String scope, final String token,
                final String appVersion) {
            preferences.edit().putString(tokenKey(subtype, senderId, scope), token)
                    .putString("appVersion", appVersion)
                    .putString("lastToken", String.valueOf(System.currentTimeMillis() / 1000L))
                    .commit();
        }

        private static String tokenKey(final String subtype, final String senderId, final String scope) {
            return "token|" + subtype + "|" + senderId + "|" + scope;
        }
    }
}
