/*
 * Drives the app's MMS path end to end under Robolectric. A notification PDU is broadcast as a WAP
 * push to the app's receiver, which stores a placeholder row and, depending on settings, network
 * and APN, downloads the message from the stub server acting as the MMSC. Pictures sent on an SMS
 * channel go through the service and arrive at the same stub server as send requests, which the
 * test parses back. setUp signs in, marks the mobile network up and stores an MMSC on localhost
 * before AppModel.init reads the settings, so each test starts able to download and send. Tests
 * then drop the network flag or clear AppModel.mmsApn to reach the failure branches.
 */
package com.gallerex.android.chat.driver.sms;

import static com.gallerex.android.chat.driver.sms.SmsTest.BOB;
import static com.gallerex.android.Host.find;
import static com.gallerex.android.Host.tapInboxRow;
import static com.gallerex.android.Host.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.widget.TextView;

import com.gallerex.android.Host;
import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.activities.SharingActivity;
import com.gallerex.android.chat.driver.sms.mms.PduParser;
import com.gallerex.android.chat.driver.sms.mms.SendReq;
import com.gallerex.android.chat.model.previews.MmsPreview;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.receivers.MmsReceiver;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.service.InviService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import stubserver.StubServer;

/** An MMS notification and its download, a picture sent as MMS; the MMSC is the stub server. */
@RunWith(com.gallerex.android.InviTestRunner.class)
@Config(shadows = {Host.SerialOrderedBroadcasts.class, MmsTest.MobileNetwork.class})
public class MmsTest {
	// MMSC is the URL setUp writes into the settings; MMS_TYPE is both the type of the pushed
	// intent and the data type push adds to the receiver's filter.
	static final String MMSC = "http://localhost/mms", MMS_TYPE = "application/vnd.wap.mms-message";

	/** The phone's mobile network: it grants the MMS feature at once while up; Robolectric's answers 3 (failed). */
	@Implements(ConnectivityManager.class)
	public static class MobileNetwork extends ShadowConnectivityManager {
		/**
		 * Static because Robolectric creates the shadow instance itself, so tests can reach it
		 * only through the class; setUp sets it true before every test.
		 */
		static boolean sUp;

		@Implementation
		protected int startUsingNetworkFeature(int networkType, String feature) {
			return sUp ? 0 : 3;
		}
	}

	@Before
	public void setUp() throws Exception {
		Host.start();
		Host.signIn("+447700900001", "Ann", "Smith");
		// Set before AppModel.init below, so the first download or send of a test finds the
		// network up.
		MobileNetwork.sUp = true;
		// The APN as the settings store it, pointing at this machine
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString(Settings.KEY_APN_MMSC, MMSC).commit();
		// Must run after the MMSC preference is committed, because init reads the APN from the
		// settings; tests call it again to bring back an APN they cleared.
		AppModel.init((InviApplication) Host.app());
	}

