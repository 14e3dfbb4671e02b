/*
 * Background loop that periodically reports device presence. Each pass takes the next shared
 * sequence number and builds a payload of app key, advertising ID, country code and OS name. It
 * sends the payload through an async task to a heartbeat endpoint whose path ends in a one-digit
 * suffix, then sleeps for the last interval the server returned, never less than 30 seconds. The
 * loop runs while the thread is running and not paused; stop sets paused, so the loop ends after
 * its current sleep and release is called.
 */
package com.pridalio.android.analytics.heartbeat;

import com.pridalio.android.analytics.AnalyticsLogger;
import com.pridalio.android.analytics.config.AppConfig;
import com.pridalio.android.analytics.request.AsyncTask2;
import com.pridalio.android.analytics.request.DefaultAsyncTask;
import com.pridalio.android.analytics.request.HeartbeatRequest;
import com.pridalio.android.analytics.util.DeviceInfo;
import com.pridalio.android.analytics.util.StringUtils;
import com.pridalio.android.analytics.worker.BackgroundLoop;
import com.pridalio.android.analytics.log.JsonPayload;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class HeartBeatThread extends BackgroundLoop {
    /**
     * Seconds to sleep between passes; written by the success listener and raised to 30 before
     * each sleep when lower.
     */
    int intervalSeconds = 0;

    public HeartBeatThread() {
        this.threadName = "HeartBeatThread";
    }

    public final void stop() {
        if (this.running) {
            this.paused = true;
        }
    }

    public final void resume() {
        this.paused = false;
    }

    public final void runLoop() {
        try {
            while (this.running && !this.paused) {
              int nextSequence = HeartBeatManager.nextSequence();
              AppConfig config = AppConfig.getInstance();
              HashMap params = new HashMap();
              params.put("appKey", config.get("appId"));
              params.put("did", DeviceInfo.getAdvertisingId());
              params.put("countryCode", DeviceInfo.getCountryCode());
              params.put("operatingSystem", DeviceInfo.getOsName());
              JsonPayload payload = JsonPayload.fromMap(params);
              payload.seqId = nextSequence;
              DefaultAsyncTask defaultAsyncTask = new DefaultAsyncTask();
              StringBuilder sb = new StringBuilder("https://heartbeat-api.example/analytics/v1/presence/heartbeat/");
              String advertisingId = DeviceInfo.getAdvertisingId();
              // The suffix is the first character's code modulo 10, or 0 when no advertising ID is
              // available; e.g. an ID starting with 'a' (code 97) gives 7.
              sb.append(StringUtils.isEmpty(advertisingId) ? 0 : advertisingId.charAt(0) % 10);
              defaultAsyncTask.setRequest(new HeartbeatRequest(payload, sb.toString()));
              defaultAsyncTask.setResultListener(new AsyncTask2.ResultListener() {
                  public final void onSuccess(Object obj) {
                      String str = (String) obj;
                      AnalyticsLogger.log();
                      intervalSeconds = parseInterval(str);
                  }
              });
              defaultAsyncTask.execute();
              try {
                  // Values of 30 or less, including the -1 from a failed parse, become 30; e.g.
                  // ItvSec 120 sleeps 120000 ms.
                  if (this.intervalSeconds <= 30) {
                      this.intervalSeconds = 30;
                  }
                  Thread.sleep(this.intervalSeconds * 1000);
              } catch (InterruptedException e) {
              }
            }
        } finally {
            release();
        }
    }

    /**
     * Reads the integer ItvSec field from a JSON response; returns -1 for an empty string or when
     * parsing fails.
     */
    static int parseInterval(String str) {
        int i = -1;
        if (!str.isEmpty()) {
            try {
                i = new JSONObject(str).getInt("ItvSec");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return i;
    }
}
