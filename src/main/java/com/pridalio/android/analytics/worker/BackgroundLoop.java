/*
 * Base for a worker that runs a subclass's runLoop on its own thread at background priority. start
 * creates the thread and a fresh lock object for each running period. stop clears the running flag
 * and interrupts the thread so runLoop can exit. release reports the thread name to the callback,
 * then drops the thread, lock and name.
 */
package com.pridalio.android.analytics.worker;

import android.os.Process;

import com.pridalio.android.analytics.AnalyticsLogger;
import com.pridalio.android.analytics.callback.StringCallback;

public abstract class BackgroundLoop {
    public Thread thread;
    public Object lock;

    /**
     * Volatile, so runLoop on the worker thread sees stop's write without locking.
     */
    protected volatile boolean running;
    protected String threadName;
    protected StringCallback callback;

    protected boolean paused = false;

    public BackgroundLoop() { }

    public abstract void runLoop();

    public final void setCallback(StringCallback scb) {
        if (callback != scb) callback = null;
        callback = scb;
    }

    public final void start() {
        synchronized(this) {
            // Guarded by the instance monitor, so concurrent starts create at most one thread; a
            // start while already running does nothing.
            if (running) return;
            running = true;

            lock = new Object();
            thread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    // The message is built but the logger call takes none.
                    new StringBuilder("start run loop ... ").append(threadName);
                    AnalyticsLogger.debug();
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    runLoop();
                }
            });
            // The subclass must set threadName before start; it names the thread and is what
            // release passes to the callback.
            thread.setName(threadName);
            thread.start();
        }
    }

    public void stop() {
        running = false;
        thread.interrupt();
    }

    public final boolean isRunning() { return running; }
    public final boolean isPaused() { return paused; }

    public void release() {
        if (callback != null) {
            callback.onResult(threadName);
            callback = null;
        }
        threadName = null;
        lock = null;
        thread = null;
    }
}
