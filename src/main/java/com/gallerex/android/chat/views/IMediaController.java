/*
 * Declares no members.
 */
package com.gallerex.android.chat.views;

public interface IMediaController {
}
