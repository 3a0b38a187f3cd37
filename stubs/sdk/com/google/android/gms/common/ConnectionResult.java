/*
 * Stand-in for the Play services base SDK (not served here): the result codes that
 * GooglePlayServicesUtil gives.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
