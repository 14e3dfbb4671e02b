package com.google.android.gms.auth;

/**
 * Stand-in for Google auth's base exception: getting a token failed.
 */
public class a extends Exception {
    public a(final String message) {
        super(message);
    }
}
