package com.google.android.gms.auth;

/**
 * Stand-in for Google auth's exception for a device whose Google Play services must be installed or
 * updated before a token can be had.
 */
public class c extends a {
    public c(final String message) {
        super(message);
    }
}
