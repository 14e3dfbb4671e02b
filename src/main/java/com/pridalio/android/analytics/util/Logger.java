package com.pridalio.android.analytics.util;

import com.pridalio.android.analytics.AnalyticsLogger;

/**
 * 터미널 로그 찍는 유틸 클래스
 * 
 * 
 */
public final class Logger {

	/**
	 * Log Error
	 * @param error 에러 메시지
	 */
	public static void logError(String error) {
		// Only builds the message when debug is enabled; nothing is written out.
		if (AnalyticsLogger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("error").append(" => ").append(error).append("\n");
		}
	}
}
