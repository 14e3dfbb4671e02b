package com.pridalio.android.analytics.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.Locale;

import com.pridalio.android.analytics.AnalyticsLogger;
import com.pridalio.android.analytics.config.AppConfig;
import com.pridalio.android.analytics.init.AdvertisingIdManager;

/**
 * Device Information
 *
 */
public final class DeviceInfo {

    public static boolean enabled;

    static String deviceModel;
    static String carrierName;
    static String osName;
    static String osVersion;
    static String ipAddress;
    static String timeZone;
    static String countryCode;
    static String language;
    static String locale;
    static String languageTag;
    static String uuid;
    static volatile boolean initialized = false;

    /**
     * Get AdvertisingId
     *
     * @return String
     */
    public static String getAdvertisingId() {
        AppConfig appConfig = AppConfig.getInstance();

        // The cached value is reloaded only while it is null or empty; once a non-empty id is
        // stored, preferences are not read again.
        if (StringUtils.isEmpty(appConfig.advertisingId)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appConfig.context);

            appConfig.advertisingId = prefs.getString("KEY_ADVERTISING_ID", "");
            // The limited flag is refreshed only together with the id, and defaults to true when
            // never saved.
            appConfig.enabled = prefs.getBoolean("KEY_PROMOTION_LIMITED", true);
        }
        return appConfig.advertisingId;
    }

    /**
     * Get campaign user ID
     *
     * @return String
     */
    public static String getCampaignUserId() {
        return AppConfig.getInstance().get("campaign_userId");
    }

    /**
     * Get Limited state
     *
     * @return boolean
     */
    public static boolean isPromotionLimited() {
        return AppConfig.getInstance().enabled;
    }

    /**
     * Get Device Model
     *
     * @return String
     */
    public static String getDeviceModel() {
        // Values are cached in statics on first call, so later changes to the device or time zone
        // are not seen.
        if (deviceModel == null) {
            deviceModel = android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL;
        }
        return deviceModel;
    }

    /**
     * Get Carrier Name
     *
     * @return String
     */
    public static String getCarrierName() {
        return carrierName;
    }

    /**
     * Get OS Name
     *
     * @return String
     */
    public static String getOsName() {
        if (osName == null) {
            osName = "Android";
        }
        return osName;
    }

    /**
     * Get OS Version
     *
     * @return String
     */
    public static String getOsVersion() {
        if (osVersion == null) {
            osVersion = android.os.Build.VERSION.RELEASE;
        }
        return osVersion;
    }

    /**
     * Get IP Address
     *
     * @return String
     */
    public static String getIpAddress() {
        return ipAddress;
    }

    /**
     * Get time zone
     *
     * @return String
     */
    public static String getTimeZone() {
        // The zone id is read once and kept, so a time zone change after the first call is not
        // reflected.
        if (timeZone == null) {
            timeZone = Calendar.getInstance().getTimeZone().getID();
        }
        return timeZone;
    }

    /**
     * Get current country code for i18n
     *
     * @return String
     */
    public static String getCountryCode() {
        return countryCode;
    }

    /**
     * Get The alphabetic code for e.g "en" meaning English.
     *
     * @return String
     */
    public static String getLanguage() {
        return language;
    }

    /**
     * The alphanumeric code from device for eg "en_US" or "ko_KR" or "ja_JP"
     *
     * @return String
     */
    public static String getLocale() {
        return locale;
    }

    /**
     * Get language tag
     *
     * @return String
     */
    public static String getLanguageTag() {
        return languageTag;
    }

    /**
     * Return seconds since the Epoch(1970)
     *
     * @return long
     */
    public static long getTimestamp() {
        // Integer division truncates, e.g. 1700000000999 ms gives 1700000000 s.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Returns user id for marketing.
     *
     * @return the user id
     */
    public static String getUserId() {
        return AppConfig.getInstance().get("campaign_userId");
    }

    /**
     * Returns userId for internal analytics log.
     *
     * @return the logging user id, or the advertising id if the logging user id is not used.
     */
    public static String getLoggingUserId() {
        String userIdForStats;

        // Throws NullPointerException if "useLoggingUserId" has no value, since equals is called
        // on the result.
        if (AppConfig.getInstance().get("useLoggingUserId").equals("N")) {
            // use advertising id
            userIdForStats = DeviceInfo.getAdvertisingId();
        } else {
            userIdForStats = AppConfig.getInstance().get("logging_userId");
            // An empty or null logging id is normalised to "", so callers never receive null from
            // this branch.
            if (StringUtils.isEmpty(userIdForStats)) {
                userIdForStats = "";
            }
        }
        return userIdForStats;
    }

    public static void setLoggingUserId(String userId) {
        AppConfig.getInstance().put("logging_userId", userId);
    }

    /**
     * Get unique device uuid
     *
     * @return String
     */
    public static String getOrCreateUuid() {
        if (!StringUtils.isEmpty(uuid)) {
            return uuid;
        } else {
            // An empty but non-null uuid is returned as is and never refetched; only null triggers
            // the fetch.
            if (uuid == null) {
                uuid = AppConfig.getInstance().getDeviceUuid();
                new StringBuilder("UUID (using UUID) : ").append(uuid);
                AnalyticsLogger.isDebugEnabled();
            }
            return uuid;
        }
    }

    /**
     * Mark device info as initialized
     *
     */
    public static void markInitialized() {
        initialized = true;
    }

    /**
     * Collect locale, carrier, country and IP information
     *
     * @param context
     */
    public static void initDeviceInfo(Context context) {
        Configuration config = context.getResources().getConfiguration();
        Locale locale_ = config.locale;
        // Joins language and country with "_", e.g. "ko" and "KR" give "ko_KR"; an empty country
        // gives "ko_".
        StringBuffer localeBuffer = new StringBuffer(locale_.getLanguage()).append("_").append(locale_.getCountry());
        locale = localeBuffer.toString();

        String lang = locale_.getLanguage();
        if (StringUtils.isEmpty(lang))
            lang = "";
        language = lang;

        // Chinese locales are rewritten to script tags, e.g. "zh_CN" becomes "zh-Hans_CN" with
        // language "zh-Hans"; matching ignores case.
        if (locale.equalsIgnoreCase("zh_CN")) {
            locale = "zh-Hans_CN";
            language = "zh-Hans";
        } else if (locale.equalsIgnoreCase("zh_TW")) {
            locale = "zh-Hant_TW";
            language = "zh-Hant";
        }

        String operator = "";
        String simCountry = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            operator = telephonyManager.getNetworkOperatorName();
            simCountry = telephonyManager.getNetworkCountryIso();
        } catch (Exception exception) {
            Logger.logError("TelephonyManager Exception => " + exception.getMessage());
        } finally {
            // Runs even when the telephony call throws, so carrier and country are always set,
            // falling back to "" and the default locale country.
            carrierName = StringUtils.isEmpty(operator) ? "" : operator;
            // Country codes are stored upper-case, e.g. "kr" becomes "KR".
            countryCode = StringUtils.isEmpty(simCountry) ? Locale.getDefault().getCountry().toUpperCase() : simCountry.toUpperCase();
        }

        // Runs after the telephony block and may return "" when no address is found.
        ipAddress = NetworkInfo2.getLocalIpAddress();
    }

    /**
     * Collect device info, then fetch the advertising id; the callback runs once it is fetched.
     */
    public static void initDeviceInfoWithCallback(Context context, final Callback callback) {
        initDeviceInfo(context);
        fetchAdvertisingId(context, callback);
    }

    /**
     * Fetch AdvertisingId
     *
     * @param context
     * @param callback
     */
    public static void fetchAdvertisingId(Context context, final Callback callback) {
        AdvertisingIdManager.fetchAdvertisingId(context, callback);
    }

    public interface Callback {
        void onComplete();
    }
}
