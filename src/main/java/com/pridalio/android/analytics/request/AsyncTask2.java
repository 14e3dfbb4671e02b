/*
 * Runs a job synchronously on the calling thread and routes its outcome to one of two listeners.
 * execute calls the subclass's doInBackground and records any exception. deliverResult then
 * cancels the attached Request and calls the error listener if an exception was recorded,
 * otherwise the result listener. Listeners and the request must be set before execute, and a null
 * listener drops that outcome.
 */
package com.pridalio.android.analytics.request;

import com.pridalio.android.analytics.callback.Request;
import com.pridalio.android.analytics.util.Logger;

public abstract class AsyncTask2<Result> {
    ResultListener<Result> resultListener;
    ErrorListener errorListener;
    Exception error;
    Request request;

    boolean started;
    boolean finished;

    public AsyncTask2() {
    }

    public abstract Result doInBackground() throws Exception;

    public final void setRequest(Request r) {
        if (request != r) request = null;
        request = r;
    }

    public final void setResultListener(AsyncTask2.ResultListener<Result> l) {
        if (resultListener != l) resultListener = null;
        resultListener = l;
    }

    public final void setErrorListener(AsyncTask2.ErrorListener l) {
        if (errorListener != l) errorListener = null;
        errorListener = l;
    }

    /**
     * The finally block delivers even when doInBackground throws; result stays null in that case.
     */
    public final void execute() {
        started = false;
        finished = false;
        Result result = null;
        try {
            result = doInBackground();
        } catch (Exception e) {
            error = e;
            Logger.logError("==== error: " + error);
        } finally {
            deliverResult(result);
        }
    }

    private void deliverResult(Result result) {
        finished = true;
        // Cancelling after completion releases the request's connection and detaches it, so
        // setRequest is needed again before another execute.
        if (request != null) {
            request.cancel();
            request = null;
        }
        if (error != null) {
            if (errorListener != null) {
                errorListener.onFailure(error);
            }
        } else {
            if (resultListener != null) {
                resultListener.onSuccess(result);
            }
        }
    }

    public interface ResultListener<Result> {
        public void onSuccess(Result result);
    }

    public interface ErrorListener {
        public void onFailure(Exception error);
    }
}
