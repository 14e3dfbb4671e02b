/*
 * Builds tracking events from shared static state and queues them through RequestManager. Every
 * event starts as a buildParams map of app, device, network and advertising fields plus a type
 * code. sendEvent queues it only while an activity is counted, whereas sendEventForced starts the
 * workers and queues it regardless. traceActivation and traceDeactivation raise and lower
 * activeCount: its first step starts the workers, promotion polling and heartbeat, and its drop to
 * zero stops the heartbeat. runInitialTasks sends one-time install, referrer and token events once
 * initialization and device-info collection are done, and the session start and first activation
 * once a user id is also set.
 */
package com.pridalio.android.analytics.core;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pridalio.android.analytics.AnalyticsLogger;
import com.pridalio.android.analytics.campaign.CampaignManager;
import com.pridalio.android.analytics.config.AppConfig;
import com.pridalio.android.analytics.util.DeviceInfo;
import com.pridalio.android.analytics.util.Logger;
import com.pridalio.android.analytics.util.NetworkInfo2;
import com.pridalio.android.analytics.util.StringUtils;
import com.pridalio.android.analytics.util.TimeTracker;
import com.pridalio.android.analytics.heartbeat.HeartBeatManager;
import com.pridalio.android.analytics.init.AdvertisingIdManager;
import com.pridalio.android.analytics.log.JsonPayload;
import com.pridalio.android.analytics.promotion.PromotionManager;

import java.util.HashMap;

/**
 * 트레이스 이벤트를 구성하여 발송하고, 활성 상태를 관리한다.
 */
public class Analytics {
    /**
     * Application context used for shared-preference reads and writes, the advertising-id lookups
     * and the WebView user-agent probe; those calls need it set before they run.
     */
    protected static Context context;

    /**
     * Every send path checks this first and returns 32768 when it is false; the device-info
     * callback also exits early on it.
     */
    protected static boolean initialized = false;
    /**
     * Set to true only by the device-info callback in traceActivation; isReady needs it together
     * with initialized.
     */
    static boolean collected = false;
    /**
     * setUserId flips userIdSet and runs the initial tasks only while this is true; otherwise it
     * still stores the id and returns 0.
     */
    protected static boolean ready = false;

    /**
     * Required by isReadyForTrace, so until it is set each traceActivation takes the deferred
     * device-info path.
     */
    protected static boolean userIdSet = false;
    /**
     * Set by setCampaignUserId once initialized; isReadyForSession needs it.
     */
    static boolean campaignUserIdSet = false;

    /**
     * Set at the end of the second block of runInitialTasks, so the session start, first
     * activation and heartbeat start there run once while the class stays loaded.
     */
    static boolean initialTasksDone = false;

    /**
     * Set only when the token event was queued with result 0; later calls then skip the token.
     */
    static boolean tokenSent = false;

    static int lastStatus = -1;

    /**
     * Guards activeCount in incrementActiveCount, decrementActiveCount and runInitialTasks.
     */
    static Object activeLock = new Object();
    /**
     * Number of activations not yet matched by a deactivation; the step from 0 to 1 starts the
     * workers and the drop to 0 stops the heartbeat.
     */
    static int activeCount = 0;

    /**
     * Set in incrementActiveCount and cleared in decrementActiveCount; sendEvent returns 32769
     * while it is false, whereas sendEventForced still queues.
     */
    static boolean isActive;

    /**
     * 디버그 모드 여부를 결정하는 플래그 값
     */
    protected static boolean debug = false;

    /**
     * 디버그 모드 여부 반환. <br>
     * 디버그 모드 설정 시 전송되는 이벤트에 debug 값이 포함됨
     * 
     * @return 디버그 모드 여부
     */
    public static boolean isDebug() {
        return debug;
    }

    /**
     * 초기화 및 디바이스 정보 수집 완료 여부 반환.
     * 
     * @return 초기화 구동 여부
     */
    public static boolean isReady() {
        return initialized && collected;
    }

