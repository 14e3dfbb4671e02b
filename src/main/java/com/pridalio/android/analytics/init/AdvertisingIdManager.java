/*
 * Resolves and caches the device identifier used by analytics, along with a promotion flag. The
 * ID, how it was gathered and the promotion status live in static fields. fetchAdvertisingId fills
 * them asynchronously and persists them to the default SharedPreferences, while getAdvertisingId
 * resolves the ID on the calling thread. The cached getters read the in-memory value first, then
 * the stored preferences once Analytics is ready. When no advertising ID is available, the
 * AppConfig device UUID is used instead.
 */
package com.pridalio.android.analytics.init;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pridalio.android.analytics.AnalyticsLogger;
import com.pridalio.android.analytics.core.Analytics;
import com.pridalio.android.analytics.config.AppConfig;
import com.pridalio.android.analytics.util.DeviceInfo;
import com.pridalio.android.analytics.util.Logger;
import com.pridalio.android.analytics.util.ManifestMetaData;
import com.pridalio.android.analytics.util.StringUtils;

import java.io.IOException;

public final class AdvertisingIdManager {
    static AdvertisingIdManager instance;
    static String advertisingId = "";
    /**
     * Records which source produced advertisingId; stays NOTHING until one of the lookups
     * completes.
     */
    static GatheringType gatheringType;
    static int resultCode;
    /**
     * Holds "Y" or "N" once read from preferences; empty means it has not been read yet.
     */
    static String promotionStatus = "";
    
    enum GatheringType {
        ADVERTISE_ID,
        UUID,
        NOTHING
    };

    static {
        instance = new AdvertisingIdManager();
        gatheringType = GatheringType.NOTHING;
    }

    public static AdvertisingIdManager getInstance() {
        return instance;
    }

    private AdvertisingIdManager() {
    }

    /**
     * Returns true when Play Services reports status 0 or when the ignore flag in the manifest
     * meta-data is true; every other status is logged and yields false.
     */
    public static boolean checkGooglePlayServices(Context context) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        
        boolean isAvailable = true;
        if (status != 0) {
            boolean ignore = ManifestMetaData.getManifestBoolean(context, "com.pridalio.android.analytics.ignoreGooglePlayServiceMissing");
            if (ignore) {
                AnalyticsLogger.log();
            } 
            else {
                if (status == 1) {
                    AnalyticsLogger.log();
                } 
                else if (status == 2) {
                    AnalyticsLogger.log();
                } 
                else if (status == 3) {
                    AnalyticsLogger.log();
                } 
                else {
                    AnalyticsLogger.log();
                }
                isAvailable = false;
            }
        }
        
