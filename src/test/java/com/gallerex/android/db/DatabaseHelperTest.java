/*
 * Saves two text messages with the same external id through DatabaseHelper, then reads the thread
 * back. It checks that the first save creates the thread and that the duplicate is refused without
 * changing what was stored.
 */
package com.gallerex.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallerex.android.InviTestRunner;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/** The schema's rules the chat rests on: a message makes its thread, a repeated server id is refused. */
@RunWith(InviTestRunner.class)
public class DatabaseHelperTest {

	@Test
	public void aMessageMakesItsThreadAndTheSameServerIdIsStoredOnce() {
		DatabaseHelper db = DatabaseHelper.getInstance();
		MessageChannel channel = MessageChannel.create("101");
		MessageDescriptor first = MessageFactory.newTextMessage("101", "hello", channel);
		first.setExternalId(7);
		// saveMessage returns the id of the thread the message was stored in. No thread existed
		// beforehand, so a positive id shows the save created it.
		long threadId = db.saveMessage(first);
		assertTrue(threadId > 0);

		MessageDescriptor again = MessageFactory.newTextMessage("101", "hello again", channel);
		again.setExternalId(7);
		// A negative return marks the refused save; the text differs from the first message so
		// that a replacing save would show in the load below.
		assertTrue(db.saveMessage(again) < 0);

		// Loading the first save's thread and finding one message with the first text shows the
		// original was kept and not overwritten.
		List<MessageDescriptor> messages = db.loadAllMessages(db.loadThreadById(threadId), Long.MAX_VALUE, 10);
		assertEquals(1, messages.size());
		assertEquals("hello", messages.get(0).getText());
	}
}
