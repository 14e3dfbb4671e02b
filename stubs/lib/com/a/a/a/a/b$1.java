package com.a.a.a.a;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * Stand-in for the in-app billing helper's service connection: once the Play Store's billing
 * service is bound it checks that in-app billing is supported, sets the helper up and tells the
 * setup listener.
 */
public final class b$1 implements ServiceConnection {
    private final b helper;
    private final b.e listener;

    public b$1(final b helper, final b.e listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // Unlike the real helper, there is no disposed check and no null check on the listener.
        helper.k = IInAppBillingService.Stub.asInterface(service);
        final String packageName = helper.j.getPackageName();
        try {
            final int response = helper.k.a(3, packageName, "inapp");
            if (response != 0) {
                listener.a(new c(response, "in-app billing not supported"));
                return;
            }
            helper.f_3 = helper.k.a(3, packageName, "subs") == 0;
            helper.c = true;
            listener.a(new c(0, "set up"));
        } catch (final RemoteException e) {
            listener.a(new c(-1001, "set-up: service call failed"));
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        helper.k = null;
    }
}
