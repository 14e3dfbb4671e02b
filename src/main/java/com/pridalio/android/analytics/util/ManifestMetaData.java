/*
 * Reads meta-data values from the app's own AndroidManifest.xml. Both methods fetch
 * ApplicationInfo with GET_META_DATA for the application context's package and look up the key in
 * its metaData bundle. The string method falls back to null and the boolean method falls back to
 * false.
 */
package com.pridalio.android.analytics.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pridalio.android.analytics.AnalyticsLogger;

/**
 * AndroidManifest.xml 파일내 meta-data 확인 유틸 클래스
 * 
 * 
 */
public final class ManifestMetaData {

	/**
	 * 
	 * @param key
	 *            key.Name
	 * @return value.String
	 */
	public static String getManifestString(Context context, String key) {
		String value = null;

		try {
			// The application context's package name is used, so any Context from the same app
			// gives the same result.
			Context appContext = context.getApplicationContext();
			String packageName = appContext.getPackageName();

			int forGetApplicationInfo = PackageManager.GET_META_DATA;
			ApplicationInfo appInfo = appContext.getPackageManager()
					.getApplicationInfo(packageName, forGetApplicationInfo);
			Bundle aBundle = appInfo.metaData;

			// metaData is null when the manifest declares no meta-data at all.
			if (aBundle != null) {
				// Bundle.getString gives null when the key is missing or the stored value is not a
				// String, for example a numeric meta-data value.
				value = aBundle.getString(key);
			}
			new StringBuilder("Manifest MetatData - Key:").append(key).append(" / Value:").append(value);
			AnalyticsLogger.isDebugEnabled();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * 
	 * @param key
	 *            key.Name
	 * @return value.Boolean
	 */
	public static Boolean getManifestBoolean(Context context, String key) {
		Boolean value = false;

		try {
			Context appContext = context.getApplicationContext();
			String packageName = appContext.getPackageName();

			int forGetApplicationInfo = PackageManager.GET_META_DATA;
			ApplicationInfo appInfo = appContext.getPackageManager()
					.getApplicationInfo(packageName, forGetApplicationInfo);
			Bundle aBundle = appInfo.metaData;

			if (aBundle != null) {
				// getBoolean gives false when the key is missing or the stored value is not a
				// boolean.
				value = aBundle.getBoolean(key);
			}
			new StringBuilder("Manifest MetatData - Key:").append(key).append(" / Value:").append(value);
			AnalyticsLogger.isDebugEnabled();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return value;
	}

}
