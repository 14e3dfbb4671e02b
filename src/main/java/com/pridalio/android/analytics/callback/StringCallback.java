/*
 * Callback receiving one string, e.g. a released loop's thread name.
 */
package com.pridalio.android.analytics.callback;

public interface StringCallback {
    public void onResult(String result);
}
