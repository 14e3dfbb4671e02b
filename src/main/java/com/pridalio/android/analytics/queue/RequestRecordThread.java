/*
 * Background writer that moves queued analytics payloads from memory into the SQLite log table.
 * enqueue appends to an in-memory list under queueLock and wakes the loop, which persists the head
 * payload and removes it, one at a time. Each insert is followed by trimming the table and
 * notifying waiters on SQLRequestQueue.lock. When the loop ends, pending payloads are written out
 * only if flushOnExit is set, and then release discards the list.
 */
package com.pridalio.android.analytics.queue;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pridalio.android.analytics.AnalyticsLogger;
import com.pridalio.android.analytics.core.SQLRequestQueue;
import com.pridalio.android.analytics.util.Logger;
import com.pridalio.android.analytics.worker.BackgroundLoop;
import com.pridalio.android.analytics.log.JsonPayload;
import com.pridalio.android.analytics.log.db.LogDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class RequestRecordThread extends BackgroundLoop {
    /**
     * When true, payloads still in memory at shutdown are written before release; otherwise they
     * are dropped.
     */
    volatile boolean flushOnExit;
    Object queueLock;
    List<JsonPayload> pendingRequests;

    public RequestRecordThread() {
        threadName = "RequestRecordThread";
        queueLock = new Object();
        pendingRequests = new ArrayList();
    }

    public final void runLoop() {
        try {
            // Saving happens inside queueLock here, so enqueue blocks until the current insert and
            // trim finish.
            while (running) {
                synchronized (queueLock) {
                    try {
                        if (pendingRequests.size() == 0) {
                            // A single wait; after a wake-up or interrupt the loop still calls
                            // saveRequest, which does nothing on an empty list.
                            queueLock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    saveRequest();
                }
            }
        } finally {
            flushPending();
        }
    }

    /**
     * Sets the list to null under the queue lock, so enqueue after release drops the payload.
     */
    public final void release() {
        synchronized (queueLock) {
            pendingRequests.clear();
            pendingRequests = null;
        }
        super.release();
    }

    public final void enqueue(JsonPayload recentRequest) {
        synchronized (queueLock) {
            if (pendingRequests == null) {
                return;
            }
            pendingRequests.add(recentRequest);
            // Notifies only while running; payloads added earlier are picked up on the first loop
            // pass because the list is then non-empty.
            if (running) {
                queueLock.notifyAll();
            }
        }
    }

    public final boolean hasPending() {
        synchronized (queueLock) {
            return pendingRequests != null && pendingRequests.size() > 0;
        }
    }

    /**
     * Writes the head payload with an expiry of now plus 24 hours, holding SQLRequestQueue.lock
     * across the insert and the trim.
     */
    private void saveRequest() {
        if (pendingRequests.size() > 0) {
            JsonPayload payload = pendingRequests.get(0);
            if (payload != null) {
                SQLRequestQueue instance = SQLRequestQueue.getInstance();
                synchronized (SQLRequestQueue.lock) {
                    LogDatabase logDatabase = instance.logDatabase;
                    SQLiteDatabase db = null;
                    try {
                        db = logDatabase.getWritableDatabase();
                        Calendar expiry = Calendar.getInstance();
                        // Expiry is formatted with the database's date format; e.g. a save at
                        // 10:00 stores 10:00 the next day.
                        expiry.add(Calendar.HOUR_OF_DAY, 24);
                        Date time = expiry.getTime();
                        String format = logDatabase.dateFormat.format(time);
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("req_data", payload.json);
                        contentValues.put("expire", format);
                        db.insert(LogDatabase.TABLE_ANALYTICS_LOG, null, contentValues);
                    } catch (SQLException sqlEx) {
                        Logger.logError(sqlEx.getMessage());
                    } catch (Exception exception) {
                        Logger.logError(exception.getMessage());
                    } finally {
                        if (db != null && db.isOpen()) {
                            db.close();
                        }
                    }
                    // Deletes the row returned by peekNextLog until at most 100 remain; e.g. 103
                    // rows after the insert means three deletions.
                    while (logDatabase.countLogs() > 100) {
                        JsonPayload oldest = logDatabase.peekNextLog();
                        if (oldest != null) {
                            logDatabase.deleteLog(oldest);
                        }
                    }
                    SQLRequestQueue.lock.notifyAll();
                }
                // The head is removed even when the insert failed, since errors are only logged
                // above.
                pendingRequests.remove(0);
            }
        }
    }

    private void flushPending() {
        AnalyticsLogger.log();
        // Keeps saving until the list is empty; without the flag, release clears the remaining
        // payloads.
        if (flushOnExit) {
            do {
                saveRequest();
            } while (pendingRequests.size() != 0);
        }
        release();
    }
}
