/*
 * Network call contract: execute returns response text; cancel aborts the call.
 */
package com.pridalio.android.analytics.callback;

public interface Request {
    public String execute() throws Exception;

    public void cancel();
}
