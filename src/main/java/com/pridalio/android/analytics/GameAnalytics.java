/*
 * Gives the game static analytics calls on top of Analytics. initialize fills the shared AppConfig
 * with the app identity, the screen size and the sent-flags persisted in preferences, then starts
 * the request, network and promotion managers and a background advertising-id lookup, and only
 * then sets initialized and ready. Each trace method turns its arguments into one event through
 * send, which checks the logging user id, builds the base parameters for a track type, adds the
 * named fields and hands the map to sendEvent. showCampaign and setCampaignListener pass straight
 * through to PromotionManager.
 */
package com.pridalio.android.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;

import com.pridalio.android.analytics.campaign.CampaignManager;
import com.pridalio.android.analytics.config.AppConfig;
import com.pridalio.android.analytics.core.Analytics;
import com.pridalio.android.analytics.core.RequestManager;
import com.pridalio.android.analytics.promotion.PromotionManager;
import com.pridalio.android.analytics.promotion.animation.AnimationType;
import com.pridalio.android.analytics.util.NetworkInfo2;

import java.util.HashMap;

/**
 * The analytics facade the game calls.
 */
public final class GameAnalytics extends Analytics {

    /** Campaign listener: told the adspace name when a promotion view is built. */
    public interface CampaignListener {
        void onCampaignViewBuilt(String adspace);
    }

    public static void setCampaignListener(final CampaignListener listener) {
        // The method reference binds this listener instance, so a null listener throws
        // NullPointerException here, before setCallback is reached.
        PromotionManager.setCallback(listener::onCampaignViewBuilt);
    }

    public static int initialize(final Activity activity, final String appKey, final String companyId, final String appVersion) {
        // The application context is stored rather than the activity, so the static fields outlive
        // this activity.
        final Context appContext = activity.getApplicationContext();
        context = appContext;
        final AppConfig config = AppConfig.getInstance();
        config.context = appContext;
        // A nonzero code from loadConfig is returned as is; context and config.context are already
        // set by then, but initialized and ready stay untouched and no manager is started.
        final int err = config.loadConfig(appContext);
        if (err != 0) {
            return err;
        }
        final Point size = new Point();
        // The size in pixels of the default display becomes resolutionScreen, e.g. size.x 1080 and
        // size.y 1920 give "1080x1920".
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        config.put("appId", appKey);
        config.put("enterpriseId", companyId);
        config.put("appVersion", appVersion);
        config.put("packageName", appContext.getPackageName());
        config.put("resolutionScreen", size.x + "x" + size.y);
        config.put("protocolVersion", "1.0");
        // the game logs its own user id (toastlogin)
        config.put("useLoggingUserId", "Y");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Each of these flags keeps the same key in preferences and in the config and defaults to
        // N when never stored, so on a fresh install all five report not sent.
        for (final String flag : new String[] {"localInstallReferrersent", "installAnonymousSent",
                "installReferrerAnonymoussent", "facebookDeeplinkInfoAnonymoussent", "facebookDeeplinkInfoSent"}) {
            config.put(flag, prefs.getString(flag, "N"));
        }
        // Unlike the five flags above, this one is read under a different preference key than the
        // config key it is stored as.
        config.put("installReferrersent", prefs.getString("INSTALL_REFERRER_SENT", "N"));
        RequestManager.init(appContext);
        NetworkInfo2.init(appContext);
        PromotionManager.init(appContext);
        CampaignManager.getInstance().context = appContext;
        // The advertising id lookup runs on its own thread, so initialize returns 0 without
        // waiting for it.
        new Thread(new AdvertisingIdLookup(appContext)).start();
        // Both flags are set only after every manager above has been initialized.
        initialized = true;
        ready = true;
        return 0;
    }

    public static int showCampaign(final String adspace, final Activity activity) {
        // Campaigns are always shown without animation, and PromotionManager's code is returned
        // unchanged.
        return PromotionManager.showPromotion(adspace, activity, AnimationType.ANIMATION_NONE.code);
    }

    public static int traceLevel(final int level) {
        return send("l", "lv", level);
    }

    public static int traceFriendCount(final int friends) {
        return send("f", "fc", friends);
    }

    public static int tracePurchase(final String item, final float payment, final float unitCost, final String currency, final int level) {
        return send("p", "ic", item, "pa", payment, "uc", unitCost, "cur", currency, "lv", level);
    }

    public static int traceMoneyAcquisition(final String usage, final String type, final float amount, final int level) {
        return send("ma", "us", usage, "ty", type, "am", amount, "lv", level);
    }

    public static int traceMoneyConsumption(final String usage, final String type, final float amount, final int level) {
        return send("mc", "us", usage, "ty", type, "am", amount, "lv", level);
    }

    public static int traceEvent(final String eventType, final String eventCode, final String p1, final String p2, final float value,
            final int level) {
        return send("e", "et", eventType, "ec", eventCode, "p1", p1, "p2", p2, "v", value, "lv", level);
    }

    /** A game event of track type t with its fields given as name, value pairs. */
    private static int send(final String t, final Object... fields) {
        // A nonzero code from the user id check stops the event before any parameter is built.
        final int err = checkLoggingUserId();
        if (err != 0) {
            return err;
        }
        final HashMap<String, Object> params = buildParams(t);
        // fields alternate name then value, e.g. traceLevel(5) calls send("l", "lv", 5), and i = 0
        // puts lv → 5 into the base map for type l; an odd-length array would throw
        // ArrayIndexOutOfBoundsException on its last name.
        for (int i = 0; i < fields.length; i += 2) {
            params.put((String) fields[i], fields[i + 1]);
        }
        return sendEvent(params);
    }
}
