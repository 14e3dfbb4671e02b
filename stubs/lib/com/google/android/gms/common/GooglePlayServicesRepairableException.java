package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception for services the user can repair.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
