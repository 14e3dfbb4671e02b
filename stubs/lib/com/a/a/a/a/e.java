package com.a.a.a.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the in-app billing helper's purchase: the Play Store's purchase data (JSON) and its
 * signature.
 */
public final class e {
    /** The sku. */
    public final String d;
    /** The purchase data as the Play Store sent it. */
    public final String i;
    /** The signature of the purchase data. */
    public final String j;
    /** The token that consumes the purchase. */
    final String token;

    public e(final String json, final String signature) throws JSONException {
        final JSONObject purchase = new JSONObject(json);
        // Both keys are required here; the real purchase reads them with opt.
        d = purchase.getString("productId");
        token = purchase.getString("purchaseToken");
        i = json;
        j = signature;
    }
}
