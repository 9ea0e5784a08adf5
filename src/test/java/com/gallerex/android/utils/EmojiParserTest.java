package com.gallerex.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.SpannableString;

import com.gallerex.android.Host;
import com.gallerex.android.InviTestRunner;
import com.gallerex.textstyle.EmojiSpan;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Emoji in a text get an image span over the whole code point, from the emoji assets. */
@RunWith(InviTestRunner.class)
public class EmojiParserTest {

	@Test
	public void emojiCodePointsGetASpanAndPlainTextNone() {
		EmojiParser parser = EmojiParser.getInstance();
		assertTrue(Host.waitFor(() -> parser.getBitmapForCodePoint(0x1f600) != null, 5000));
		SpannableString text = new SpannableString("hi \uD83D\uDE00!");
		parser.addSpans(text);
		EmojiSpan[] spans = text.getSpans(0, text.length(), EmojiSpan.class);
		assertEquals(1, spans.length);
		assertEquals(3, text.getSpanStart(spans[0]));
		assertEquals(5, text.getSpanEnd(spans[0]));
	}
}