    /**
     * Ready for Trace
     * 
     * @return is Ready for Trace
     */
    public static boolean isReadyForTrace() {
        new StringBuilder("Ready for Trace : init=").append(initialized).append(" / didCollect=").append(collected)
                .append(" / setUserId=").append(userIdSet);
        // Unlike isReady, trace readiness also needs a logging user id set through setUserId while
        // ready was true.
        return initialized && collected && userIdSet;
    }

    /**
     * Ready for Session
     * 
     * @return is Ready for Session
     */
    public static boolean isReadyForSession() {
        // Session readiness needs the campaign user id and at least one counted activity, but not
        // userIdSet.
        return initialized && collected && campaignUserIdSet && hasActiveMonitors();
    }
    
    /**
     * check logging user id condition
     * 
     * @return valid blocking condition (0 means valid condition)
     */
    protected static int checkLoggingUserId() {
        // The user-id check runs before the initialization check, so with useLoggingUserId "Y", no
        // user id and no init the result is 32779, not 32768; the config value must be non-null
        // because equals is called on it.
        if (AppConfig.getInstance().get("useLoggingUserId").equals("Y")) {
            new StringBuilder("Logging User ID Setted : ").append(userIdSet);
            if (!userIdSet) {
                return 32779;
            }
        }

        // Once that passes, not initialized gives 32768, no counted activity gives 32769, and
        // otherwise 0.
        if (!isInitialized()) {
            return 32768;
        } else if (!hasActiveMonitors()) {
            return 32769;
        } else {
            // Valid Condition
            return 0;
        }
    }

    /***
     * Set Logging User ID
     * 
     * @param userId
     *            Logging User Id
     * @return Success or otherwise
     */
    public static int setUserId(String userId) {
        new StringBuilder("Set User ID : ").append(userId).append(" / true");

        // Returns before touching DeviceInfo or AppConfig, so an id given before initialization is
        // not stored anywhere.
        if (!isInitialized()) {
            return 32768;
        }

        new StringBuilder("setLoggingUserId(").append(userId).append(")");
        if (Analytics.isInitialized()) {
            DeviceInfo.setLoggingUserId(userId);
        }
        // Runs whenever initialized, so the campaign id and promotion polling are set up even when
        // ready is false and userIdSet stays unchanged.
        setCampaignUserId(userId);
        if (ready) {
            userIdSet = true;
            // Running the initial tasks here lets a late user id trigger the session start that
            // traceActivation deferred.
            runInitialTasks();
        }
        return 0;
    }
    
    /**
     * Toast Promotion User Id 설정
     * 
     * @param userId
     *            설정할 userId
     * @return API 호출 결과
     */
    static int setCampaignUserId(String userId) {
        new StringBuilder("setCampaignUserId(").append(userId).append(")");

        if (!isInitialized()) {
            return 32768;
        } else {
            // The flag is set before the id is stored and whatever the id is, so any value passed
            // here satisfies the session prerequisite.
            campaignUserIdSet = true;

            AppConfig appConfig = AppConfig.getInstance();
            appConfig.put("campaign_userId", userId);
            
            // Resumed on every call, not only the first.
            PromotionManager.getInstance().resumePolling();
            
            if (appConfig.get("useLoggingUserId").equals("Y")) {
                // polling을 실행
                CampaignManager campaignManager = CampaignManager.getInstance();
                campaignManager.pollingEnabled = true;
                // Each call with useLoggingUserId "Y" starts another PollingThread on the shared
                // CampaignManager instance.
                campaignManager.new PollingThread().start();
            }

            return 0;
        }
    }

