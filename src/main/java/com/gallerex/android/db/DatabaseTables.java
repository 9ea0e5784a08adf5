/*
 * Holds the SQLite schema as string constants: each nested table class pairs a table name with
 * column-name constants, a CREATE statement and, for some tables, index, DROP, projection and
 * ALTER strings. Every string is built by concatenating compile-time constants, so a string
 * declared later in a class and referenced by class name still yields its text. Threads, messages,
 * attachments and previews are chained by ON DELETE CASCADE foreign keys, and one shared
 * projection reads messages joined with their previews.
 */
package com.gallerex.android.db;

import android.provider.BaseColumns;

public class DatabaseTables {

	/**
	 * Messages and previews both have an _id column, so those two entries are table-qualified and
	 * renamed, e.g. messages._id AS _message_id; no other column name appears in both tables, so
	 * the rest need no prefix. The order here fixes cursor column positions.
	 */
	public static final String[] MESSAGES_JOIN_PREVIEWS_PROJECTION = {
			MessageTable.ColumnAliases._MESSAGE_ID, MessageTable.Columns.THREAD_ID,
			MessageTable.Columns.MESSAGE_UUID, MessageTable.Columns.OUTGOING,
			MessageTable.Columns.CREATION_DATE,
			MessageTable.Columns.DELIVERY_STATUS, MessageTable.Columns.TYPE,
			MessageTable.Columns.SENDER_USERNAME,
			MessageTable.Columns.SEARCHABLE_CONTENT,
			MessageTable.Columns.MESSAGE_DATA, MessageTable.Columns.FLAGS,
			MessageTable.Columns.CHANNEL, MessageTable.Columns.CHANNEL_ADDRESS,
			PreviewTable.ColumnAliases._PREVIEW_ID,
			PreviewTable.Columns.MESSAGE_ID, PreviewTable.Columns.GENERATED,
			PreviewTable.Columns.TYPE, PreviewTable.Columns.LINK,
			PreviewTable.Columns.ATTACHMENT_ID, PreviewTable.Columns.DATA,
			MessageTable.Columns.LOCAL_TRANSIENT_ID,
			MessageTable.Columns.MESSAGE_EXTERNAL_ID,
			PreviewTable.Columns.FILE_NAME };

	public static class ContactsTable {

		public static final String NAME = "contacts";

		/**
		 * UNIQUE(phone_number) lets at most one row hold a given number, so an insert repeating
		 * one hits a constraint conflict, which the caller's insert mode then settles.
		 */
		public static final String CREATE = "CREATE TABLE " + NAME + "("
				+ Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Columns.PHONE_NUMBER + " STRING NOT NULL, "
				+ Columns.DISPLAY_NAME + " STRING NOT NULL, "
				+ Columns.LOOKUP_KEY + " STRING NOT NULL, " + Columns.INVI_UUID
				+ " STRING, " + Columns.PHOTO_URI + " STRING, "
				+ Columns.FROM_DEVICE + " INT, " + "UNIQUE("
				+ Columns.PHONE_NUMBER + ")" + ");";

		/**
		 * Expands to CREATE INDEX invi_uuid ON contacts (_id ASC); the index takes the column text
		 * as its name, and because SQLite index names are shared across the whole database, each
		 * index name here must differ from every other.
		 */
		public static final String CREATE_INDEX_INVI_UUID = "CREATE INDEX "
				+ Columns.INVI_UUID + " ON " + NAME + " (" + Columns._ID
				+ " ASC)" + ";";
		public static final String CREATE_INDEX_PHONE = "CREATE INDEX "
				+ Columns.PHONE_NUMBER + " ON " + NAME + " (" + Columns._ID
				+ " ASC)" + ";";

		/**
		 * Implementing BaseColumns brings in the _ID constant ("_id") used as the primary key
		 * column; every Columns class here does the same.
		 */
		public static class Columns implements BaseColumns {

			public static final String PHONE_NUMBER = "phone_number";

			public static final String INVI_UUID = "invi_uuid";

