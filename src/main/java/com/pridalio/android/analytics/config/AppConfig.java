/*
 * Process-wide singleton that holds SDK settings as string pairs in an in-memory map. The map is
 * filled from AndroidManifest meta-data, and a few sent flags are also written to default
 * SharedPreferences. loadConfig reads the store tag and four server hosts into the map, while the
 * flag methods read or write single keys. getExecReferrer and getDeviceUuid read SharedPreferences
 * through the public context field, which must be set before either is called. The map is a plain
 * HashMap with no locking.
 */
package com.pridalio.android.analytics.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.pridalio.android.analytics.AnalyticsLogger;
import com.pridalio.android.analytics.util.Logger;
import com.pridalio.android.analytics.util.ManifestMetaData;
import com.pridalio.android.analytics.util.StringUtils;

import java.util.HashMap;
import java.util.UUID;

public final class AppConfig {
    public Context context;
    public HashMap<String, String> values;
    public boolean enabled;
    public String advertisingId;
    public int errorCount = 0;

    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    static AppConfig instance = new AppConfig();

    public static AppConfig getInstance() {
        return instance;
    }

    private AppConfig() {
        advertisingId = "";
        enabled = true;
        values = new HashMap<String, String>();
    }

    public final String get(String key) {
        return values.get(key);
    }

    public final void remove(String key) {
        values.remove(key);
    }

    public final void put(String key, String value) {
        values.put(key, value);
    }

    /**
     * Returns 0 unless the appstore meta-data is missing; in that case it logs, returns 32780 and
     * does not read the hosts. The four host keys are stored all or none. If any host counts as
     * empty under StringUtils.isEmpty, or the meta-data bundle is absent, the resulting exception
     * is swallowed. The map then keeps its previous host values and the result stays 0.
     */
    public final int loadConfig(Context ctx) {
        int result = 0;
        String str;
        if((str = ManifestMetaData.getManifestString(ctx, "com.pridalio.android.analytics.appstore")) == null) {
            Logger.logError("<meta-data android:name=\"com.pridalio.android.analytics.appstore\" android:value=\"#store#\"/>" + " is missing in AndroidManifest.xml");
            result = 32780;
        } else {
            values.put("appstore", str);
            boolean isEmptyvalue = true;
            try {
                ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                String analyticsServer = appInfo.metaData.getString("com.pridalio.android.analytics.analyticsServer");
                String promotionServer = appInfo.metaData.getString("com.pridalio.android.analytics.campaignServer");
                String promotionExecServer = appInfo.metaData.getString("com.pridalio.android.analytics.campaignExecServer");
                String promotionInfocServer = appInfo.metaData.getString("com.pridalio.android.analytics.campaignInfocServer");

                if (StringUtils.isEmpty(promotionServer) ||
                        StringUtils.isEmpty(promotionExecServer) ||
                        StringUtils.isEmpty(promotionInfocServer) ||
                        StringUtils.isEmpty(analyticsServer)) {
                    isEmptyvalue = true;
                } else {
                    isEmptyvalue = false;
                }
                if (isEmptyvalue) throw new Exception();
                AnalyticsLogger.debug();

                values.put("serverHost", analyticsServer);
                values.put("promotionHost", promotionServer);
                values.put("promotionExecHost", promotionExecServer);
                values.put("toastPromotionInfoHost", promotionInfocServer);

            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Sets the installReferrerAnonymoussent flag.
     */
    public final void setInstallReferrer(String sent) {
        values.put("installReferrerAnonymoussent", sent);
    }

    public final boolean isLocalInstallReferrerSent() {
        // True only when the stored value equals N in any case; an absent key yields false.
        return "N".equalsIgnoreCase(values.get("localInstallReferrersent"));
    }

    public final boolean isFacebookDeeplinkSent() {
        return "N".equalsIgnoreCase(values.get("facebookDeeplinkInfoAnonymoussent"));
    }

    /**
     * Writes Y to preferences, applied asynchronously, and to the map, so isFacebookDeeplinkSent
     * returns false right after this call.
     */
    public final void markFacebookDeeplinkSent(Context ctx) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("facebookDeeplinkInfoAnonymoussent", "Y").apply();
        values.put("facebookDeeplinkInfoAnonymoussent", "Y");
    }

    /**
     * Stores Y under INSTALL_REFERRER_SENT in preferences but under installReferrersent in the
     * map, so readers of either store must use that store's key.
     */
    public final void markInstallReferrerSent(Context ctx) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("INSTALL_REFERRER_SENT", "Y").apply();
        values.put("installReferrersent", "Y");
    }

    /**
     * Returns the default display's rotation constant from WindowManager, one of
     * Surface.ROTATION_0 through ROTATION_270 (0 to 3).
     */
    public static int getDisplayRotation(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }

    public final String getExecReferrer() {
        String ref;
        // The default unknown stands for an absent value. Both it and a stored unknown in any case
        // come back as an empty string, so callers never get null.
        ref = PreferenceManager.getDefaultSharedPreferences(context).getString("EXEC_REFERRER_URL", "unknown");
        if (ref == null || ref.equalsIgnoreCase("unknown")) ref = "";
        return ref;
    }

    public final String getDeviceUuid() {
        // A random UUID is generated on the first call and persisted, so later calls read the same
        // value back while the preference survives.
        String uuid = PreferenceManager.getDefaultSharedPreferences(context).getString("DEVICE_UUID", null);
        if (uuid == null) {
            AnalyticsLogger.debug();
            uuid = UUID.randomUUID().toString();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DEVICE_UUID", uuid).apply();
        }
        AnalyticsLogger.debug();
        return uuid;
    }
}