	/** Integers are octets, Strings Text-strings (NUL-terminated), byte[]s raw. */
	public static byte[] bytes(Object... values) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object value : values) {
			if (value instanceof Integer) {
				// ByteArrayOutputStream.write(int) keeps only the low eight bits, so each Integer
				// becomes exactly one octet.
				out.write((Integer) value);
			} else if (value instanceof String) {
				// Writes as many bytes as the String has characters, then one zero octet; "a.jpg"
				// gives five bytes and a NUL.
				out.write(((String) value).getBytes(), 0, ((String) value).length());
				out.write(0);
			} else {
				// Anything that is neither Integer nor String must be a byte[], or the cast throws
				// ClassCastException.
				out.write((byte[]) value, 0, ((byte[]) value).length);
			}
		}
		return out.toByteArray();
	}

	/** Short Value-length, then the value. */
	public static byte[] value(Object... values) {
		byte[] value = bytes(values);
		// The length goes through bytes as an Integer, so it takes one octet. Example: value(0x80,
		// "ab") builds 0x80, 'a', 'b', 0, which is four bytes, and returns 4 followed by those
		// four.
		return bytes(value.length, value);
	}

	static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An all-black 64x48 image written by ImageIO, which gives real JPEG bytes for the picture
		// part and for the shared file.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** An m-notification-ind from BOB for an MMS the stub MMSC holds: a text part and a picture. */
	static byte[] notificationOfAnMmsAtTheMmsc() throws Exception {
		// imageHeaders is built first because its length has to be written ahead of it in the
		// retrieve-conf.
		byte[] jpeg = jpeg(), imageHeaders = bytes(value(0x9E, 0x85, "a.jpg"), 0x8E, "a.jpg");
		// The picture's data length takes two octets. Shift binds tighter than |, so the first
		// octet is the length's upper bits with the top bit set, and the second is its low seven
		// bits. For 300 bytes that gives 0x82 then 0x2C; two octets cover lengths below 16384.
		byte[] retrieveConf = bytes(0x8C, 0x84, 0x98, "T1", 0x8D, 0x92, 0x85, 0x04, 0x53, 0x72, 0x7A, 0x00,
				0x89, value(0x80, BOB + "/TYPE=PLMN"), 0x84, value(0xB3, 0x89, "text/plain"), 0x02,
				0x01, 0x05, 0x83, "Hello".getBytes(), imageHeaders.length, 0x80 | jpeg.length >> 7, jpeg.length & 0x7F, imageHeaders, jpeg);
		// putMms keeps the retrieve-conf for a later GET and returns its location. The host in
		// that location is replaced by localhost so the download reaches the stub server on this
		// machine.
		String location = StubServer.get().putMms(retrieveConf).replace("mms.msg.eng.t-mobile.com", "localhost");
		// Each call stores a fresh retrieve-conf, so a test that pushes several notifications has
		// one stored message behind each of them.
		return bytes(0x8C, 0x82, 0x98, "T1", 0x8D, 0x92, 0x89, value(0x80, BOB + "/TYPE=PLMN"), 0x96, value(0xEA, "Holiday"),
				0x8A, 0x80, 0x8E, 0x02, 0x30, 0x39, 0x88, value(0x81, 0x03, 0x01, 0x51, 0x80), 0x83, location);
	}

	static File picture() throws Exception {
		// Written into the app's files directory so that Uri.fromFile gives a file URI the app can
		// open.
		File picture = new File(Host.app().getFilesDir(), "photo.jpg");
		java.nio.file.Files.write(picture.toPath(), jpeg());
		return picture;
	}

	/** The service's send command, as the chat gives it a picture for an SMS thread. */
	static void sendPicture(File picture) {
		// Goes straight through InviService, so no chat screen is needed; settle lets the queued
		// send run before the caller checks delivery_status.
		Host.app().startService(new Intent(Host.app(), InviService.class).putExtra(InviService.EXTRA_COMMAND, InviService.COMMAND_SEND_MESSAGE)
				.putExtra(InviService.EXTRA_MESSAGE, MessageFactory.newPictureMessage(Uri.fromFile(picture).toString(), null, MessageChannel.createSmsChannel(BOB, false))));
		Host.settle();
	}

	/** The WAP push Android delivers for an MMS. */
	static void push(byte[] pdu) throws Exception {
		// Robolectric registers the manifest's receivers by action only; Android matches the MIME type too.
		for (ShadowApplication.Wrapper w : shadowOf(Host.app()).getRegisteredReceivers()) {
			// A filter without a data type does not match an intent that carries one, so without
			// the added type the typed push would reach no MmsReceiver. The hasDataType check
			// keeps repeated pushes from adding it twice.
			if (w.broadcastReceiver instanceof MmsReceiver && !w.intentFilter.hasDataType(MMS_TYPE)) {
				w.intentFilter.addDataType(MMS_TYPE);
			}
		}
		// Sent as an ordered broadcast, as Android sends the WAP push, with the PDU in the "data"
		// extra.
		Host.app().sendOrderedBroadcast(new Intent(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION).setType(MMS_TYPE).putExtra("data", pdu), null);
		Host.settle();
	}

	static List<String> mmsRows() {
		// Each row is the message type, the searchable text and bit 2 of flags, joined by "|". For
		// example, "TEXT||2" is a text row with empty content and that bit set.
		return rows("SELECT message_type, searchable_content, flags & 2 FROM messages WHERE channel_address=? ORDER BY _id", "sms:" + BOB);
	}

	static boolean fetched() {
		// Any GET to the stub's /mms/ path counts, so this tells whether a download was attempted,
		// not whether it succeeded.
		return StubServer.get().requests().stream().anyMatch(r -> r.startsWith("GET localhost /mms/"));
	}

	@Test
	public void mmsNotificationShowsInItsThreadAndDownloadFetchesThePartsFromTheMmsc() throws Exception {
		Settings.setLoadedContacts();
		// With automatic download off, the notification stays a placeholder with a download button
		// until it is tapped.
		AppModel.automaticallyDownloadMms = false;
		MainNavigationActivity main = SmsTest.inbox();
		push(notificationOfAnMmsAtTheMmsc());
		// The row appears asynchronously after the push, so the inbox texts are polled for up to
		// three seconds.
		assertTrue(Host.waitFor(() -> Host.texts(main).contains(BOB), 3000));
		tapInboxRow(main, "sms:" + BOB);
		MmsPreview preview = find(main.getWindow().getDecorView(), MmsPreview.class);
		assertEquals("MMS - Holiday", ((TextView) preview.findViewById(R.id.subject)).getText().toString());
		assertEquals("Size: 12kb", ((TextView) preview.findViewById(R.id.size)).getText().toString());
		// The push alone must not fetch anything from the stub.
		assertFalse(fetched());

		preview.findViewById(R.id.download_button).performClick();
		// Three rows: the placeholder plus the text part and the picture part from the stored
		// retrieve-conf.
		assertTrue(Host.waitFor(() -> mmsRows().size() == 3, 5000));
		// The picture row has null searchable content; the placeholder's text is empty.
		assertEquals(List.of("TEXT||0", "TEXT|Hello|0", "PICTURE|null|0"), mmsRows());
		assertTrue(fetched());
		// The parts are BOB's, received as the SMS path receives his messages.
		assertEquals(List.of("0|" + BOB, "0|" + BOB, "0|" + BOB), rows("SELECT outgoing, sender_username FROM messages WHERE channel_address=?", "sms:" + BOB));
		// The chat line uses the same "sender: text" form as an SMS from that number.
		assertTrue(Host.waitFor(() -> Host.texts(main).contains(BOB + ": Hello"), 3000));
	}

	@Test
	public void mmsPushRulesAndNoDownloadWithoutNetworkOrApn() throws Exception {
		AppModel.receiveMmsMessages = false;
		push(notificationOfAnMmsAtTheMmsc());
		// With receiving turned off, the push stores nothing.
		assertTrue(mmsRows().isEmpty());
		AppModel.receiveMmsMessages = true;
		// Bytes that do not parse, and a PDU unlike the notification built above: neither may
		// create a row.
		push(new byte[] {1, 2, 3});
		push(bytes(0x8C, 0x86, 0x8D, 0x92, 0x8B, "M1", 0x97, value(0x80, BOB + "/TYPE=PLMN"), 0x85, 0x04, 0x53, 0x72, 0x7A, 0x00, 0x95, 0x81));
		assertTrue(mmsRows().isEmpty());

		// Downloaded at once by default, but only over the mobile network and with an MMSC
		MobileNetwork.sUp = false;
		// Network refused: the placeholder is stored but nothing is fetched.
		push(notificationOfAnMmsAtTheMmsc());
		MobileNetwork.sUp = true;
		AppModel.mmsApn = null;
		// Network up but no APN: again only the placeholder.
		push(notificationOfAnMmsAtTheMmsc());
		// A supplier that is never true makes waitFor a plain half-second wait, giving any wrongly
		// started download time to reach the stub.
		Host.waitFor(() -> false, 500);
		// Both placeholders are stored with flag bit 2 set, and the stub saw no GET.
		assertEquals(List.of("TEXT||2", "TEXT||2"), mmsRows());
		assertFalse(fetched());
		// With both, the download follows the push, and BOB's parts are notified as his.
		AppModel.init((InviApplication) Host.app());
		// After init has restored the APN, this push is downloaded without any tap.
		push(notificationOfAnMmsAtTheMmsc());
		// Five rows are the two placeholders above plus this placeholder and its two parts. The
		// last notification may show either the text part or the picture part, so both title|text
		// pairs are accepted.
		assertTrue(SmsTest.until(() -> {
			Notification note = shadowOf(SmsTest.notifications()).getNotification("sms:" + BOB, 1);
			return mmsRows().size() == 5 && note != null && List.of(BOB + "|Hello", BOB + "|Sent a photo").contains(note.extras.getString(Notification.EXTRA_TITLE) + "|" + note.extras.getString(Notification.EXTRA_TEXT));
		}));
	}

	@Test
	public void pictureSharedIntoAnSmsThreadGoesAsMmsToTheApnsMmsc() throws Exception {
		Settings.setLoadedContacts();
		// The incoming SMS creates the thread that the shared picture is then sent into.
		Host.deliverSms(BOB, "send me the photo");
		File picture = picture();
		// SharingActivity takes the ACTION_SEND stream and starts the main screen; Robolectric
		// does not launch that activity itself, so it is built next from the started intent.
		Robolectric.buildActivity(SharingActivity.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture))).setup();
		MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class,
				shadowOf(Host.app()).getNextStartedActivity()).setup().get();
		Host.settle();
		assertTrue(Host.waitFor(() -> Host.texts(main).contains(BOB), 3000));
		tapInboxRow(main, "sms:" + BOB);
		// The picture row reaches SENT only after the upload to the stub MMSC has been accepted.
		assertTrue(Host.waitFor(() -> rows("SELECT _id FROM messages WHERE message_type='PICTURE' AND delivery_status='SENT'").size() == 1, 5000));

		// drainMms returns what the stub received and empties it, one PDU per send.
		List<byte[]> sent = StubServer.get().drainMms();
		assertEquals(1, sent.size());
		// Parsing the bytes with the app's own PduParser checks that the send request round-trips
		// as a SendReq.
		SendReq request = (SendReq) new PduParser(sent.get(0)).parse();
		assertEquals(BOB, request.getTo()[0].getString());
		// The app labels the part "image/jpg", not the file's image/jpeg type.
		assertEquals("image/jpg", request.getBody().getPart(0).getContentTypeString());
		assertTrue(request.getBody().getPart(0).getData().length > 0);
		// Sending MMS asks to become the default SMS app first.
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, shadowOf(Host.app()).getNextStartedActivity().getAction());
	}

	@Test
	public void mmsIsMarkedFailedWithoutNetworkOrApn() throws Exception {
		File picture = picture();
		MobileNetwork.sUp = false;
		// The first send has the network refused; the second, below, has the APN cleared.
		sendPicture(picture);
		MobileNetwork.sUp = true;
		AppModel.mmsApn = null;
		sendPicture(picture);
		// Both picture rows must end SEND_FAILED, polled because the sends run off the test
		// thread.
		assertTrue(Host.waitFor(() -> rows("SELECT delivery_status FROM messages WHERE message_type='PICTURE'").equals(List.of("SEND_FAILED", "SEND_FAILED")), 5000));
		// Neither failed send reached the stub server.
		assertTrue(StubServer.get().drainMms().isEmpty());
	}
}
