/*
 * Callback reporting bytes transferred so far against the total content size.
 */
package com.gallerex.android.utils.io;

public interface OnProgressChangedListener {
	public void onProgressChanged(int bytesTransferred, int contentSize);
}
