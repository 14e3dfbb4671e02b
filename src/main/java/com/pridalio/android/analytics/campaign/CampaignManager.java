/*
 * Polls a promotion server for an icon-type campaign and caches that campaign's image on the
 * device. A PollingThread reads the advertising ID into userId and builds a JSON payload of app,
 * country and user details. It sends the payload as a PromotionRequest and parses the reply into
 * promotionInfo. It then derives promotionKey, sets promotionReady, and stores the promotion image
 * in the app cache directory under a hash-based name, reusing a file already there. The thread
 * writes its results into the fields of the one shared CampaignManager instance. promotionReady is
 * set true once a promotion is parsed and cleared again when its image cannot be fetched or saved.
 */
package com.pridalio.android.analytics.campaign;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;

import com.pridalio.android.analytics.AnalyticsLogger;
import com.pridalio.android.analytics.config.AppConfig;
import com.pridalio.android.analytics.request.AsyncTask2;
import com.pridalio.android.analytics.request.DefaultAsyncTask;
import com.pridalio.android.analytics.request.PromotionRequest;
import com.pridalio.android.analytics.util.Logger;
import com.pridalio.android.analytics.util.SequenceCounter;
import com.pridalio.android.analytics.util.StringUtils;
import com.pridalio.android.analytics.init.AdvertisingIdManager;
import com.pridalio.android.analytics.log.JsonPayload;
import com.pridalio.android.analytics.cache.PromotionCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CampaignManager {

    public AnalyticsLogger.AnalyticsClient analyticsClient;
    /**
     * Holds a bare file name, not a path, inside the cache directory; it stays empty until a run
     * reaches the image step.
     */
    private String imageFileName = "";
    /**
     * Set from each parsed promotion; a run that finds no promotion leaves the previous value in
     * place.
     */
    private String promotionKey;
    private PromotionInfo promotionInfo;
    private boolean promotionReady = false;
    /**
     * Advertising ID from the last run; a null or empty value ends the run before any request is
     * made.
     */
    private String userId = "";

    private List<String> cachedPromotions = new ArrayList<>();
    public Context context;
    public boolean pollingEnabled = false;
    public PackageManager pm;
    /**
     * Eager singleton: together with the private constructor, this gives one shared set of
     * promotion fields.
     */
    private static CampaignManager instance = new CampaignManager();

    /**
     * Each start does a single pass: fetch, parse, then reuse or download the image; it neither
     * loops nor reschedules itself.
     */
    public final class PollingThread extends Thread {
        /**
         * The request listeners fill this: the response string on success, empty on failure;
         * parseResponse reads it right after execute returns.
         */
        String responseStrng = "";
        /**
         * Starts true and nothing here clears it, so payloads carry the configured campaign_userId
         * rather than userId.
         */
        private boolean isCampaignUse = true;

        @Override
        public final void run() {
            // Overwrites the outer userId; every later step depends on it being non-empty.
            userId = AdvertisingIdManager.getInstance().getAdvertisingId(context);
            if (userId != null && userId.length() != 0) {
                DefaultAsyncTask requestor = new DefaultAsyncTask();
                requestor.setResultListener(new AsyncTask2.ResultListener() {
                    @Override
                    public final void onSuccess(Object response) {
                        responseStrng = (String) response;
                        AnalyticsLogger.log();
                    }
                });
                requestor.setErrorListener(new AsyncTask2.ErrorListener() {
                    @Override
                    public final void onFailure(Exception error) {
                        responseStrng = "";
                        AnalyticsLogger.log();
                    }
                });
                JsonPayload payload = makePromotionPollingData();
                if (payload != null) {
                    new StringBuilder("Promotion data request : ").append(payload.json);
                    AnalyticsLogger.log();
                }
                // The payload is passed through as is, even when building it failed and returned
                // null.
                requestor.setRequest(new PromotionRequest(payload, AppConfig.getInstance().get("toastPromotionInfoHost")));
                requestor.execute();
                // A null result means the response was empty, had no icon entry, or raised a JSON
                // error; it leaves promotionReady false and downloads nothing.
                promotionInfo = parseResponse(responseStrng);
                if (promotionInfo == null) {
                    AnalyticsLogger.log();
                    promotionReady = false;
                    return;
                }
                // For example, customKey "spring" with customValue 42 gives "spring|42".
                promotionKey = String.format("%s|%d", promotionInfo.customKey, promotionInfo.customValue);
                promotionReady = true;
                String url = promotionInfo.imageUrl;
                // The name is the absolute hash of the URL, so the same URL always maps to the
                // same file and a later run reuses it; a hash of Integer.MIN_VALUE stays negative
                // under Math.abs.
                String targetImageFileName = String.valueOf(Math.abs(url.hashCode()));
                File targetFile = new File(context.getCacheDir().getPath() + "/" + targetImageFileName);
                if (targetFile.exists()) {
                    new StringBuilder("Button Image Exist : ").append(targetFile.getPath());
                    AnalyticsLogger.log();
                    imageFileName = targetImageFileName;
                    return;
                }
                try {
                    new StringBuilder("Download Image File : ").append(targetFile.getPath());
                    AnalyticsLogger.log();
                    // decodeStream returns null for data it cannot decode as an image, which
                    // clears promotionReady below.
                    InputStream input = (InputStream) new URL(url).getContent();
                    Bitmap bmp = BitmapFactory.decodeStream(input);
                    input.close();
                    if (bmp != null) {
                        AnalyticsLogger.log();
                        // A file left by a failed save is removed, so the next run fetches again.
                        if (!CampaignManager.saveBitmap(bmp, targetFile)) {
                            targetFile.delete();
                            promotionReady = false;
                        }
                    } else {
                        promotionReady = false;
                    }
                    imageFileName = targetImageFileName;
                } catch (IOException e) {
                    e.printStackTrace();
                    promotionReady = false;
                }
            } else {
                AnalyticsLogger.log();
            }
        }

        /**
         * Returns the first entry whose impressionType is "icon". Returns null when the text is
         * empty, the list is empty, no entry matches, or a needed field is missing or mistyped
         * (JSONException).
         */
        private PromotionInfo parseResponse(String responseStrng) {
            PromotionInfo promotionInfo = null;
            if (responseStrng.isEmpty()) {
                return null;
            }
            try {
                JSONArray promotionListArray = new JSONObject(responseStrng).getJSONArray("promotionList");
                if (promotionListArray == null || promotionListArray.length() == 0) {
                    return null;
                }
                int N = promotionListArray.length();
                for (int i = 0; i < N; i++) {
                    JSONObject obj = (JSONObject) promotionListArray.get(i);
                    if (obj.getString("impressionType").equals("icon")) {
                        promotionInfo = new PromotionInfo();
                        promotionInfo.customKey = obj.getString("customKey");
                        AnalyticsLogger.log();
                        promotionInfo.customValue = obj.getLong("customValue");
                        AnalyticsLogger.log();
                        promotionInfo.imageUrl = obj.getString("startupImgUrl");
                        AnalyticsLogger.log();
                        promotionInfo.landingUrl = obj.getString("landingUrl");
                        AnalyticsLogger.log();
                        promotionInfo.promoId = obj.getInt("promoId");
                        AnalyticsLogger.log();
                        return promotionInfo;
                    }
                }
                return promotionInfo;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Builds the polling request body and returns null if assembling or converting the map
         * throws.
         */
        private JsonPayload makePromotionPollingData() {
            String countryIso = "";
            try {
                // The network code such as "kr" is uppercased to "KR". Any failure, including a
                // missing telephony service, leaves the value empty, so the locale's country is
                // used instead.
                countryIso = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
            } catch (Exception e) {
                Logger.logError("TelephonyManager Exception => " + e.getMessage());
            } finally {
                // Fall back to the locale's country when the network reports none
                if (StringUtils.isEmpty(countryIso)) {
                    countryIso = Locale.getDefault().getCountry().toUpperCase();
                } else {
                    countryIso = countryIso.toUpperCase();
                }
            }
            AppConfig config = AppConfig.getInstance();
            try {
                HashMap<String, Object> payloadMap = new HashMap<>();
                HashMap<String, Integer> headerMap = new HashMap<>();
                // Each request draws a new sequence id, cast to int.
                headerMap.put("transactionId", (int) SequenceCounter.getInstance().nextId());
                payloadMap.put("header", headerMap);
                payloadMap.put("appId", config.get("appId"));
                payloadMap.put("appVersion", config.get("appVersion"));
                payloadMap.put("operatingSystem", "aos");
                payloadMap.put("countryCode", countryIso);
                payloadMap.put("lastModifiedTime", PromotionCache.getInstance().getLatestModifiedTime());
                if (isCampaignUse) {
                    payloadMap.put("loggingUserId", config.get("campaign_userId"));
                } else {
                    payloadMap.put("loggingUserId", userId);
                }
                return JsonPayload.fromMap(payloadMap);
            } catch (Exception e2) {
                Logger.logError("====makePromotionPollingData : " + e2.getMessage());
                return null;
            }
        }
    }

    private CampaignManager() {
    }

    public static CampaignManager getInstance() {
        return instance;
    }

    /**
     * Writes the bitmap as PNG, for which the quality argument 0 has no effect. It returns true
     * only when writing threw nothing and the stream closed cleanly; a failed close turns an
     * earlier success into false.
     */
    private static boolean saveBitmap(Bitmap bmp, File file) {
        boolean saved = false;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 0, out);
            AnalyticsLogger.log();
            saved = true;
        } catch (Exception e) {
            Logger.logError("Save Image File Exception!");
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    saved = false;
                }
            }
        }
        return saved;
    }

    /**
     * Fields copied from one promotionList entry; imageUrl comes from startupImgUrl.
     */
    private final class PromotionInfo {
        String customKey;
        long customValue;
        String imageUrl;
        String landingUrl;
        int promoId;
    }
}
