/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException: Play services is
 * there but must be repaired (enabled) first.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(int connectionStatusCode, String msg) {
        super(msg + " (" + connectionStatusCode + ")");
    }
}