			public static final String DISPLAY_NAME = "display_name";

			public static final String LOOKUP_KEY = "lookup_key";

			public static final String PHOTO_URI = "photo_uri";

			public static final String FROM_DEVICE = "from_device";
		}

		public static class Views {

			public static final String AGG_CONTACTS = "aggregated_contacts";

		}

	}

	public static class ContactEmailsTable {

		public static final String NAME = "contact_emails";

		/**
		 * There is no UNIQUE or foreign key here, so one lookup_key may map to many email rows,
		 * and the tie to contacts is only matching lookup_key text.
		 */
		public static final String CREATE = "CREATE TABLE " + NAME + "("
				+ Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Columns.LOOKUP_KEY + " STRING NOT NULL, " + Columns.EMAIL
				+ " STRING NOT NULL" + ");";

		public static final String CREATE_INDEX = "CREATE INDEX "
				+ Columns.LOOKUP_KEY + " ON " + NAME + " (" + Columns._ID
				+ " ASC)" + ";";

		public static class Columns implements BaseColumns {

			public static final String LOOKUP_KEY = "lookup_key";

			public static final String EMAIL = "email";
		}

	}

	public static class CoverPhotos {

		public static final String NAME = "cover_photos";

		/**
		 * No column but _id is constrained and nothing is unique, so repeated inserts for one
		 * lookup_key add rows rather than replace them.
		 */
		public static final String CREATE = "CREATE TABLE " + NAME + "("
				+ Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Columns.LOOKUP_KEY + " STRING, " + Columns.INVI_UID
				+ " STRING, " + Columns.COVER_PHOTO_URI + " STRING" + ");";

		public static final String[] PROJECTION_ALL = { Columns._ID,
				Columns.LOOKUP_KEY, Columns.INVI_UID, Columns.COVER_PHOTO_URI };

		public static final class Columns implements BaseColumns {

			public static final String LOOKUP_KEY = "lookup_key";

			public static final String INVI_UID = "invi_uid";

			public static final String COVER_PHOTO_URI = "cover_photo_uri";

		}

	}

	public static class Users {

		public static final String NAME = "users";

		/**
		 * Holds two statements: the table definition, then, after a space, the user_id index
		 * statement. CREATE_USER_ID_INDEX is declared below, but as a constant referenced by class
		 * name, its text is folded in here rather than read as null.
		 */
		public static final String CREATE = "CREATE TABLE " + NAME + "("
				+ Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Columns.USER_ID + " VARCHAR," + Columns.PHONE_NUMBER
				+ " VARCHAR," + Columns.DISPLAY_NAME + " VARCHAR, " + Columns.COVER_PHOTO_URI + " VARCHAR, "
				+ "UNIQUE(" + Columns.USER_ID + ")" + ");"
				+ " " + Users.CREATE_USER_ID_INDEX;

		public static final String CREATE_USER_ID_INDEX = "CREATE INDEX "
				+ Columns.USER_ID + " ON " + NAME + " (" + Columns._ID + " ASC);";

		public static final String[] PROJECTION_ALL = { Columns._ID,
				Columns.USER_ID, Columns.PHONE_NUMBER, Columns.DISPLAY_NAME };

		public static final class Columns implements BaseColumns {

			public static final String USER_ID = "user_id";

			public static final String PHONE_NUMBER = "phone_number";

			public static final String DISPLAY_NAME = "display_name";

			public static final String COVER_PHOTO_URI = "cover_photo_uri";
		}
	}

	public static class GroupMembersTable {

		public static final String NAME = "group_members";

		/**
		 * UNIQUE(group_id, invi_uid) allows one row per member per group, while the same invi_uid
		 * may appear in many groups; the index statement is appended the same way as in Users.
		 */
		public static final String CREATE = "CREATE TABLE " + NAME + "("
				+ Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Columns.GROUP_ID + " VARCHAR," + Columns.UUID + " VARCHAR,"
				+ Columns.PHONE_NUMBER + " VARCHAR,"
				+ "UNIQUE(" + Columns.GROUP_ID + ", "
				+ Columns.UUID + ")"
				+ ");"
				+ " " + GroupMembersTable.CREATE_GROUP_ID_INDEX;

