package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google auth's user-recoverable exception: the user must act (e.g. consent to the
 * scope) before a token can be had; {@link #a} is the intent that lets them.
 */
public class d extends a {
    /** The recovery intent. */
    public final Intent a;

    public d(final String message, final Intent recovery) {
        super(message);
        a = recovery;
    }
}
