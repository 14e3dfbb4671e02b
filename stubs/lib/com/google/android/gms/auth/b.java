package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

/**
 * Stand-in for Google auth's token utility: gets the token for a Google account and scope through
 * the device's AccountManager. Call it off the main thread.
 */
public final class b {
    /** The token; {@link d} when the user must consent first. */
    public static String a(final Context context, final String accountName, final String scope) throws IOException, a {
        final Bundle result;
        try {
            result = AccountManager.get(context).getAuthToken(new Account(accountName, "com.google"), scope, null,
                    false, null, null).getResult();
        } catch (final OperationCanceledException | AuthenticatorException e) {
            throw new a(e.toString());
        }
        final Intent consent = result.getParcelable(AccountManager.KEY_INTENT, Intent.class);
        if (consent != null) {
            throw new d("NeedPermission", consent);
        }
        return result.getString(AccountManager.KEY_AUTHTOKEN);
    }
}
