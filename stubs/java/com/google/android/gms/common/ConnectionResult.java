/*
 * Stand-in for Play services' ConnectionResult codes used by the availability check.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
