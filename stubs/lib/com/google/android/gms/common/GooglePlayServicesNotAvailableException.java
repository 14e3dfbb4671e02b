package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception for services missing on the device.
 */
public final class GooglePlayServicesNotAvailableException extends Exception {
}