		public static final String CREATE_GROUP_ID_INDEX = "CREATE INDEX "
				+ Columns.GROUP_ID + " ON " + NAME + " (" + Columns._ID + " ASC);";

		public static final String[] PROJECTION_ALL = { Columns._ID,
				Columns.GROUP_ID, Columns.UUID, Columns.PHONE_NUMBER };

		public static final class Columns implements BaseColumns {

			public static final String GROUP_ID = "group_id";

			public static final String UUID = "invi_uid";

			public static final String PHONE_NUMBER = "phone_number";
		}
	}

	static class GroupTable {

		public static final String NAME = "groups";

		public static final class Columns implements BaseColumns {

			public static final String NAME = "group_name";

			public static final String UUID = "group_uuid";

			public static final String SUBJECT = "group_subject";

			/**
			 * Inside Columns the simple name NAME means the group_name column, so the table name
			 * must be written GroupTable.NAME; the result is CREATE TABLE groups (_id INTEGER
			 * PRIMARY KEY AUTOINCREMENT,group_uuid TEXT UNIQUE,group_name TEXT,group_subject
			 * TEXT);
			 */
			public static final String CREATE = "CREATE TABLE " + GroupTable.NAME + " ("
					+ Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ UUID + " TEXT UNIQUE," + NAME + " TEXT," + SUBJECT
					+ " TEXT);";
		}
	}

	public static class ThreadTable {

		public static final String NAME = "threads";

		/**
		 * Each string adds one column that CREATE below already defines, for use on a threads
		 * table that lacks it; SQLite rejects ADD COLUMN for a name the table already has, so none
		 * of these may run on a table made from the current CREATE.
		 */
		public static final class Alters {
			public static final String v19 = "ALTER TABLE " + NAME + " ADD COLUMN "
					+ Columns.UNREAD_MESSAGE_COUNT + " INTEGER;";

			public static final String v24 = "ALTER TABLE " + NAME + " ADD COLUMN "
					+ Columns.LAST_SEEN + " TEXT;";
			
			public static final String v27_1 = "ALTER TABLE " + NAME + " ADD COLUMN "
					+ Columns.LAST_SENT_MESSAGE_UUID + " TEXT;";
			
			public static final String v27_2 = "ALTER TABLE " + NAME + " ADD COLUMN "
					+ Columns.LAST_ACKNOWLEDGED_MESSAGE_UUID + " TEXT;";

			public static final String v27_3 = "ALTER TABLE " + NAME + " ADD COLUMN "
					+ Columns.LAST_ACKNOWLEDGED_MESSAGE_TIME + " TEXT;";
			
			public static final String v27_4 = "ALTER TABLE " + NAME + " ADD COLUMN "
					+ Columns.DRAFT + " TEXT;";
			
			public static final String v32_1 = "ALTER TABLE " + NAME + " ADD COLUMN "
					+ Columns.MESSAGE_CHANNEL_TYPE + " INTEGER;";
			
			public static final String v32_2 = "ALTER TABLE " + NAME + " ADD COLUMN "
					+ Columns.MESSAGE_CHANNEL_ADDRESS + " TEXT;";
			
			public static final String v32_3 = "ALTER TABLE " + NAME + " ADD COLUMN "
					+ Columns.COVER_PHOTO_URI + " TEXT;";

			public static final String v34 = "ALTER TABLE " + NAME + " ADD COLUMN "
					+ Columns.ARCHIVED + " INTEGER;";
			
			public static final String v40 = "ALTER TABLE " + NAME + " ADD COLUMN "
					+ Columns.IS_MUTED + " INTEGER;";
		}

		public static final class Columns implements BaseColumns {

			public static final String DEFAULT_MESSAGE_CHANNEL_ADDRESS = "participants_id";

			public static final String THREAD_UUID = "thread_uuid";

			public static final String INBOX_TITLE = "inbox_title";

