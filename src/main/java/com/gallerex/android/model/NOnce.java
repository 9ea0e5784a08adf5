/*
 * Pairs a value string with its creation time; toString returns the value.
 */
package com.gallerex.android.model;

import java.util.Date;

public class NOnce {
	public String value;
	public Date creationTime;
	
	@Override
	public String toString() {
		return value;
	}
}
