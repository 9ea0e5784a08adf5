/*
 * Builds a text message holding three links, has it create its previews and checks that they come
 * back in the order the links appear. Each of the two video link forms yields its video id, and
 * the bare domain becomes a web page preview.
 */
package com.gallerex.android.chat;

import static org.junit.Assert.assertEquals;

import com.gallerex.android.InviTestRunner;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.model.descriptors.PreviewDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A message gets one preview per link: YouTube for a video link in any of its forms, a web page otherwise. */
@RunWith(InviTestRunner.class)
public class MessageAnalyzerTest {

	@Test
	public void eachLinkGetsItsPreview() {
		MessageDescriptor message = MessageFactory.newTextMessage(
				"see youtu.be/dQw4w9WgXcQ, https://www.youtube.com/watch?feature=x&v=abcdefghijk and web.example/page",
				MessageChannel.create("101"));
		message.createPreviews();
		PreviewDescriptor[] previews = message.getPreviews();
		assertEquals(3, previews.length);
		// The id is read without the comma that follows the link in the text.
		assertEquals("dQw4w9WgXcQ", previews[0].getString(PreviewDescriptor.YouTube.VIDEO_ID));
		// The v parameter is found even though another parameter comes before it in the query.
		assertEquals("abcdefghijk", previews[1].getString(PreviewDescriptor.YouTube.VIDEO_ID));
		assertEquals(PreviewDescriptor.PreviewType.WEB_PAGE, previews[2].getType());
		assertEquals("http://web.example/page", previews[2].getString(PreviewDescriptor.WebPage.URL));
	}
}
