/*
 * Tables of emoji code points. Two parallel arrays pair each drawn emoji with its legacy
 * private-use code, and PAGES lists the code points that each pager page shows.
 */
package com.gallerex.android.chat.views.emoji;

/**
 * The emoji the app draws. Each Unicode code point has a bitmap asset named by its hex value under
 * assets/emoji, for example emoji/1f600. The SoftBank table holds, at the same index, the old
 * private-use code of the same emoji that Japanese phones sent, or 0 when there is none.
 */
public class EmojiConst {

	/**
	 * Must keep the same length and order as EMOJI_SINGLE_CODEPOINT_SOFTBANK, because entries are
	 * paired only by their index.
	 */
	public static final int[] EMOJI_SINGLE_CODEPOINT_UNICODE = {
			0x1f600, 0x1f602, 0x1f603, 0x1f604, 0x1f609, 0x1f60a, 0x1f60d, 0x1f618,
			0x1f61c, 0x1f620, 0x1f622, 0x1f62d, 0x2764, 0x1f44d, 0x1f44e, 0x1f389 };

	public static final int[] EMOJI_SINGLE_CODEPOINT_SOFTBANK = {
			0, 0xe412, 0xe057, 0xe415, 0xe405, 0xe056, 0xe106, 0xe418,
			0xe105, 0xe059, 0xe413, 0xe411, 0xe022, 0xe00e, 0xe421, 0xe312 };

	/**
	 * The code points of each page of the emoji pager. EmojiView opens on page 1, the faces.
	 */
	public static final int[][] PAGES = {
			{ 0x2764, 0x1f44d, 0x1f44e, 0x1f389 },
			{ 0x1f600, 0x1f602, 0x1f603, 0x1f604, 0x1f609, 0x1f60a, 0x1f60d, 0x1f618,
					0x1f61c, 0x1f620, 0x1f622, 0x1f62d } };
}
