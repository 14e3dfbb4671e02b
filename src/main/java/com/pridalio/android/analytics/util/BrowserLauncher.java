package com.pridalio.android.analytics.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * 브라우저 실행 유틸 클래스
 *
 */
public final class BrowserLauncher {

    /**
     * URL로 브라우저를 여는 메소드
     *
     * @param activity 현재 액티비티
     * @param url 브라우저에서 열고자하는 URL
     * @return 브라우저 실행 여부
     */
    public static boolean openUrlInBrowser(Activity activity, String url) {
        boolean ok = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the browser start in its own task; NO_HISTORY keeps it out of the back
            // stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
            // browser를 연결해야한다.
            PackageManager manager = activity.getPackageManager();
            // Checking for a handler first avoids ActivityNotFoundException when no browser
            // exists.
            List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (infos.size() > 0) {
                activity.startActivity(intent);
                ok = true;
            } else {
                Logger.logError("browser not found");
            }
        } catch (RuntimeException exception) {
            Logger.logError(exception.toString());
        }
        return ok;
    }
}
