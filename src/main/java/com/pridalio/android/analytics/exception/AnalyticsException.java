/*
 * Checked exception whose getMessage returns the string given to the constructor; every instance
 * carries the same fixed error code.
 */
package com.pridalio.android.analytics.exception;

public final class AnalyticsException extends Exception {
    int errorCode;
    String message;

    public AnalyticsException(String str) {
        this.errorCode = 28675;
        this.message = str;
    }

    public final String getMessage() {
        return this.message;
    }
}
