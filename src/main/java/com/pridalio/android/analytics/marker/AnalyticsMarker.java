/*
 * Empty interface declaring no members, so implementing it adds only a type.
 */
package com.pridalio.android.analytics.marker;

public interface AnalyticsMarker {
}
