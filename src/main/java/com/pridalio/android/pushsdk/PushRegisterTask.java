/*
 * Registers the device's push token with the push server on a background thread, then saves the
 * settings once the server accepts it. registerDevice fetches a token only when the shared
 * PushService.config lacks one. It then posts selected config entries as JSON and reduces the
 * outcome to a code: 0 success, 1 other error, 2 I/O error, 3 rejected or no reply. onPostExecute
 * writes config to shared preferences only for code 0, and it reports every code through the
 * onRegister callback.
 */
package com.pridalio.android.pushsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Raw AsyncTask: the result travels as an Object and is cast back to Integer in onPostExecute.
 */
final class PushRegisterTask extends AsyncTask {
    final Context context;

    PushRegisterTask(Context context) {
        this.context = context;
    }

    /**
     * The token stored in config here on the worker thread is the one onPostExecute later saves.
     */
    private Integer registerDevice() {
        String token = null;
        try {
            // A token key already in config, even one holding null, skips fetching. Only pushType
            // "GCM" fetches a new token; any other type stores null.
            if (!PushService.config.containsKey("token")) {
                if (PushService.config.get("pushType").equals("GCM")) {
                    com.google.android.gms.iid.a instanceId = com.google.android.gms.iid.a.b(context);
                    String senderId = (String) PushService.config.get("senderId");
                    // Fetching is refused on the main thread, and this IOException becomes result
                    // code 2; doInBackground runs on a worker thread, so the check passes there.
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        throw new IOException("MAIN_THREAD");
                    }
                    // A stored token is reused unless the app version changed or it is older than a week
                    String storedVersion = com.google.android.gms.iid.a.c.a("appVersion");
                    boolean needsRefresh;
                    if (storedVersion != null && storedVersion.equals(com.google.android.gms.iid.a.g)) {
                        String lastToken = com.google.android.gms.iid.a.c.a("lastToken");
                        if (lastToken == null) {
                            needsRefresh = true;
                        } else {
                            // The stored time is in seconds. Saved at 1000 with now at 605801
                            // gives 604801, which is over 604800 (seven days), so a new token is
                            // fetched.
                            long lastTokenTime = Long.parseLong(lastToken);
                            needsRefresh = System.currentTimeMillis() / 1000L - lastTokenTime > 604800L;
                        }
                    } else {
                        needsRefresh = true;
                    }
                    if (!needsRefresh) {
                        token = com.google.android.gms.iid.a.c.a(instanceId.e_3, senderId, "GCM");
                    }
                    if (token == null) {
                        Bundle extras = new Bundle();
                        // The bundle is new and empty, so ttl and type are both null and cacheable
                        // stays true; any non-null fetched token is therefore cached.
                        boolean cacheable = extras.getString("ttl") == null;
                        if ("jwt".equals(extras.getString("type"))) {
                            cacheable = false;
                        }
                        token = instanceId.a(senderId, "GCM", extras);
                        if (token != null && cacheable) {
                            com.google.android.gms.iid.a.c.a(instanceId.e_3, senderId, "GCM", token, com.google.android.gms.iid.a.g);
                        }
                    }
                }
                PushService.config.put("token", token);
            }
            // With serverUrl S and appKey K the target is S/push/v1.3/appkey/K/tokens; only the
            // listed config keys are handed to toJson.
            JSONObject result = PushService.postJson(PushService.config.get("serverUrl") + String.format("/push/v1.3/appkey/%s/tokens", PushService.config.get("appKey")), PushService.toJson(PushService.config, "pushType", "uid", "senderId", "isNotificationAgreement", "isAdAgreement", "isNightAdAgreement", "channel", "country", "language", "token", "timezoneId"));
            // A null reply or a header whose isSuccessful is false gives 3. A reply with no header
            // makes optJSONObject return null, and the resulting NullPointerException is caught as
            // code 1.
            if (result == null || !result.optJSONObject("header").optBoolean("isSuccessful")) {
                return Integer.valueOf(3);
            }
        } catch (Exception e) {
            new StringBuilder("register,exception=").append(e);
            // IOException and its subclasses, the main-thread guard included, map to 2; every
            // other exception maps to 1.
            return e instanceof IOException ? Integer.valueOf(2) : Integer.valueOf(1);
        }
        return Integer.valueOf(0);
    }

    @Override
    protected final Object doInBackground(Object... objects) {
        return registerDevice();
    }

    @Override
    protected final void onPostExecute(Object o) {
        // Runs on the main thread after doInBackground.
        Integer num = (Integer) o;
        if (num.intValue() == 0) {
            // appKey and uid go to their own private preferences file and the other settings go to
            // PushService.getPreferences; commit writes synchronously.
            SharedPreferences.Editor edit = this.context.getSharedPreferences("toast.pushsdk", Context.MODE_PRIVATE).edit();
            edit.putString("appKey", (String) PushService.config.get("appKey"));
            edit.putString("uid", (String) PushService.config.get("uid"));
            edit.commit();
            SharedPreferences.Editor edit2 = PushService.getPreferences(this.context).edit();
            edit2.putString("senderId", (String) PushService.config.get("senderId"));
            // accessId, isAdAgreement and isNightAdAgreement are written only when present;
            // isNotificationAgreement is unboxed without a check, so it must be set.
            if (PushService.config.get("accessId") != null) {
                edit2.putLong("accessId", ((Long) PushService.config.get("accessId")).longValue());
            }
            edit2.putString("accessKey", (String) PushService.config.get("accessKey"));
            edit2.putString("serverUrl", (String) PushService.config.get("serverUrl"));
            edit2.putString("token", (String) PushService.config.get("token"));
            edit2.putBoolean("isNotificationAgreement", ((Boolean) PushService.config.get("isNotificationAgreement")).booleanValue());
            if (PushService.config.get("isAdAgreement") != null) {
                edit2.putBoolean("isAdAgreement", ((Boolean) PushService.config.get("isAdAgreement")).booleanValue());
            }
            if (PushService.config.get("isNightAdAgreement") != null) {
                edit2.putBoolean("isNightAdAgreement", ((Boolean) PushService.config.get("isNightAdAgreement")).booleanValue());
            }
            edit2.putString("channel", (String) PushService.config.get("channel"));
            edit2.putString("country", (String) PushService.config.get("country"));
            edit2.putString("language", (String) PushService.config.get("language"));
            edit2.commit();
        }
        // Called for every result code, failures included, after any saving.
        PushService.invokeCallback("onRegister", num);
    }
}