			public static final String CHAT_TITLE = "chat_title";

			public static final String LAST_MODIFIED_DATE = "last_modified";

			public static final String LAST_MESSAGE_SNIPPET = "last_message_snippet";

			public static final String LAST_SEEN = "last_seen";

			public static final String LAST_SENT_MESSAGE_UUID = "last_sent_message_uuid";

			public static final String LAST_ACKNOWLEDGED_MESSAGE_UUID = "last_acknowledged_message_uuid";

			public static final String LAST_ACKNOWLEDGED_MESSAGE_TIME = "last_acknowledged_message_time";

			public static final String DRAFT = "draft";

			public static final String UNREAD_MESSAGE_COUNT = "unread_message_count";
			
			public static final String MESSAGE_CHANNEL_TYPE = "message_channel_type";
			
			public static final String MESSAGE_CHANNEL_ADDRESS = "message_channel_address";
			
			public static final String COVER_PHOTO_URI = "cover_photo_uri";

			public static final String ARCHIVED = "archived";

			/**
			 * Declared INTEGER, so a string selection argument bound against it, as
			 * DBIntentService does, is converted to a number by column affinity before the
			 * comparison.
			 */
			public static final String GROUP_ID = "group_id";

			public static final String GROUP_OWNER = "group_owner";
			
			public static final String IS_MUTED = "is_muted";

		}

		/**
		 * Defines every column in one statement, so a table made from it needs none of the Alters;
		 * its column order differs from PROJECTION_ALL.
		 */
		public static final String CREATE = "CREATE TABLE " + NAME + " ("
				+ Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Columns.DEFAULT_MESSAGE_CHANNEL_ADDRESS + " TEXT,"
				+ Columns.LAST_SEEN + " TEXT,"
				+ Columns.THREAD_UUID + " TEXT,"
				+ Columns.INBOX_TITLE + " TEXT,"
				+ Columns.CHAT_TITLE + " TEXT,"
				+ Columns.LAST_MODIFIED_DATE + " INTEGER,"
				+ Columns.LAST_MESSAGE_SNIPPET + " TEXT,"
				+ Columns.LAST_SENT_MESSAGE_UUID + " TEXT,"
				+ Columns.LAST_ACKNOWLEDGED_MESSAGE_UUID + " TEXT,"
				+ Columns.LAST_ACKNOWLEDGED_MESSAGE_TIME + " TEXT,"
				+ Columns.DRAFT + " TEXT,"
				+ Columns.UNREAD_MESSAGE_COUNT + " INTEGER,"
				+ Columns.MESSAGE_CHANNEL_TYPE + " INTEGER,"
				+ Columns.MESSAGE_CHANNEL_ADDRESS + " TEXT,"
				+ Columns.COVER_PHOTO_URI + " TEXT,"
				+ Columns.ARCHIVED + " INTEGER,"
				+ Columns.GROUP_ID + " INTEGER,"
				+ Columns.GROUP_OWNER + " INTEGER,"
				+ Columns.IS_MUTED + " INTEGER"
				+ ");";

		/**
		 * IF EXISTS makes this a no-op when the table is missing, so it can run before a fresh
		 * CREATE without failing.
		 */
		public static final String DROP = "DROP TABLE IF EXISTS " + NAME;

		/**
		 * Names all 20 columns, but in its own order, and cursor indexes follow this array: _id is
		 * 0 and unread_message_count is 7 here, whereas unread_message_count is the 13th column in
		 * CREATE.
		 */
		public static final String[] PROJECTION_ALL = { Columns._ID,
				Columns.DEFAULT_MESSAGE_CHANNEL_ADDRESS, Columns.THREAD_UUID,
				Columns.INBOX_TITLE, Columns.CHAT_TITLE,
				Columns.LAST_MODIFIED_DATE, Columns.LAST_MESSAGE_SNIPPET,
				Columns.UNREAD_MESSAGE_COUNT, Columns.LAST_SEEN,
				Columns.LAST_SENT_MESSAGE_UUID,
				Columns.LAST_ACKNOWLEDGED_MESSAGE_UUID,
				Columns.LAST_ACKNOWLEDGED_MESSAGE_TIME, Columns.DRAFT,
				Columns.MESSAGE_CHANNEL_TYPE, Columns.MESSAGE_CHANNEL_ADDRESS,
				Columns.COVER_PHOTO_URI, Columns.ARCHIVED, Columns.GROUP_ID,
				Columns.GROUP_OWNER, Columns.IS_MUTED };