    /**
     * An Exception thrown while filling the map is logged and the partly filled map is still
     * returned, so callers may send an event lacking later fields such as nw, ex or t.
     */
    public static HashMap<String, Object> buildParams(String trackType) {
        HashMap<String, Object> params = new HashMap<String, Object>();

        final AppConfig config = AppConfig.getInstance();
        String logginguserId = config.get("logging_userId");
        AdvertisingIdManager.getInstance();
        NetworkInfo2 networkInfo = NetworkInfo2.getInstance();

        try {
            params.put("pv", config.get("protocolVersion"));
            params.put("cid", config.get("enterpriseId"));
            params.put("aid", config.get("appId"));
            params.put("av", config.get("appVersion"));
            params.put("pb", config.get("packageName"));
            params.put("rs", config.get("resolutionScreen"));
            params.put("did", DeviceInfo.getAdvertisingId());
            params.put("ip", DeviceInfo.getIpAddress());
            params.put("ts", DeviceInfo.getTimestamp());
            params.put("cc", DeviceInfo.getCountryCode());
            params.put("os", DeviceInfo.getOsName());
            // A missing logging_userId is sent as an empty string rather than null.
            params.put("app-uid", logginguserId == null ? "" : logginguserId);
            params.put("uuid", DeviceInfo.getOrCreateUuid());
            params.put("uid", DeviceInfo.getLoggingUserId());
            params.put("lc", DeviceInfo.getLocale());
            params.put("dnm", DeviceInfo.getDeviceModel());
            params.put("cr", DeviceInfo.getCarrierName());
            params.put("osv", DeviceInfo.getOsVersion());
            params.put("tz", DeviceInfo.getTimeZone());
            params.put("store", config.get("appstore"));

            if (!NetworkInfo2.initialized) {
                // Error is not an Exception, so this escapes the catch below and every send method
                // that calls buildParams.
                throw new Error("initialize first before calling getNetworkType() method");
            }
            // The label is cached on the shared NetworkInfo2 instance and recomputed only while
            // empty; for example a Wi-Fi connection stores "WIFI" and later events reuse it even
            // after the connection changes.
            if (StringUtils.isEmpty(networkInfo.networkType)) {
                NetworkInfo activeNetworkInfo = networkInfo.connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    // Connection types other than Wi-Fi or mobile leave the label empty, so it is
                    // checked again on the next call.
                    int type = activeNetworkInfo.getType();
                    if (type == ConnectivityManager.TYPE_WIFI) {
                        networkInfo.networkType = "WIFI";
                    } else if (type == ConnectivityManager.TYPE_MOBILE) {
                        // Telephony subtypes map to generation labels. An unlisted subtype gives
                        // an empty string, which the next call computes again.
                        switch (networkInfo.telephonyManager.getNetworkType()) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                networkInfo.networkType = "2G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                networkInfo.networkType = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                networkInfo.networkType = "LTE";
                                break;
                            default:
                                networkInfo.networkType = "";
                                break;
                        }
                    }
                } else {
                    // No active network also gives an empty label, again rechecked next time.
                    networkInfo.networkType = "";
                }
            }
            params.put("nw", networkInfo.networkType);

            // Callers that add their own ex, such as the session event and a campaign activation,
            // replace this whole map.
            HashMap<String, Object> ex = new HashMap<String, Object>();
            ex.put("track-id", AdvertisingIdManager.getCachedAdvertisingId(context));
            ex.put("track-enable", AdvertisingIdManager.getPromotionStatus(context));

