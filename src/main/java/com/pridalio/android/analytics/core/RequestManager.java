/*
 * Keeps one instance that passes queued JSON payloads to a record thread and wakes a worker thread
 * to send them. init must run first: it sets up SQLRequestQueue, and getInstance throws
 * IllegalStateException until then. startWorkers creates each thread only when its field is null,
 * and a thread that reports its name through onResult has its field cleared, so the next
 * startWorkers makes a new one.
 */
package com.pridalio.android.analytics.core;

import android.content.Context;

import com.pridalio.android.analytics.AnalyticsLogger;
import com.pridalio.android.analytics.callback.StringCallback;
import com.pridalio.android.analytics.marker.AnalyticsMarker;
import com.pridalio.android.analytics.log.JsonPayload;
import com.pridalio.android.analytics.queue.RequestRecordThread;
import com.pridalio.android.analytics.queue.RequestWorkerThread;

/**
 * 이벤트 요청을 매니징 하는 클래스 <br />
 * 싱글톤 패턴이 적용되었으며, Worker, Record Thread를 포함한다. <br />
 */
public final class RequestManager implements StringCallback {
    AnalyticsMarker marker;
    RequestRecordThread recordThread;
    RequestWorkerThread workerThread;

    static boolean initialized = false;

    /**
     * Repeated calls are ignored, so only the first context reaches SQLRequestQueue.
     */
    public static void init(Context c) {
        if (!initialized) {
            initialized = true;

            SQLRequestQueue.init(c);
        }
    }

    /** singleton instance */
    static RequestManager instance = new RequestManager();

    /**
     * 인스턴스 반환
     * 
     * @return 싱글톤 RequestManager 인스턴스
     */
    public static RequestManager getInstance() {
        if (!initialized) {
            throw new IllegalStateException("ApplicationContext in the RequestManager is not initialized!");
        }

        return instance;
    }

    private RequestManager() {
    }

    /**
     * 이벤트 발송 쓰레드 시작
     */
    public void startWorkers() {
        if (recordThread == null) {
            AnalyticsLogger.trace();
            recordThread = new RequestRecordThread();
            recordThread.setCallback(this);
            recordThread.start();
        }

        if (workerThread == null) {
            AnalyticsLogger.trace();
            workerThread = new RequestWorkerThread();
            workerThread.setCallback(this);
            workerThread.start();
        }
    }

    /**
     * 이벤트 발송을 위해 Json Parameter 를 기록 쓰레드에 전달
     * @param jsonPayload 발송 Json Parameter 스트링 객체
     * 
     */
    public void enqueue(JsonPayload jsonPayload) {
        // Requires both threads to exist, as after startWorkers; the worker is woken only when the
        // record thread reports pending work.
        recordThread.enqueue(jsonPayload);
        if (recordThread.hasPending()) {
            workerThread.wakeUp();
        }
    }

    @Override
    public void onResult(String threadName) {
        AnalyticsLogger.trace();
        if (threadName.equals("RequestWorkerThread")) {
            if (workerThread != null) {
                workerThread.setCallback(null);
                workerThread = null;
            }
        } else if (threadName.equals("RequestRecordThread") && recordThread != null) {
            recordThread.setCallback(null);
            recordThread = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            this.marker = null;
        } finally {
            super.finalize();
        }
    }
}