		public static final String[] PROJECTION_ID = { Columns._ID };
	}

	public static class MessageTable {

		public static final String NAME = "messages";

		public static final class Alters {
			public static final String v32_1 = "ALTER TABLE " + NAME + " ADD COLUMN "
					+ Columns.CHANNEL + " INTEGER;";
			
			public static final String v32_2 = "ALTER TABLE " + NAME + " ADD COLUMN "
					+ Columns.CHANNEL_ADDRESS + " TEXT;";
			
			/**
			 * Reuses the index statement that CREATE also appends; it names the index index_date
			 * and has no IF NOT EXISTS, so it succeeds only on a messages table that lacks that
			 * index.
			 */
			public static final String v32_3 = CREATE_DATE_INDEX;
		}

		public static final class Columns implements BaseColumns {
			public static final String THREAD_ID = "thread_id";
			public static final String MESSAGE_UUID = "message_uuid";
			public static final String OUTGOING = "outgoing";
			public static final String CREATION_DATE = "creation_date";
			public static final String DELIVERY_STATUS = "delivery_status";
			public static final String TYPE = "message_type";
			public static final String SENDER_USERNAME = "sender_username";
			public static final String SEARCHABLE_CONTENT = "searchable_content";
			public static final String MESSAGE_DATA = "message_data";
			public static final String FLAGS = "flags";
			public static final String CHANNEL = "channel";
			public static final String CHANNEL_ADDRESS = "channel_address";
			public static final String MESSAGE_EXTERNAL_ID = "message_external_id";
			public static final String LOCAL_TRANSIENT_ID = "local_transient_id";
		}

		public static final class ColumnAliases {

			/**
			 * Inside ColumnAliases, NAME resolves to MessageTable.NAME, which gives messages._id
			 * AS _message_id, so a join with previews returns both ids under distinct names.
			 */
			static final String _MESSAGE_ID = NAME + "." + Columns._ID
					+ " AS " + ColumnAliases.MESSAGE_ID;

			public static final String MESSAGE_ID = "_message_id";
		}

		/**
		 * UNIQUE(thread_id, message_external_id) blocks a repeated external id within one thread,
		 * but SQLite treats NULLs as distinct, so any number of rows with a null external id may
		 * share a thread; message_uuid is unique across the whole table. The foreign key's target
		 * column is "_id", the threads key, so deleting a thread removes its messages whenever
		 * SQLite foreign-key enforcement is on for the connection. The date index statement
		 * follows the table statement.
		 */
		public static final String CREATE = "CREATE TABLE " + NAME + " ("
				+ Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Columns.THREAD_ID + " INTEGER,"
				+ Columns.MESSAGE_UUID + " TEXT UNIQUE,"
				+ Columns.OUTGOING + " INTEGER,"
				+ Columns.CREATION_DATE + " INTEGER,"
				+ Columns.DELIVERY_STATUS + " TEXT,"
				+ Columns.TYPE + " TEXT,"
				+ Columns.SENDER_USERNAME + " TEXT,"
				+ Columns.SEARCHABLE_CONTENT + " TEXT,"
				+ Columns.MESSAGE_DATA + " BLOB,"
				+ Columns.FLAGS + " INTEGER,"
				+ Columns.CHANNEL + " INTEGER,"
				+ Columns.CHANNEL_ADDRESS + " TEXT,"
				+ Columns.MESSAGE_EXTERNAL_ID + " INTEGER,"
				+ Columns.LOCAL_TRANSIENT_ID + " INTEGER,"
				+ "UNIQUE("	+ Columns.THREAD_ID + ", " + Columns.MESSAGE_EXTERNAL_ID + "),"
				+ "FOREIGN KEY (" + Columns.THREAD_ID + ") REFERENCES " + ThreadTable.NAME + "(" + Columns._ID + ") ON DELETE CASCADE"
				+ ");" + MessageTable.CREATE_DATE_INDEX;

