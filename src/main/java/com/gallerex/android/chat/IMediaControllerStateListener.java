/*
 * Callbacks telling a listener that a media controller has opened or closed.
 */
package com.gallerex.android.chat;

public interface IMediaControllerStateListener {
    public void onMediaControllerOpened();
    public void onMediaControllerClosed();
}