            params.put("ex", ex);
            // t is set last, so a failure earlier in the block leaves the event without a type
            // code.
            params.put("t", trackType);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            e.printStackTrace();
        }

        return params;
    }

    /**
     * Raises the active count first so sendEvent below sees isActive true, then queues an optional
     * init event, a pending install referrer and the session event with type "s". runInitialTasks
     * lowers the count again afterwards. A failed increment is returned unchanged and nothing is
     * sent.
     */
    private static int sendInitialEvents() {
        int err = incrementActiveCount();
        if (err != 0)
            return err;

        AppConfig config = AppConfig.getInstance();
        if (config.get("appstore") != null && config.isLocalInstallReferrerSent()) {
            // The flag is persisted in preferences and mirrored in config.values only when the
            // init event was queued with result 0.
            if (sendInitEvent() == 0) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("localInstallReferrersent", "Y").apply();

                config.values.put("localInstallReferrersent", "Y");
            }
        }

        sendReferrerIfNeeded();
        // This timer is the fallback that traceDeactivation reads when no activate-to-deactivate
        // timer is running.
        TimeTracker.getInstance().startTimer("DEFAULT_TIME_LAPSE_FROM_START_TO_FINISH");

        AppConfig appConfig = AppConfig.getInstance();
        AdvertisingIdManager.getInstance();

        try {
            HashMap<String, Object> params = buildParams("s"); // session
            params.put("ua", appConfig.get("userAgent"));

            // This map replaces the ex from buildParams, repeating its tracking fields before the
            // campaign fields are added.
            HashMap<String, Object> ex = new HashMap<String, Object>();
            ex.put("track-id", AdvertisingIdManager.getCachedAdvertisingId(context));
            ex.put("track-enable", AdvertisingIdManager.getPromotionStatus(context));

            // Campaign fields go only into this session event and are left in AppConfig;
            // traceActivation is what removes cid and psq after using them.
            String cid = appConfig.get("cid");
            if (cid != null) {
                ex.put("cpid", cid);
                String psq = appConfig.get("psq");
                if (psq != null) {
                    // A non-numeric psq throws NumberFormatException, which the catch turns into
                    // 32772 with no session event queued.
                    ex.put("seq", Integer.valueOf(psq));
                }
            }

            params.put("ex", ex);
            return sendEvent(params);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            e.printStackTrace();
            return 32772;
        }
    }

    /**
     * Parses the comma-separated exec referrer into pairs split at underscores, e.g.
     * "src_mail,x,a_b_c" gives src=mail and a=b: parts without an underscore are skipped and text
     * after a second underscore is dropped. Returns null when EXEC_REFERRER_SENT is not "N" or the
     * referrer is empty, and an empty map when no part has an underscore.
     */
    private static HashMap<String, String> getReferrerParams() {
        AppConfig appConfig = AppConfig.getInstance();

        HashMap<String, String> ex = null;

        boolean referrerUnsent = "N".equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(appConfig.context)
                .getString("EXEC_REFERRER_SENT", "N"));
        if (referrerUnsent && appConfig.getExecReferrer().length() > 0) {
            ex = new HashMap<String, String>();
            String[] attrs = appConfig.getExecReferrer().split(",");

            for (String attr : attrs) {
                String[] each = attr.split("_");

                if (each.length >= 2) {
                    ex.put(each[0], each[1]);
                }
            }
        }
        return ex;
    }

    /**
     * Trace session start
     * 
     * @param activity activity to trace activation
     * @return the result code of function
     */
    public static int traceActivation(Activity activity) {
        // Stores campaign extras from the launching intent, starts a user-agent probe if none is
        // known, then either defers to the device-info callback or counts the activity and sends
        // an activation event with type "a". runInitialTasks calls it with null, which skips both
        // the extras and the probe.
        new StringBuilder("traceActivation(").append(activity).append(")");

        if (activity != null && activity.getIntent() != null) {
            Bundle extra = activity.getIntent().getExtras();
            if (extra != null) {
                String cid = extra.getString("cid");
                if (cid != null) {
                    AppConfig.getInstance().put("cid", cid);
                    // cid_for_notify keeps the campaign id after cid itself is removed once the
                    // activation is sent.
                    AppConfig.getInstance().put("cid_for_notify", cid);
                }

                String pexe = extra.getString("pexe");
                if (pexe != null) {
                    AppConfig.getInstance().put("pexe", pexe);
                }

                String psq = extra.getString("psq");
                if (psq != null) {
                    AppConfig.getInstance().put("psq", psq);
                }
            }

            String ua = AppConfig.getInstance().get("userAgent");
            if (ua == null || ua.length() == 0) {
                // Posted to the UI thread because a WebView must be created there; it runs later,
                // so the event sent below may still carry the old null or empty ua.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String userAgent = null;
                        try {
                            WebView wv = new WebView(Analytics.context);
                            WebSettings ws = wv.getSettings();
                            userAgent = ws.getUserAgentString();
                        } catch (Exception e) {
                            // On failure a text with OS version and model is stored instead, so
                            // the probe is not repeated on the next activation.
                            userAgent = String.format("Fail to get User Agent (OS Version:%s) (Device Model:%s)",
                                    Build.VERSION.RELEASE, Build.MODEL);
                            e.printStackTrace();
                        }
                        AnalyticsLogger.trace();
                        AppConfig.getInstance().put("userAgent", userAgent);
                    }
                });
            }
        }

        // Intent extras and the probe are handled before this check, so they are kept even when
        // the call returns 32768.
        if (!initialized) {
            return 32768;
        }

        if (!isReadyForTrace()) {
            // device info 업데이트 완료 후 실행 되도록 동기화 처리
            DeviceInfo.initDeviceInfoWithCallback(context, new DeviceInfo.Callback() {
                @Override
                public void onComplete() {
                    if (initialized == false) {
                        return;
                    }

                    collected = true;
                    runInitialTasks();
                    PromotionManager promotionManager = PromotionManager.getInstance();
                    AnalyticsLogger.trace();
                    promotionManager.resumePolling();
                }
            });

            // This path does not raise the active count. The activation is sent later from
            // runInitialTasks, through its call traceActivation(null).
            return 0;
        }

        // The token is tried before the count is raised; sendEventForced queues it even while
        // inactive.
        sendTokenIfNeeded();

        // Raised before the event is built so sendEvent sees isActive true; the first activation
        // also starts workers, polling and heartbeat.
        int err = incrementActiveCount();
        if (err != 0)
            return err;

        sendReferrerIfNeeded();
        handleFacebookDeeplink();
        TimeTracker.getInstance().startTimer("DEFAULT_TIME_LAPSE_FROM_ACTIVATE_TO_DEACTIVATE");

        AppConfig appConfig = AppConfig.getInstance();
        AdvertisingIdManager.getInstance();

        // Read before the campaign check but used only when no cid is pending, so a campaign
        // launch leaves the exec referrer unsent for a later activation.
        HashMap<String, String> ex = getReferrerParams();

        try {
            HashMap<String, Object> params = buildParams("a"); // activation
            params.put("ua", appConfig.get("userAgent"));

            String cid = appConfig.get("cid");
            // A pending campaign id wins over referrer params: its ex holds the tracking fields
            // plus cpid and seq, and cid and psq are removed so the next activation does not
            // repeat them.
            if (cid != null) {
                HashMap<String, Object> exTmp = new HashMap<String, Object>(); 
                exTmp.put("track-id", AdvertisingIdManager.getCachedAdvertisingId(context));
                exTmp.put("track-enable", AdvertisingIdManager.getPromotionStatus(context));
                exTmp.put("cpid", cid);
                
                params.put("ex", exTmp);
                appConfig.remove("cid");

                String psq = appConfig.get("psq");
                if (psq != null) {
                    // A non-numeric psq throws here after cid has already been removed, so the
                    // method returns 32772 and that campaign id is never sent.
                    exTmp.put("seq", Integer.valueOf(psq));
                    appConfig.remove("psq");
                }

            } else if (ex != null) {
                params.put("ex", ex);
                // The referrer is marked sent as soon as its params are attached, before sendEvent
                // returns.
                PreferenceManager.getDefaultSharedPreferences(appConfig.context).edit()
                        .putString("EXEC_REFERRER_SENT", "Y").apply();
            }

            return sendEvent(params);

        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return 32772;
        }
    }

    /**
     * Runs two independent checks on the stored FACEBOOK_DEEPLINK_INFO: one guarded by
     * isFacebookDeeplinkSent that logs it and marks it through AppConfig, and one guarded by the
     * facebookDeeplinkInfoSent flag that logs it and persists "Y". Neither does anything while no
     * deeplink info is stored.
     */
    private static void handleFacebookDeeplink() {
        AppConfig appConfig = AppConfig.getInstance();

        if (appConfig.isFacebookDeeplinkSent()) {
            String factbook_deeplink_info = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("FACEBOOK_DEEPLINK_INFO", null);
            if (null != factbook_deeplink_info) {
                AnalyticsLogger.logFacebookDeeplink(factbook_deeplink_info);
                appConfig.markFacebookDeeplinkSent(Analytics.context);
            }
        }

        if ("N".equalsIgnoreCase(appConfig.values.get("facebookDeeplinkInfoSent"))) {
            String factbook_deeplink_info = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("FACEBOOK_DEEPLINK_INFO", null);
            if (null != factbook_deeplink_info) {
                AnalyticsLogger.logFacebookDeeplinkSent(factbook_deeplink_info);
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("facebookDeeplinkInfoSent", "Y").apply();
                appConfig.values.put("facebookDeeplinkInfoSent", "Y");
            }
        }
    }

    /**
     * Trace session end
     * 
     * @param activity activity to trace deactivation
     * @return the result code of function
     */
    public static int traceDeactivation(Activity activity) {
        // Stops a timer, retries the referrer and token, sends a deactivation event with type "d"
        // and then lowers the count.
        new StringBuilder("traceDeactivation(").append(activity).append(")");
        long duration = TimeTracker.getInstance().stopTimer("DEFAULT_TIME_LAPSE_FROM_ACTIVATE_TO_DEACTIVATE");
        // The start-to-finish timer is the fallback when stopTimer returns -1 for the activation
        // timer.
        if (duration == -1)
            duration = TimeTracker.getInstance().stopTimer("DEFAULT_TIME_LAPSE_FROM_START_TO_FINISH");

        sendReferrerIfNeeded();
        sendTokenIfNeeded();

        try {
            HashMap<String, Object> params = buildParams("d");
            // Divided by 1000 with integer division: 2500 gives 2, and -1 from both timers gives
            // 0.
            params.put("du", duration / 1000);

            // Queued before the count drops, so isActive is still true for it; its result is not
            // returned.
            sendEvent(params);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return 32772;
        }

        // Only the exception path returns 32772; otherwise the result is that of
        // decrementActiveCount.
        return decrementActiveCount();
    }

    /**
     * Synchronized because it can be called from setUserId and from the device-info callback on
     * another thread. It is not re-entrant-guarded: the traceActivation(null) call below
     * re-enters this path only if readiness is lost.
     */
    static synchronized void runInitialTasks() {
        if (isReady()) {
            AppConfig config = AppConfig.getInstance();
            // The anonymous install event needs an app store, isLocalInstallReferrerSent true and
            // installAnonymousSent still "N", and is marked "Y" in preferences and memory only on
            // result 0.
            if (config.get("appstore") != null && config.isLocalInstallReferrerSent()
                    && "N".equalsIgnoreCase(config.values.get("installAnonymousSent"))) {
                if (sendInstallAnonymous() == 0) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString("installAnonymousSent", "Y").apply();
                    config.values.put("installAnonymousSent", "Y");
                }
            }

            AppConfig appConfig = AppConfig.getInstance();
            // 설치 리퍼러가 없으면 딥링크 전송을 건너뜀
            boolean referrerMissing = false;
            // referrerMissing becomes true only when the anonymous referrer is still unsent and no
            // INSTALL_REFERRER_URL is stored; if the flag is already set, the deeplink step below
            // still runs.
            if ("N".equalsIgnoreCase(appConfig.values.get("installReferrerAnonymoussent"))) {
                String market_referrerraw = PreferenceManager.getDefaultSharedPreferences(appConfig.context)
                        .getString("INSTALL_REFERRER_URL", "unknown");
                if (market_referrerraw != null && !market_referrerraw.equalsIgnoreCase("unknown")) {
                    if (sendInstallReferrerAnonymous(market_referrerraw) == 0) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putString("installReferrerAnonymoussent", "Y").apply();
                        appConfig.values.put("installReferrerAnonymoussent", "Y");
                    }
                } else {
                    referrerMissing = true;
                }
            }

            // The stored deeplink info goes out as another "iar" event and is marked through
            // markFacebookDeeplinkSent only on result 0.
            if (!referrerMissing && appConfig.isFacebookDeeplinkSent()) {
                String factbook_deeplink_info = PreferenceManager.getDefaultSharedPreferences(appConfig.context)
                        .getString("FACEBOOK_DEEPLINK_INFO", "unknown");
                if (null != factbook_deeplink_info) {
                    if (!factbook_deeplink_info.equalsIgnoreCase("unknown")) {
                        if (sendInstallReferrerAnonymous(factbook_deeplink_info) == 0) {
                            appConfig.markFacebookDeeplinkSent(context);
                        }
                    }
                }
            }

            sendTokenIfNeeded();

        }

        if (isReadyForTrace() && !initialTasksDone) {
            // The increment inside cannot fail here because isReadyForTrace requires initialized,
            // so the count is always raised before the decrement below.
            sendInitialEvents();
            // The session start raised the count only to send its events; the activation below
            // counts the activity.
            synchronized (activeLock) {
                // Lowered directly rather than through decrementActiveCount, so isActive stays
                // true and the heartbeat keeps running; e.g. the count goes 0 to 1 for the
                // session, back to 0, then to 1 for the activation.
                activeCount--;
            }

            // Readiness now holds, so this call takes the sending path, with no intent extras.
            traceActivation(null);
            handleFacebookDeeplink();

            HeartBeatManager.getInstance().startHeartBeat();

            initialTasksDone = true;
        }
    }

    /**
     * Init event with type "i" and user agent, queued through sendEventForced so it goes out
     * before any activity is counted.
     */
    private static int sendInitEvent() {
        AppConfig appConfig = AppConfig.getInstance();
        try {
            HashMap<String, Object> params = buildParams("i");
            params.put("ua", appConfig.get("userAgent"));
            return sendEventForced(params);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return 32772;
        }
    }

    /**
     * Install referrer event "ir" carrying the stored referrer as inpath; forced, so it is queued
     * while inactive.
     */
    public static int sendInstallReferrer(String referrerPath) {
        AppConfig appConfig = AppConfig.getInstance();
        try {
            HashMap<String, Object> params = buildParams("ir"); // install referrer
            params.put("ua", appConfig.get("userAgent"));
            params.put("inpath", referrerPath);
            return sendEventForced(params);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return 32772;
        }
    }

    /**
     * Same fields as sendInstallReferrer but type "iar"; runInitialTasks also uses it for stored
     * deeplink info.
     */
    public static int sendInstallReferrerAnonymous(String referrerPath) {
        AppConfig appConfig = AppConfig.getInstance();
        try {
            HashMap<String, Object> params = buildParams("iar");
            params.put("ua", appConfig.get("userAgent"));
            params.put("inpath", referrerPath);
            return sendEventForced(params);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return 32772;
        }
    }

    /**
     * Anonymous install event "ia", forced like the other install events.
     */
    private static int sendInstallAnonymous() {
        AppConfig appConfig = AppConfig.getInstance();
        try {
            HashMap<String, Object> params = buildParams("ia"); // install anonymous
            params.put("ua", appConfig.get("userAgent"));
            return sendEventForced(params);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return 32772;
        }
    }

    /**
     * Sends the stored install referrer while installReferrersent is "N", context is set and a
     * value other than "unknown" is stored; it is marked sent only on result 0, so a failed
     * attempt is retried at the next activation or deactivation.
     */
    private static void sendReferrerIfNeeded() {
        AppConfig appConfig = AppConfig.getInstance();

        if ("N".equalsIgnoreCase(appConfig.values.get("installReferrersent"))) {
            if (context != null) {
                String market_referrerraw = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("INSTALL_REFERRER_URL", "unknown");
                if (market_referrerraw != null && !market_referrerraw.equalsIgnoreCase("unknown")) {
                    if (sendInstallReferrer(market_referrerraw) == 0) {
                        appConfig.markInstallReferrerSent(context);
                    }
                }
            }
        }
    }

    /**
     * Token event "k" whose tk value is the language tag passed from sendTokenIfNeeded.
     */
    private static int sendTokenEvent(String token) {
        try {
            HashMap<String, Object> params = buildParams("k"); // token
            params.put("tk", token);
            return sendEventForced(params);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return 32772;
        }
    }

    /**
     * Campaign click "c"; like the exit, watch and hit events it goes through sendEvent, so it
     * returns 32769 and is dropped while no activity is counted.
     */
    public static int sendCampaignClick(String cpid) {
        try {
            HashMap<String, Object> params = buildParams("c"); // click
            params.put("cpid", cpid);
            return sendEvent(params);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return 32772;
        }
    }

    public static int sendCampaignExit(String cpid) {
        try {
            HashMap<String, Object> params = buildParams("h"); // exit
            params.put("cpid", cpid);
            return sendEvent(params);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return 32772;
        }
    }

    public static int sendCampaignWatch(String cpid) {
        try {
            HashMap<String, Object> params = buildParams("w"); // watch
            params.put("cpid", cpid);
            return sendEvent(params);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return 32772;
        }
    }

    public static int sendCampaignHit(String cpid) {
        try {
            HashMap<String, Object> params = buildParams("x"); // hit
            params.put("cpid", cpid);
            return sendEvent(params);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return 32772;
        }
    }

    /**
     * Only the step from 0 to 1 starts the request workers, promotion polling and heartbeat and
     * sets isActive; later steps just add to the count.
     */
    private static int incrementActiveCount() {
        if (!initialized) {
            return 32768;
        }

        synchronized (activeLock) {
            activeCount++;
            new StringBuilder("Active : ").append(activeCount);

            if ((activeCount == 1) && initialized) {
                // start polling
                RequestManager.getInstance().startWorkers();
                PromotionManager.getInstance().resumePolling();
                HeartBeatManager.getInstance().startHeartBeat();

                isActive = true;
            }

            return 0;
        }
    }

    /**
     * At 0 or below it stops the heartbeat thread, clears isActive and resets the count, e.g. an
     * extra deactivation at 0 gives -1 and is reset to 0. Request workers are left running.
     */
    private static int decrementActiveCount() {
        if (!initialized) {
            return 32768;
        }

        synchronized (activeLock) {
            activeCount--;
            new StringBuilder("Deactive : ").append(activeCount);

            // Stops when the last activity leaves, and then resets the count to 0.
            if (activeCount <= 0) {

                if (initialized) {
                    HeartBeatManager heartBeat = HeartBeatManager.getInstance();
                    if (heartBeat.heartBeatThread != null) {
                        heartBeat.heartBeatThread.stop();
                    }
                    isActive = false;
                }

                activeCount = 0;
            }

            return 0;
        }
    }

    /**
     * Not initialized gives 32768 and not active gives 32769; otherwise the debug flag and the kv
     * version are written into the caller's map and the payload is queued.
     */
    protected static int sendEvent(HashMap<String, Object> params) {
        if (!initialized) {
            return 32768;
        }

        if (!isActive) {
            return 32769;
        }

        if (debug) {
            params.put("debug", "on");
        }

        params.put("kv", "1.5.0");

        JsonPayload jsonPayload = JsonPayload.fromMap(params);
        RequestManager.getInstance().enqueue(jsonPayload);
        return 0;
    }

    /**
     * Unlike sendEvent it ignores isActive: it starts the workers when inactive and queues anyway,
     * without touching the count or isActive.
     */
    private static int sendEventForced(HashMap<String, Object> params) {
        if (!initialized) {
            return 32768;
        } else {
            if (!isActive) {
                RequestManager.getInstance().startWorkers();
            }

            if (debug) {
                params.put("debug", "on");
            }

            params.put("kv", "1.5.0");

            JsonPayload jsonPayload = JsonPayload.fromMap(params);
            RequestManager.getInstance().enqueue(jsonPayload);
            return 0;
        }
    }

    /**
     * Uses the language tag as the token value; an empty tag or a non-zero result leaves tokenSent
     * false so the next caller retries.
     */
    private static void sendTokenIfNeeded() {
        if (!tokenSent) {
            String languageTag = DeviceInfo.getLanguageTag();
            if (!StringUtils.isEmpty(languageTag)) {
                int ret = sendTokenEvent(languageTag);
                if (ret == 0) {
                    tokenSent = true;
                }
            }
        }
    }

    private static boolean hasActiveMonitors() {
        new StringBuilder("Monitoring Activity Count : ").append(activeCount);
        // True only while at least one activation is counted.
        return activeCount > 0;
    }

    /**
     * 초기화 여부 반환
     * 
     * @return 초기화 여부
     */
    public static boolean isInitialized() {
        new StringBuilder("Initialized : ").append(initialized);
        return initialized;
    }

    /** Looks up the advertising id at start, off the caller's thread. */
    public static final class AdvertisingIdLookup implements Runnable {
        final Context context;
        final boolean flag;

        public AdvertisingIdLookup(Context context) {
            this.context = context;
            flag = true;
        }

        @Override
        public final void run() {
            AdvertisingIdManager.getInstance();
            String advertisingId = AdvertisingIdManager.getAdvertisingId(context);
            if (!flag) {
                Analytics.setCampaignUserId(advertisingId);
            }
        }
    }
}
