package com.pridalio.android.analytics.core;

import android.content.Context;

import com.pridalio.android.analytics.util.Logger;
import com.pridalio.android.analytics.log.JsonPayload;
import com.pridalio.android.analytics.log.db.LogDatabase;

/**
 * SQLite Request Queue
 */
public final class SQLRequestQueue {

    static SQLRequestQueue instance = null;

    static Context context = null;

    public static Object lock = new Object();

    static boolean initialized = false;

    public LogDatabase logDatabase = null;

    /**
     * 기본 생성자
     */
    private SQLRequestQueue() {
        // The context is dropped once the database is built. A second construction after that
        // would pass null to LogDatabase.
        logDatabase = new LogDatabase(context);
        context = null;
    }

    public static void init(Context c) {
        if (!initialized) {
            initialized = true;

            context = c;
            instance = new SQLRequestQueue();
        }
    }

    /**
     * 싱글톤 인스턴스 반환 <br />
     * instance가 널인 경우에만 새 인스턴스를 생성한다. <br />
     * 그 외의 경우 생성해둔 인스턴스를 반환한다.
     * 
     * @return 싱글톤 SQLRequestQueue 인스턴스
     */
    public static SQLRequestQueue getInstance() {
        if (!initialized) {
            throw new IllegalStateException("ApplicationContext in the SQLRequestQueue is not initialized!");
        }

        // init always sets instance, so this branch runs only if instance is cleared elsewhere,
        // and then it gets a null context.
        if (instance == null) {
            instance = new SQLRequestQueue();
        }
        return (instance);
    }

    /**
     * 다음 Json 이벤트 Request Payload 반환
     * 
     * @return 다음 Json 이벤트 Request Payload
     */
    public JsonPayload takeNext() {
        // Waits once when the table is empty. After a notify or an interrupt, peekNextLog may
        // still see no rows, so callers must handle an empty result.
        synchronized (lock) {
            if (logDatabase.countLogs() == 0) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Logger.logError(e.getMessage());
                }
            }
            return logDatabase.peekNextLog();
        }
    }

    /**
     * 기록된 이벤트 로그가 있을 때까지 대기한 후 해당 로그를 지운다. <br />
     * 
     * @param jsonPayload record to remove from database
     */
    public boolean remove(JsonPayload jsonPayload) {
        synchronized (lock) {
            try {
                if (logDatabase.countLogs() == 0) {
                    lock.wait();
                }

                return logDatabase.deleteLog(jsonPayload);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Logger.logError(e.getMessage());
            }
            return false;
        }
    }

    /**
     * 대기하고 있는 이벤트 존재 유무 반환
     * 
     * @return 대기하고 있는 이벤트 존재 여부
     */
    public boolean isEmpty() {
        synchronized (lock) {
            return logDatabase.countLogs() == 0;
        }
    }
}
