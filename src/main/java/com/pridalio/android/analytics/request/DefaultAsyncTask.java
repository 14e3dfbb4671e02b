/*
 * Task whose work is the attached Request's execute; setRequest must precede execute.
 */
package com.pridalio.android.analytics.request;

public final class DefaultAsyncTask extends AsyncTask2 {
    public DefaultAsyncTask() { }

    @Override
    public final Object doInBackground() throws Exception {
        return request.execute();
    }
}
