/*
 * Registers a device for push and posts notifications, with one static config map and one callback
 * shared by the whole class. register merges the caller's options with the app key, user id and
 * time zone into config, stores the callback and starts PushRegisterTask on the context given
 * under "activity". postJson reads its timeout from that same config, so a numeric timeout in
 * seconds must be there before any request is made. toJson picks named keys out of a map to build
 * a request body, invokeCallback reports back to the stored callback by method name, and
 * showNotification posts a notification under id 1.
 */
package com.pridalio.android.pushsdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.u;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push registration and notifications.
 */
public final class PushService {
    /**
     * Entries from earlier register calls remain here unless a later call overwrites them.
     */
    public static Map<String, Object> config = new HashMap<String, Object>();

    private static PushListeners.PushCallback callback;

    /**
     * Registers for push in the background with the options (among them "activity", the context to
     * run on); a token already in the config is kept. The callback's onRegister gets the result.
     */
    public static int register(final String appKey, final String uid, final PushListeners.PushCallback callback,
            final Map<String, Object> options) {
        // options go in first, so the appKey, uid and timezoneId put after them win over options
        // of the same name.
        config.putAll(options);
        config.put("appKey", appKey);
        config.put("uid", uid);
        config.put("timezoneId", TimeZone.getDefault().getID());
        PushService.callback = callback;
        // The context comes from the "activity" option; when that option is missing, the task
        // receives null.
        new PushRegisterTask((Context) options.get("activity")).execute();
        return 0;
    }

    /** Posts the body as JSON; null when the server answers nothing. */
    static JSONObject postJson(final String url, final JSONObject body) throws IOException, JSONException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The timeout is in seconds and may be any Number: 2.5 becomes 2500 ms for both connect
        // and read. A missing entry throws NullPointerException.
        final int timeout = (int) (((Number) config.get("timeout")).doubleValue() * 1000);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setDoOutput(true);
        try {
            final OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream answer = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            // Reads the answer in chunks of up to 4096 bytes until the stream ends.
            for (int n; (n = in.read(buffer)) != -1;) {
                answer.write(buffer, 0, n);
            }
            in.close();
            // An empty answer gives null instead of the JSONException that parsing empty text
            // would throw.
            return answer.size() == 0 ? null : new JSONObject(answer.toString("UTF-8"));
        } finally {
            // The connection is disconnected even when writing, reading or parsing throws.
            connection.disconnect();
        }
    }

    static JSONObject toJson(final Map<String, Object> map, final String... keys) throws JSONException {
        final JSONObject json = new JSONObject();
        for (final String key : keys) {
            // A key absent from the map puts null, which removes the key in org.json, so that key
            // is left out of the body.
            json.put(key, map.get(key));
        }
        return json;
    }

    static SharedPreferences getPreferences(final Context context) {
        return context.getSharedPreferences("com.pridalio.android.pushsdk", Context.MODE_PRIVATE);
    }

    /** Calls the callback's public method of that name, taking the code, if it has one. */
    static void invokeCallback(final String method, final Integer code) {
        try {
            // getMethod finds only public methods, inherited ones included, that take exactly one
            // Integer parameter.
            final Method callee = callback.getClass().getMethod(method, Integer.class);
            callee.setAccessible(true);
            callee.invoke(callback, code);
        } catch (final NoSuchMethodException e) {
            // this callback doesn't take it
        } catch (final ReflectiveOperationException e) {
            // Any other reflective failure, including an exception thrown inside the callback
            // method, surfaces as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    static void showNotification(final Context context, final String title, final String message) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is fixed at 1, so each new notification replaces the one before it.
        manager.notify(1, new u.d(context).a(context.getApplicationInfo().icon).a(title).b(message).b());
    }

    public interface IdListener {
    }
}
