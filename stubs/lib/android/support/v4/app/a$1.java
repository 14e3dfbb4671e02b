package android.support.v4.app;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Stand-in for the support library's permission request below Android M, where permissions are
 * granted at install: it hands the activity the install-time grant of each permission. The request
 * code is fixed in this build to the game's only one, 1.
 */
public final class a$1 implements Runnable {
    private final String[] permissions;
    private final Activity activity;

    public a$1(final String[] permissions, final Activity activity) {
        this.permissions = permissions;
        this.activity = activity;
    }

    @Override
    public void run() {
        final PackageManager pm = activity.getPackageManager();
        final int[] grantResults = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            grantResults[i] = pm.checkPermission(permissions[i], activity.getPackageName());
        }
        // Always 1; the support library passes the caller's code.
        activity.onRequestPermissionsResult(1, permissions, grantResults);
    }
}
