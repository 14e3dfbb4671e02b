package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for the GCM listener service of Google Play services. The real service receives push
 * messages from GCM; this one takes them as the extras of the intent that starts it and hands them
 * to {@link #a(Bundle)}.
 */
public abstract class a extends Service {

    /** Called with the extras of each message. */
    public abstract void a(Bundle data);

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && intent.getExtras() != null) {
            a(intent.getExtras());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
