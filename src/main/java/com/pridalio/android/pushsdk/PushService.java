package com.pridalio.android.pushsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Push registration and notifications.
 */
public final class PushService {
    public static Map<String, Object> config = new HashMap<String, Object>();

    public static int a(final String appKey, final String uid, final PushListeners.PushCallback callback,
            final Map<String, Object> options) {
        return 0; // TODO
    }

    static JSONObject postJson(final String url, final JSONObject body) throws IOException {
        return null; // TODO
    }

    static JSONObject toJson(final Map<String, Object> map, final String... keys) {
        return null; // TODO
    }

    static SharedPreferences getPreferences(final Context context) {
        return null; // TODO
    }

    static void invokeCallback(final String method, final Integer code) {
        // TODO
    }

    static void showNotification(final Context context, final String title, final String message) {
        // TODO
    }

    public interface IdListener {
    }
}
