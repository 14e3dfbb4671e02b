package com.google.a.a.a;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.dalrotor.lib.Cocos2dxActivity;

/**
 * Stand-in for the Play Games base activity (game services sign-in helper). It signs in with the
 * device's Google account when the activity starts, and when asked to; the client is that account.
 * With no Google account on the device, sign-in fails.
 */
public abstract class a extends Cocos2dxActivity {
    private Account client;
    private boolean connectOnStart = true;

    /** Sign-in failed. */
    public abstract void a();

    @Override
    protected void onStart() {
        super.onStart();
        if (connectOnStart) {
            e();
        }
    }

    /** The signed-in client, null when signed out. */
    protected Account c() {
        return client;
    }

    /** Signed in. */
    protected boolean d() {
        return client != null;
    }

    /** Begins sign-in. */
    protected void e() {
        connectOnStart = true;
        final Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            a();
        } else {
            client = accounts[0];
        }
    }

    /** Signs out; the next start doesn't sign in again. */
    protected void f() {
        connectOnStart = false;
        client = null;
    }
}
