package com.a.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * Stand-in for the in-app billing helper over the Play Store's billing service (API version 3).
 * The caller binds the service with {@link b$1}, which sets the helper up. Every purchase it is
 * given is checked against the app's public key (SHA1withRSA over the purchase data): one that
 * fails is refused. It holds no anonymous classes: {@code b$1} and {@code b$3} are its siblings.
 */
public final class b {
    private static final List<String> DESCRIPTIONS = List.of("0:ok", "1:cancelled by the user", "2:store unreachable",
            "3:no billing on this device", "4:no such item", "5:bad request", "6:store error", "7:owned already",
            "8:not owned", "-1001:service call failed", "-1002:unreadable answer", "-1003:signature refused",
            "-1004:purchase screen not started", "-1005:cancelled", "-1009:no subscriptions");

    /** Debug logging. */
    public boolean a_4;
    /** Set up. */
    public boolean c;
    /** Subscriptions supported. */
    public boolean f_3;
    public final Context j;
    /** The billing service, once bound. */
    public IInAppBillingService k;
    public ServiceConnection l;
    /** Request code of the purchase flow under way. */
    public int m;
    /** Item type of the purchase flow under way. */
    public String n;
    /** Listener of the purchase flow under way. */
    public d p;

    private final String publicKey;
    private String asyncOperation;

    public b(final Context context, final String base64PublicKey) {
        j = context.getApplicationContext();
        publicKey = base64PublicKey;
    }

    /** Thrown when an async operation starts while another runs. */
    public static final class a extends Exception {
        a(final String message) {
            super(message);
        }
    }

    /** Consume finished. */
    public interface b_2 {
        void a(com.a.a.a.a.e purchase, c result);
    }

    /** Purchase finished. */
    public interface d {
        void a(c result, com.a.a.a.a.e purchase);
    }

    /** Setup finished. */
    public interface e {
        void a(c result);
    }

    /** Inventory query finished. */
    public interface f {
        void a(c result, com.a.a.a.a.d inventory);
    }

    /** Throws if the helper was disposed of (has no context). */
    public void a() {
        if (j == null) {
            throw new IllegalStateException("billing helper has no context");
        }
    }

    /** Throws if the helper isn't set up. */
    public void a(final String operation) {
        if (!c) {
            throw new IllegalStateException("billing helper not set up: " + operation);
        }
    }

    /** Starts an async operation. */
    public synchronized void b(final String operation) throws a {
        if (asyncOperation != null) {
            throw new a(operation + " while " + asyncOperation + " runs");
        }
        asyncOperation = operation;
    }

    /** Ends the async operation. */
    public synchronized void b() {
        asyncOperation = null;
    }

    /** The response code of a billing service answer. */
    public static int a(final Bundle answer) {
        // A Long code reads as 0 here; the real helper accepts Long.
        return answer.getInt("RESPONSE_CODE");
    }

    /** A response code with its description. */
    public static String a(final int response) {
        for (final String description : DESCRIPTIONS) {
            if (description.startsWith(response + ":")) {
                return description;
            }
        }
        return response + ":Unknown";
    }

    /** Queries the owned purchases on a thread; the listener gets them on the main looper. */
    public void a(final f listener) throws a {
        a();
        a("queryInventory");
        b("refresh inventory");
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final com.a.a.a.a.d inventory = new com.a.a.a.a.d();
            final c result = queryPurchases(inventory);
            log("Query inventory: " + result);
            b();
            handler.post(() -> listener.a(result, inventory));
        }).start();
    }

    private c queryPurchases(final com.a.a.a.a.d inventory) {
        try {
            // One page of in-app items only; the real helper follows the continuation token and
            // reads subscriptions when supported.
            final Bundle owned = k.b(3, j.getPackageName(), "inapp");
            if (a(owned) != 0) {
                return new c(a(owned), "owned items not read");
            }
            final List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            final List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < data.size(); i++) {
                // Stops at the first refused signature; the real helper skips it, keeps the rest
                // and answers -1003 at the end.
                if (!verify(data.get(i), signatures.get(i))) {
                    return new c(-1003, "an owned item's signature is refused");
                }
                final com.a.a.a.a.e purchase = new com.a.a.a.a.e(data.get(i), signatures.get(i));
                inventory.b.put(purchase.d, purchase);
            }
            return new c(0, "owned items read");
        } catch (final RemoteException e) {
            return new c(-1001, "owned items: service call failed");
        } catch (final JSONException e) {
            return new c(-1002, "owned items: unreadable answer");
        }
    }

    /** Hands the purchase screen's result to the purchase listener; false if it isn't the purchase flow's. */
    public boolean a(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode != m) {
            return false;
        }
        a();
        a("handleActivityResult");
        b();
        final String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        final String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        com.a.a.a.a.e purchase = null;
        c result;
        // The intent's RESPONSE_CODE is not read; the real helper reports it and gives -1006 for
        // results other than OK and cancelled.
        if (resultCode != Activity.RESULT_OK) {
            result = new c(-1005, "purchase cancelled");
        } else if (json == null || !verify(json, signature)) {
            result = new c(-1003, "purchase signature refused");
        } else {
            try {
                purchase = new com.a.a.a.a.e(json, signature);
                result = new c(0, "purchased");
            } catch (final JSONException e) {
                result = new c(-1002, "purchase data unreadable");
            }
        }
        log("Purchase: " + result);
        p.a(result, purchase);
        return true;
    }

    /** Whether the signature is the app key's signature (SHA1withRSA) of the purchase data. */
    private boolean verify(final String json, final String signature) {
        try {
            final Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            verifier.update(json.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (final GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private void log(final String message) {
        if (a_4) {
            Log.d("BillingHelper", message);
        }
    }
}
