/*
 * Wraps a PushService.IdListener as a PushCallback, keeping it in a final field.
 */
package com.pridalio.android.pushsdk;

final class IdListenerAdapter implements PushListeners.PushCallback {
    final PushService.IdListener listener;

    IdListenerAdapter(PushService.IdListener listener) {
        this.listener = listener;
    }
}
