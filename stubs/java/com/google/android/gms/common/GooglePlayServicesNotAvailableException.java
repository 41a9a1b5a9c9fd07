/*
 * Stand-in for Google Play Services' GooglePlayServicesNotAvailableException (Play Services is not
 * served by any registry usable from this build): the checked exception MapsInitializer declares.
 */
package com.google.android.gms.common;

/** Thrown when Play Services are missing from the device. */
public class GooglePlayServicesNotAvailableException extends Exception {
}
