/*
 * Thin facade over android.provider.Telephony that copies its nested layout: Sms with Inbox, Sent
 * and Intents, then Threads and MmsSms. Constants alias the framework's URIs and most methods
 * delegate straight to it. The only logic of its own is addMessageToUri, which both addMessage
 * variants use to insert a row into the SMS provider's inbox or sent folder.
 */
package com.gallerex.android.utils.telephony;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.Set;

/**
 * SMS/MMS provider names and helpers, handed on to the framework's {@link Telephony}.
 */
public final class SmsMmsConst {

	public static final class Sms {
		/**
		 * The same Uri object as the framework constant, not a copy of its text.
		 */
		public static final Uri CONTENT_URI = Telephony.Sms.CONTENT_URI;

		public static final class Inbox {
			public static Uri addMessage(ContentResolver resolver, String address, String body, String subject, long date, boolean read) {
				// The caller decides whether the received message is already read.
				return addMessageToUri(resolver, Telephony.Sms.Inbox.CONTENT_URI, address, body, subject, date, read);
			}
		}

		public static final class Sent {
			public static Uri addMessage(ContentResolver resolver, String address, String body, String subject, long date) {
				// Sent messages are always stored as read.
				return addMessageToUri(resolver, Telephony.Sms.Sent.CONTENT_URI, address, body, subject, date, true);
			}
		}

		public static final class Intents {
			public static SmsMessage[] getMessagesFromIntent(Intent intent) {
				// Builds the SmsMessage parts from an SMS broadcast intent; a long message may
				// arrive as several parts.
				return Telephony.Sms.Intents.getMessagesFromIntent(intent);
			}
		}

		// The folder URI sets the message type in the provider.
		private static Uri addMessageToUri(ContentResolver resolver, Uri uri, String address, String body, String subject, long date, boolean read) {
			ContentValues values = new ContentValues();
			values.put(Telephony.Sms.ADDRESS, address);
			values.put(Telephony.Sms.BODY, body);
			values.put(Telephony.Sms.SUBJECT, subject);
			values.put(Telephony.Sms.DATE, date);
			// The provider stores read as the integer 1 or 0.
			values.put(Telephony.Sms.READ, read ? 1 : 0);
			// Returns the new row's uri; from KitKat on, the provider takes writes only from the
			// default SMS app.
			return resolver.insert(uri, values);
		}
	}

	public static final class Threads {
		public static final Uri CONTENT_URI = Telephony.Threads.CONTENT_URI;

		public static long getOrCreateThreadId(Context context, Set<String> recipients) {
			// Returns the provider's thread id for exactly this set of recipients and creates the
			// thread when none exists.
			return Telephony.Threads.getOrCreateThreadId(context, recipients);
		}
	}

	public static final class MmsSms {
		public static final Uri CONTENT_CONVERSATIONS_URI = Telephony.MmsSms.CONTENT_CONVERSATIONS_URI;
	}
}
