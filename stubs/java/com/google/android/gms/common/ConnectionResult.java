package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (a device service that no registry serves):
 * only the result code the app checks for.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
