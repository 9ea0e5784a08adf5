/*
 * Callback that receives a chosen emoji as both a code point and its string.
 */
package com.gallerex.android.chat.views.emoji;

public interface OnEmojiSelectedListener {
	public void onEmojiSelected(int codePoint, String emoji);
}
