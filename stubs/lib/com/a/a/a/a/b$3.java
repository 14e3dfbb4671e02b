package com.a.a.a.a;

import android.os.Handler;
import android.os.RemoteException;

import java.util.List;

/**
 * Stand-in for the in-app billing helper's consume runnable: consumes each purchase at the billing
 * service, posts each result to the listener through the handler, and ends the helper's async
 * operation.
 */
public final class b$3 implements Runnable {
    private final b helper;
    private final List<e> purchases;
    private final b.b_2 listener;
    private final Handler handler;

    public b$3(final b helper, final List<e> purchases, final b.b_2 listener, final Handler handler) {
        this.helper = helper;
        this.purchases = purchases;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        for (final e purchase : purchases) {
            c result;
            try {
                final int response = helper.k.c(3, helper.j.getPackageName(), purchase.token);
                result = new c(response, (response == 0 ? "consumed " : "not consumed ")
                        + purchase.d);
            } catch (final RemoteException ex) {
                result = new c(-1001, "consume: service call failed for " + purchase.d);
            }
            final c consumed = result;
            // Posted per purchase before the operation ends; the real helper ends it first.
            handler.post(() -> listener.a(purchase, consumed));
        }
        helper.b();
    }
}
