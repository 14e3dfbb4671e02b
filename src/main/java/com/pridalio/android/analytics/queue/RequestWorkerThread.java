/*
 * Background sender that takes queued analytics payloads from SQLRequestQueue and posts them one
 * at a time to the configured server host. A send is asynchronous: the loop marks inFlight and, on
 * the next pass, waits on lock until the success or failure listener clears it. Failures trigger
 * exponential backoff before the next take, and wakeUp cuts a pending backoff short. stop asks for
 * a final drain of the queue before release.
 */
package com.pridalio.android.analytics.queue;

import com.pridalio.android.analytics.AnalyticsLogger;
import com.pridalio.android.analytics.core.SQLRequestQueue;
import com.pridalio.android.analytics.config.AppConfig;
import com.pridalio.android.analytics.request.AsyncTask2;
import com.pridalio.android.analytics.request.DefaultAsyncTask;
import com.pridalio.android.analytics.request.EventRequest;
import com.pridalio.android.analytics.util.Logger;
import com.pridalio.android.analytics.worker.BackgroundLoop;
import com.pridalio.android.analytics.log.JsonPayload;

public final class RequestWorkerThread extends BackgroundLoop {
    volatile boolean stopRequested;
    volatile boolean inFlight;
    /**
     * Set after a failed send; the next pass sleeps retryDelayMs before taking another payload.
     */
    volatile boolean retryPending;
    /**
     * Keeps the shutdown drain going; a failure after stop clears it, which ends the drain.
     */
    volatile boolean hasMore;
    int retryDelayMs;
    /**
     * Backoff multiplier applied to 10 seconds; it doubles on each failure up to 3600 and resets
     * to 1 on success or wakeUp.
     */
    volatile int retryBackoff;

    public RequestWorkerThread() {
        this.threadName = "RequestWorkerThread";
        this.retryBackoff = 1;
    }

    public final void runLoop() {
        try {
            while (this.running) {
                sendNextRequest();
            }
        } finally {
            drainAndRelease();
        }
    }

    public final void stop() {
        // Arms the shutdown drain: drainAndRelease keeps sending while hasMore stays true.
        this.hasMore = true;
        this.stopRequested = true;
        super.stop();
    }

    public final void wakeUp() {
        if (this.retryPending) {
            this.retryBackoff = 1;
            this.retryPending = false;
            // Interrupting the thread ends a backoff sleep early; the interrupt is caught and the
            // next payload is taken at once.
            this.thread.interrupt();
        }
    }

    private void sendNextRequest() {
        synchronized (this.lock) {
            try {
                // Waits once for the previous send to report back; an interrupt here skips the
                // take for this pass.
                if (this.inFlight) {
                    this.lock.wait();
                }
                try {
                    if (this.retryPending) {
                        Thread.sleep(this.retryDelayMs);
                    }
                } catch (InterruptedException e) {
                    Logger.logError(e.getMessage());
                }

                // The host is reread on every pass, so a changed serverHost applies to the next
                // send.
                JsonPayload nextRequest = SQLRequestQueue.getInstance().takeNext();
                String host = AppConfig.getInstance().get("serverHost");
                if (nextRequest != null) {
                    this.inFlight = true;
                    DefaultAsyncTask defaultAsyncTask = new DefaultAsyncTask();
                    defaultAsyncTask.setResultListener(new AsyncTask2.ResultListener() {
                        @Override
                        public final void onSuccess(Object response) {
                            synchronized (lock) {
                                if (retryPending) {
                                    retryBackoff = 1;
                                    retryPending = false;
                                }
                                inFlight = false;
                                lock.notifyAll();
                            }
                        }
                    });

                    defaultAsyncTask.setErrorListener(new AsyncTask2.ErrorListener() {
                        public final void onFailure(Exception exception) {
                            synchronized (lock) {
                                // During shutdown, a failure clears hasMore, ending the drain loop
                                // after this pass, and interrupts the sender thread.
                                if (stopRequested) {
                                    hasMore = false;
                                    thread.interrupt();
                                }
                                new StringBuilder("onFail: response data is => ").append(exception.getMessage());
                                AnalyticsLogger.log();
                                // The delay uses the multiplier before doubling: failures in a row
                                // wait 10 s, 20 s, 40 s and so on, reaching at most 3600 × 10 s,
                                // which is ten hours.
                                retryDelayMs = retryBackoff * 10000;
                                new StringBuilder("== retry interval : ").append(retryBackoff * 10000);
                                AnalyticsLogger.log();
                                retryBackoff *= 2;
                                if (retryBackoff > 3600) {
                                    retryBackoff = 3600;
                                }
                                retryPending = true;
                                inFlight = false;
                                lock.notifyAll();
                            }
                        }
                    });

                    defaultAsyncTask.setRequest(new EventRequest(nextRequest, host));
                    defaultAsyncTask.execute();
                }
            } catch (InterruptedException e) {
                Logger.logError(e.getMessage());
            }
        }
    }

    private void drainAndRelease() {
        AnalyticsLogger.log();
        try {
            if (this.stopRequested) {
                do {
                    // Stops as soon as the queue reports empty, so an idle queue ends shutdown
                    // without a send.
                    if (SQLRequestQueue.getInstance().isEmpty()) {
                        break;
                    }
                    sendNextRequest();
                } while (this.hasMore);
            }
        } finally {
            release();
        }
    }
}
