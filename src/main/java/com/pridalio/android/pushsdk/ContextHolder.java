/*
 * Holds one Context in a final field set by the constructor.
 */
package com.pridalio.android.pushsdk;

import android.content.Context;

final class ContextHolder {
    final Context context;

    ContextHolder(Context context) {
        this.context = context;
    }
}
