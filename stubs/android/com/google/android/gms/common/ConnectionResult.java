package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (Play services is a service app of the
 * device, not served here). The stand-in client always connects, so no result is ever made.
 */
public class ConnectionResult {
}