		public static final String CREATE_DATE_INDEX = "CREATE INDEX index_date ON "
				+ NAME
				+ " ("
				+ Columns.CREATION_DATE
				+ " ASC);";

		public static final String DROP = "DROP TABLE IF EXISTS " + NAME;
	}

	static class AttachmentTable {

		public static final String NAME = "attachments";

		public static final class Columns implements BaseColumns {

			public static final String MESSAGE_ID = "message_id";

			public static final String MIMETYPE = "mimetype";

			public static final String URL = "url";

			public static final String DATA = "data";

		}

		/**
		 * Each attachment points at a messages row and is removed with that message under
		 * foreign-key enforcement; message_id has no NOT NULL, so it may be empty.
		 */
		public static final String CREATE = "CREATE TABLE " + NAME
				+ " ("
				+ Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Columns.MESSAGE_ID + " INTEGER,"
				+ Columns.MIMETYPE + " TEXT,"
				+ Columns.URL + " TEXT,"
				+ Columns.DATA + " BLOB,"
				+ "FOREIGN KEY (" + Columns.MESSAGE_ID + ") REFERENCES " + MessageTable.NAME + "(" + MessageTable.Columns._ID + ") ON DELETE CASCADE"
				+ ");";

		public static final String DROP = "DROP TABLE IF EXISTS " + NAME;
	}

	static class PreviewTable {

		public static final String NAME = "previews";

		public static final class Alters {
			/**
			 * Adds file_name, which CREATE below already includes;
			 * MESSAGES_JOIN_PREVIEWS_PROJECTION lists that column last, so the join query needs a
			 * previews table that has it.
			 */
			public static final String v41 = "ALTER TABLE " + NAME + " ADD COLUMN "
					+ Columns.FILE_NAME + " TEXT;";
		}

		public static final class Columns implements BaseColumns {

			public static final String MESSAGE_ID = "message_id";

			public static final String GENERATED = "generated";

			public static final String TYPE = "preview_type";

			public static final String LINK = "link";

			public static final String ATTACHMENT_ID = "attachment_id";

			public static final String DATA = "preview_data";
			
			public static final String FILE_NAME = "file_name";

		}

		public static final class ColumnAliases {

			static final String _PREVIEW_ID = NAME + "." + Columns._ID
					+ " AS " + ColumnAliases.PREVIEW_ID;

			public static final String PREVIEW_ID = "_preview_id";
		}

		/**
		 * A preview has two cascading parents, so deleting either its message or its attachment
		 * removes it when foreign keys are enforced; a deleted thread reaches it through its
		 * messages.
		 */
		public static final String CREATE = "CREATE TABLE " + NAME
				+ " ("
				+ Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Columns.MESSAGE_ID + " INTEGER,"
				+ Columns.GENERATED + " INTEGER,"
				+ Columns.TYPE + " TEXT,"
				+ Columns.LINK + " TEXT,"
				+ Columns.ATTACHMENT_ID + " INTEGER,"
				+ Columns.DATA + " BLOB,"
				+ Columns.FILE_NAME + " TEXT,"
				+ "FOREIGN KEY (" + Columns.MESSAGE_ID + ") REFERENCES " + MessageTable.NAME + "(" + MessageTable.Columns._ID + ") ON DELETE CASCADE,"
				+ "FOREIGN KEY (" + Columns.ATTACHMENT_ID + ") REFERENCES " + AttachmentTable.NAME + "(" + AttachmentTable.Columns._ID + ") ON DELETE CASCADE"
				+ ");";

		public static final String DROP = "DROP TABLE IF EXISTS " + NAME;
	}
}
