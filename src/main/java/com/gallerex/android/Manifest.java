/*
 * Permission name strings, kept as constants in a nested permission class for use in code.
 */
package com.gallerex.android;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.gallerex.android.permission.C2D_MESSAGE";
		public static final String RECEIVE_SMS = "com.google.android.apps.googlevoice.permission.RECEIVE_SMS";
	}
}
