/*
 * Stand-in for Google Play services (com.google.android.gms, not served for these calls): the
 * availability codes that GooglePlayServicesUtil answers with.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;
}