        return isAvailable;
    }

    /**
     * Stores the context for the fetcher and starts an asynchronous lookup; the callback runs on
     * the fetcher's thread after the results are saved and DeviceInfo is marked initialized.
     */
    public static void fetchAdvertisingId(final Context context, final DeviceInfo.Callback callback) {
        AdvertisingIdFetcher.setContext(context);
        AdvertisingIdFetcher.fetch(new AdvertisingIdFetcher.AdvertisingIdListener() {
            public final void onFetched(String advertisingId, boolean isLimitAdTrackingEnabled) {
                new StringBuilder("*** device id from google api ==>   id: ").append(advertisingId).append(", isLimitAdTrackingEnabled: ").append(isLimitAdTrackingEnabled);
                AnalyticsLogger.log();
                // Promotion is enabled exactly when ad tracking is not limited; e.g.
                // isLimitAdTrackingEnabled true stores false.
                DeviceInfo.enabled = true ^ isLimitAdTrackingEnabled;
                AppConfig appConfig = AppConfig.getInstance();
                String deviceUuid = "";
                // A null ID, which also covers a failed lookup, falls back to the AppConfig device
                // UUID.
                if (advertisingId == null) {
                    deviceUuid = appConfig.getDeviceUuid();
                    new StringBuilder("Advertising ID (using UUID) : ").append(AdvertisingIdManager.advertisingId);
                    AnalyticsLogger.log();
                    AdvertisingIdManager.gatheringType = GatheringType.UUID;
                } 
                else {
                    AdvertisingIdManager.gatheringType = GatheringType.ADVERTISE_ID;
                }
                AdvertisingIdManager.advertisingId = advertisingId != null ? advertisingId : deviceUuid;
                String deviceId = AdvertisingIdManager.advertisingId;
                boolean isPromotionLimited = DeviceInfo.enabled;
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                edit.putString("KEY_ADVERTISING_ID", deviceId);
                // The stored flag is the enabled value, so true means tracking is not limited.
                edit.putBoolean("KEY_PROMOTION_LIMITED", isPromotionLimited);
                edit.apply();
                // AppConfig is updated after the preferences, so both hold the same ID and flag
                // before the callback fires.
                appConfig.advertisingId = deviceId;
                appConfig.enabled = isPromotionLimited;
                new StringBuilder("deviceId: ").append(appConfig.advertisingId).append(", promotion: ").append(appConfig.enabled);
                AnalyticsLogger.log();
                DeviceInfo.markInitialized();
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * Returns the cached ID when it is non-empty. Otherwise it performs a blocking Play Services
     * lookup on the calling thread, logs any failure, and falls back to the AppConfig device UUID
     * when no ID results.
     */
    public static String getAdvertisingId(Context context) {
        if (!StringUtils.isEmpty(advertisingId)) {
            return advertisingId;
        }
        AdvertisingIdClient.Info info = null;
        boolean limitAdTracking;
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        }
        catch (IOException e) {
            Logger.logError(new StringBuilder("IOException: ").append(e.getMessage()).toString());
        }
        catch (GooglePlayServicesRepairableException e) {
            Logger.logError(new StringBuilder("GooglePlayServicesRepairableException: ").append(e.getMessage()).toString());
        }
        catch (GooglePlayServicesNotAvailableException e) {
            Logger.logError(new StringBuilder("GooglePlayServicesNotAvailableException: ").append(e.getMessage()).toString());
        }
        catch (Exception e) {
            Logger.logError(new StringBuilder("Unknown Exception @getAdvertiseID : ").append(e.getMessage()).toString());
        }
        // A failed lookup leaves advertisingId unchanged and treats tracking as not limited.
        if (info != null) {
            advertisingId = info.getId();
            limitAdTracking = info.isLimitAdTrackingEnabled();
        }
        else {
            limitAdTracking = false;
        }
        new StringBuilder("Advertising ID : ").append(advertisingId);
        AnalyticsLogger.log();
        if (StringUtils.isEmpty(advertisingId)) {
            advertisingId = AppConfig.getInstance().getDeviceUuid();
            new StringBuilder("Advertising ID (using UUID) : ").append(advertisingId);
            AnalyticsLogger.log();
            gatheringType = GatheringType.UUID;
        }
        else {
            gatheringType = GatheringType.ADVERTISE_ID;
        }
        AnalyticsLogger.log();
        // When ad tracking is limited, both the result and the cache are cleared, so callers get
        // an empty string and the next call repeats the lookup.
        if (limitAdTracking) {
            advertisingId = "";
        }
        return advertisingId;
    }

    /**
     * Before Analytics is ready this returns an empty string without caching. Afterward the stored
     * flag, which defaults to true when absent, maps true to "Y" and false to "N", and that answer
     * is cached.
     */
    public static String getPromotionStatus(Context context) {
        if (!StringUtils.isEmpty(promotionStatus)) {
            return promotionStatus;
        }
        return !Analytics.isReady() ? "" : (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("KEY_PROMOTION_LIMITED", true) ? (promotionStatus = "Y") : (promotionStatus = "N"));
    }

    /**
     * Checks memory, then the stored KEY_ADVERTISING_ID once Analytics is ready; returns an empty
     * string when neither holds a value, without doing a lookup.
     */
    public static String getCachedAdvertisingId(Context context) {
        if (!StringUtils.isEmpty(advertisingId)) {
            return advertisingId;
        }
        if (Analytics.isReady()) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            advertisingId = defaultSharedPreferences.getString("KEY_ADVERTISING_ID", "");
            if (!StringUtils.isEmpty(advertisingId)) {
                return advertisingId;
            }
        }
        return "";
    }

    /**
     * Multi-line debug summary of the Play Services result code, promotion flag, current ID and
     * gathering type.
     */
    public final String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("*** Google Play Services exist ***\n").append(new StringBuilder("IsAvailableResultCode : ").append(resultCode).append("\n").toString()).append(new StringBuilder("CanExecutePromotion : ").append(DeviceInfo.isPromotionLimited()).append("\n").toString()).append(new StringBuilder("Device ID : ").append(advertisingId).append("\n").toString()).append(new StringBuilder("Gathering Type : ").append(gatheringType).toString());
        return stringBuffer.toString();
    }
}
