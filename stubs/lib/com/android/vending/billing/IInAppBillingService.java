package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Play Store's in-app billing service interface (API version 3), as the billing
 * helper {@code com.a.a.a.a.b} calls it. Only the local binder is supported: the service answers in
 * this process.
 */
public interface IInAppBillingService extends IInterface {
    /** Whether billing of the item type is supported: a response code. */
    int a(int apiVersion, String packageName, String type) throws RemoteException;

    /** The buy intent: RESPONSE_CODE and BUY_INTENT, the PendingIntent of the purchase screen. */
    Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /** The owned purchases: RESPONSE_CODE, INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST. */
    Bundle b(int apiVersion, String packageName, String type) throws RemoteException;

    /** Consumes a purchase by its token: a response code. */
    int c(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /** The service's binder. */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(final IBinder binder) {
            // A null binder throws here and a remote one gives null; generated AIDL returns null
            // and a proxy.
            return (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
