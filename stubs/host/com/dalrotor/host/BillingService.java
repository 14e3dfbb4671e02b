package com.dalrotor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for the Play Store's in-app billing service (package com.android.vending), in this
 * process. It answers unpaid: nothing is owned until a test's own call gives a purchase
 * ({@link #own}) or its purchase screen is paid ({@link #purchaseScreen}); the purchase screen of
 * a buy intent comes back cancelled otherwise. The real store signs purchase data with the app's
 * private key, which this stand-in doesn't have, so its purchases carry an empty signature.
 */
public final class BillingService extends IInAppBillingService.Stub {
    private static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final ComponentName COMPONENT =
            new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
    private static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    private static final List<JSONObject> owned = new CopyOnWriteArrayList<JSONObject>();
    private static final List<String> received = new ArrayList<String>();

    /** Puts the service on the device: its intent resolves and binding to it delivers this binder. */
    public static void install(final Application app) {
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(COMPONENT);
        shadowOf(app.getPackageManager()).addIntentFilterForService(COMPONENT, new IntentFilter(ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(COMPONENT.getPackageName()), COMPONENT, new BillingService());
    }

    /** Gives the app an owned purchase of the sku, as if bought before; returns its purchase data. */
    public static String own(final String sku) {
        // The purchase data has no developerPayload field, and the buy intent call drops the
        // payload it is given. The Play Store's purchase data carries it.
        final JSONObject purchase = new JSONObject(Map.of("orderId", "GPA." + UUID.randomUUID(),
                "packageName", RuntimeEnvironment.getApplication().getPackageName(), "productId", sku,
                "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                "purchaseToken", UUID.randomUUID().toString()));
        owned.add(purchase);
        return purchase.toString();
    }

    /** Whether the intent is this store's purchase screen. */
    public static boolean isPurchaseScreen(final Intent intent) {
        return PURCHASE_SCREEN.equals(intent.getAction());
    }

    /** The purchase screen's answer: paid (the sku becomes owned) or cancelled by the user. */
    public static ActivityResult purchaseScreen(final Intent screen, final boolean pay) {
        if (!pay) {
            return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        }
        return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", own(screen.getStringExtra("sku"))).putExtra("INAPP_DATA_SIGNATURE", ""));
    }

    /** What the service received since the last call, one line each, oldest first. */
    public static synchronized List<String> takeReceived() {
        final List<String> lines = new ArrayList<String>(received);
        received.clear();
        return lines;
    }

    private static synchronized void receive(final String line) {
        received.add(line);
    }

    private static JSONObject find(final String key, final String value) {
        for (final JSONObject purchase : owned) {
            if (value.equals(purchase.optString(key))) {
                return purchase;
            }
        }
        return null;
    }

    @Override
    public int a(final int apiVersion, final String packageName, final String type) {
        final int response = apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
        receive("billing supported " + packageName + " " + type + " -> " + response);
        return response;
    }

    @Override
    public Bundle a(final int apiVersion, final String packageName, final String sku, final String type,
            final String developerPayload) {
        final Bundle answer = new Bundle();
        if (find("productId", sku) != null) {
            answer.putInt("RESPONSE_CODE", 7);
        } else {
            final Intent screen = new Intent(PURCHASE_SCREEN).setPackage(COMPONENT.getPackageName())
                    .putExtra("sku", sku);
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        receive("buy intent " + packageName + " " + sku + " -> " + answer.getInt("RESPONSE_CODE"));
        return answer;
    }

    @Override
    public Bundle b(final int apiVersion, final String packageName, final String type) {
        final ArrayList<String> data = new ArrayList<String>();
        final ArrayList<String> signatures = new ArrayList<String>();
        for (final JSONObject purchase : owned) {
            data.add(purchase.toString());
            signatures.add("");
        }
        // Every owned purchase is listed whatever the type, with no INAPP_PURCHASE_ITEM_LIST,
        // which the Play Store's answer includes.
        final Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        receive("purchases " + packageName + " " + type + " -> " + data.size() + " owned");
        return answer;
    }

    @Override
    public int c(final int apiVersion, final String packageName, final String purchaseToken) {
        final JSONObject purchase = find("purchaseToken", purchaseToken);
        final int response = purchase != null && owned.remove(purchase) ? 0 : 8;
        receive("consume " + purchaseToken + " -> " + response);
        return response;
    }
}
