/*
 * Process-wide singleton that holds a reference to one heartbeat thread. startHeartBeat acts only
 * once Analytics reports it is ready for tracing. It creates, registers itself on and starts a new
 * thread when none is held, or resumes a held thread that is paused. The thread reports back
 * through onResult, which drops the reference so that the next start builds a fresh thread.
 */
package com.pridalio.android.analytics.heartbeat;

import com.pridalio.android.analytics.AnalyticsLogger;
import com.pridalio.android.analytics.core.Analytics;
import com.pridalio.android.analytics.callback.StringCallback;

public final class HeartBeatManager implements StringCallback {
    static HeartBeatManager instance = new HeartBeatManager();
    static int heartBeatSequence = 0;
    public HeartBeatThread heartBeatThread = null;
    int restartCount = 0;

    private HeartBeatManager() {
    }

    public static HeartBeatManager getInstance() {
        return instance;
    }

    /**
     * Static counter shared by every heartbeat loop; the first call returns 1.
     */
    public static int nextSequence() {
        heartBeatSequence++;
        return heartBeatSequence;
    }

    public final synchronized void startHeartBeat() {
        if (Analytics.isReadyForTrace()) {
            if (heartBeatThread == null) {
                AnalyticsLogger.log();
                heartBeatThread = new HeartBeatThread();
                heartBeatThread.setCallback(this);
                restartCount++;
                heartBeatThread.start();
            } 
            else {
                if (heartBeatThread.isPaused() && heartBeatThread != null) {
                    heartBeatThread.resume();
                    AnalyticsLogger.log();
                }
            }
        }
    }

    public final void onResult(String str) {
        heartBeatThread = null;
    }
}
