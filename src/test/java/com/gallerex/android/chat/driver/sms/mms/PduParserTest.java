/*
 * Checks the MMS PDU parser in two ways. One test builds a send request, encodes it with
 * PduComposer and parses the bytes back, so composer and parser are tested against each other. The
 * other two feed the parser raw PDUs assembled with MmsTest.bytes and MmsTest.value, cast the
 * result to its expected type and read headers and parts from it. The jpeg helper supplies image
 * data whose every byte can be compared after parsing.
 */
package com.gallerex.android.chat.driver.sms.mms;

import static com.gallerex.android.chat.driver.sms.MmsTest.bytes;
import static com.gallerex.android.chat.driver.sms.MmsTest.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.gallerex.android.InviTestRunner.class)
public class PduParserTest {
	/**
	 * The sender address as written into the PDUs; the notification test expects getFrom to return
	 * only the number before the slash.
	 */
	private static final String FROM = "+15550001111/TYPE=PLMN";

	/**
	 * Fills the array with bytes counting up from zero and wrapping past 255 (index 300 holds 300
	 * mod 256 = 44), then overwrites the first two with the JPEG start-of-image marker. A shifted
	 * or truncated copy therefore fails assertArrayEquals. The length must be at least 2.
	 */
	private static byte[] jpeg(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) i;
		}
		data[0] = (byte) 0xFF;
		data[1] = (byte) 0xD8;
		return data;
	}

	@Test
	public void composedSendReqParsesBack() throws Exception {
		byte[] jpeg = jpeg(300);
		SendReq request = new SendReq();
		request.addTo(EncodedStringValue.extract("+15551234567")[0]);
		PduPart part = new PduPart();
		part.setName("Image");
		part.setContentType("image/jpeg");
		part.setData(jpeg);
		PduBody body = new PduBody();
		body.addPart(part);
		request.setBody(body);
		request.setDate(1400000000L);
		request.setExpiry(604800L);
		request.setPriority(129);

		// The composer's output is the parser's only input, so a field that either side loses or
		// mis-encodes fails one of the asserts below.
		SendReq parsed = (SendReq) new PduParser(new PduComposer(null, request).make()).parse();
		assertEquals(128, parsed.getMessageType());
		assertEquals("+15551234567", parsed.getTo()[0].getString());
		assertEquals(1400000000L, parsed.getDate());
		assertEquals(129, parsed.getPriority());
		assertEquals(1, parsed.getBody().getPartsNum());
		assertEquals("image/jpeg", parsed.getBody().getPart(0).getContentTypeString());
		assertArrayEquals(jpeg, parsed.getBody().getPart(0).getData());
	}

	@Test
	public void notificationIndGivesContentLocationAndSize() {
		byte[] pdu = bytes(0x8C, 0x82, 0x98, "T1", 0x8D, 0x92, 0x89, value(0x80, FROM), 0x96, value(0xEA, "Hi"),
				0x8A, 0x80, 0x8E, 0x02, 0x30, 0x39, 0x88, value(0x81, 0x03, 0x01, 0x51, 0x80),
				0x83, "http://mmsc.example/mms?id=7");

		NotificationInd ind = (NotificationInd) new PduParser(pdu).parse();
		assertEquals(130, ind.getMessageType());
		assertEquals("http://mmsc.example/mms?id=7", new String(ind.getContentLocation()));
		assertEquals(12345L, ind.getMessageSize());
		assertEquals("T1", new String(ind.getTransactionId()));
		assertEquals("+15550001111", ind.getFrom().getString());
		assertEquals("Hi", ind.getSubject().getString());
	}

	@Test
	public void retrieveConfGivesTextAndImageParts() {
		byte[] jpeg = jpeg(40);
		// The image part's headers are built first so their length can be written in front of them
		// along with the data length; this keeps the PDU consistent if the file name or the jpeg
		// size changes.
		byte[] imageHeaders = bytes(value(0x9E, 0x85, "a.jpg"), 0x8E, "a.jpg");
		byte[] pdu = bytes(0x8C, 0x84, 0x98, "T2", 0x8D, 0x92, 0x85, 0x04, 0x53, 0x72, 0x7A, 0x00,
				0x89, value(0x80, FROM), 0x84, value(0xB3, 0x89, "text/plain"),
				0x02,
				0x01, 0x05, 0x83, "Hello".getBytes(),
				imageHeaders.length, jpeg.length, imageHeaders, jpeg);

		RetrieveConf conf = (RetrieveConf) new PduParser(pdu).parse();
		assertEquals(0x53727A00L, conf.getDate());
		PduBody body = conf.getBody();
		assertEquals(2, body.getPartsNum());
		assertEquals("text/plain", body.getPart(0).getContentTypeString());
		// The text part comes back as the bytes of "Hello" only if the parser kept to that part's
		// length and did not run into the image part.
		assertEquals("Hello", new String(body.getPart(0).getData()));
		assertEquals("image/jpeg", body.getPart(1).getContentTypeString());
		assertArrayEquals(jpeg, body.getPart(1).getData());
	}
}
