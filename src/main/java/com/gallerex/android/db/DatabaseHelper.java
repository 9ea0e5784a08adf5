/*
 * Stores a messaging app's threads, messages, previews, contacts and group members in one SQLite
 * database, through a single SQLiteOpenHelper instance that init creates and getInstance returns.
 * Saving a message first finds its thread by channel address, thread uuid or group id. It then
 * creates or updates the thread row and inserts the message row with its preview rows, all in one
 * transaction. Loading messages joins messages to previews and folds the joined rows back into
 * message objects that carry preview arrays. Thread loads build descriptors from fixed cursor
 * column positions and, for group threads, fill in members from group_members and contacts.
 * onCreate builds the current schema directly, while onUpgrade walks older databases forward one
 * version step at a time.
 */
package com.gallerex.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.gallerex.android.InviApplication;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.model.descriptors.MessageAddressDescriptor;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.model.descriptors.PreviewDescriptor;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.utils.JSON.user.UserDescriptorProto;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.group.GroupUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "InviDB";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version.
	 * onUpgrade's last step handles anything below 41, so a new version needs a matching step
	 * there and the same change in onCreate.
	 */
	private static final int DATABASE_VERSION = 41;
    /**
     * Matches a thread either by its participants column or by its thread uuid.
     * resolveThreadId(MessageChannel) binds the channel address and the channel's thread uuid and
     * takes the first matching row.
     */
    private static final String RESOLVE_THREAD_WHERE = "participants_id=? OR thread_uuid=?";
    /**
     * Used only by resolveThreadIdByGroupId; the group id is bound as its decimal string.
     */
    private static final String RESOLVE_THREAD_WHERE_GROUP = "group_id=?";
    private static final String THREAD_BY_ID_SKIP_GROUPS_WHERE = "_id=? AND GROUP_ID IS NOT NULL";
    private static final String THREAD_BY_ID_WHERE = "_id=?";
    /**
     * Bound to an enum constant's name(), because delivery_status holds names rather than
     * ordinals.
     */
    private static final String DELETE_BY_DELIVERY_STATUS_WHERE = "delivery_status=?";
    private static final String UPDATE_ATTACHMENT_BY_ID_WHERE = "_id=?";
    /**
     * Both this and the next selection key on message_uuid, which the messages table declares
     * UNIQUE, so an update through them touches at most one row.
     */
    private static final String UPDATE_DELIVERY_STATUS_WHERE = "message_uuid=?";
    private static final String UPDATE_EXTERNALID_WHERE = "message_uuid=?";
    private static final String UPDATE_PREVIEW_TABLE_BY_ID_WHERE = "_id=?";
    /**
     * Used by updateThreadLastAcknowledgedMessage once the thread id has been looked up from a
     * message uuid.
     */
    private static final String UPDATE_THREAD_LAST_ACKNOWLEDGED_MESSAGE = "_id=?";

    /**
     * loadAllMessages sorts descending whenever a date bound or limit is set, so that LIMIT keeps
     * the newest rows, and then reverses the list back to ascending order.
     */
    private static final String MESSAGE_SORT_ASC = "creation_date ASC";
    private static final String MESSAGE_SORT_DESC = "creation_date DESC";
	
	/**
	 * A count of zero is the condition deleteThreadIfEmpty uses before deleting a thread.
	 */
	private static final String QUERY_THREAD_IS_EMPTY = "SELECT COUNT(*) FROM messages WHERE thread_id=?";
	/**
	 * These scalar queries go through DatabaseUtils.stringForQuery or longForQuery, which read the
	 * first column of the first row and throw when no row matches; the callers catch that and fall
	 * back to a default.
	 */
	private static final String QUERY_DELIVERY_STATUS_FOR_MESSAGE_UUID = "SELECT delivery_status FROM messages WHERE message_uuid=?";
	private static final String QUERY_THREAD_ID_FOR_MESSAGE_UUID = "SELECT thread_id FROM messages WHERE message_uuid=?";
	private static final String QUERY_MESSAGE_UUID = "SELECT message_uuid FROM messages WHERE thread_id = ? AND message_external_id=?";
	private static final String QUERY_MESSAGE_UUID_SENDER_NULL = "SELECT message_uuid FROM messages WHERE sender_username IS NULL AND message_external_id=?";
	private static final String QUERY_MESSAGE_UUID_BY_ADDRESS = "SELECT message_uuid FROM messages WHERE sender_username IS NULL AND message_external_id=? AND channel_address=?";
	/**
	 * A bare selection rather than a full query, passed to queryNumEntries; it counts a thread's
	 * messages created strictly after the given time.
	 */
	private static final String QUERY_MESSAGE_COUNT_SINCE = "thread_id=? AND creation_date>?";
	/**
	 * Selects every thread that has a group id, whatever its archived or hidden state;
	 * loadAllGroupThreads filters those states afterwards.
	 */
	private static final String RESOLVE_GROUP_THREADS = "group_id IS NOT NULL";

    private static final int ERROR = -1;
    /**
     * insertIfDoesntExist returns this when the insert throws, most often because message_uuid or
     * (thread_id, message_external_id) already exists.
     */
    private static final int ALREADY_EXISTS = -2;
	
    private static final String TAG = "DatabaseHelper";
    
    /**
     * A LEFT JOIN, so a message with no preview still yields one row with NULL preview columns. A
     * message with n previews yields n rows, which loadAllMessages folds back into one message.
     */
    private static final String LOAD_ALL_MESSAGES_TABLES = "messages LEFT JOIN previews ON messages._id=previews.message_id";

    /**
     * Stays null until init runs, and getInstance returns it as is. Several instance methods also
     * reach the database through getInstance rather than this, so init has to run before any of
     * them.
     */
    private static DatabaseHelper sInstance = null;
    
    private Context mContext;
    
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }
    
    /**
     * Calling this again replaces the shared instance; later getInstance calls see the new helper.
     */
    public static void init(Context context) {
        sInstance = new DatabaseHelper(context);
    }
    
    public static DatabaseHelper getInstance() {
        return sInstance;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		// message_uuid is UNIQUE, so inserting the same uuid twice fails and insertIfDoesntExist
		// reports ALREADY_EXISTS. The foreign key removes a thread's messages when the thread row
		// is deleted, provided foreign keys are on (see onOpen).
		db.execSQL("CREATE TABLE messages ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "thread_id INTEGER,"
				+ "message_uuid TEXT UNIQUE,"
				+ "outgoing INTEGER,"
				+ "creation_date INTEGER,"
				+ "delivery_status TEXT,"
				+ "message_type TEXT,"
                + "sender_username TEXT,"
                + "searchable_content TEXT,"
				+ "message_data BLOB,"
                + "flags INTEGER,"
				+ "channel INTEGER,"
				+ "channel_address TEXT,"
				+ "message_external_id INTEGER,"
				+ "local_transient_id INTEGER,"
				+ "UNIQUE(thread_id, message_external_id)," // each external id must be unique per thread
				+ "FOREIGN KEY (thread_id) REFERENCES threads(_id) ON DELETE CASCADE"
                + ");"
                + "CREATE INDEX index_date ON messages (creation_date ASC);");

		// participants_id holds the default channel address for one-to-one threads and the member
		// string for newly inserted group threads. createThreadFromCursor reads columns by
		// position from DatabaseTables.ThreadTable.PROJECTION_ALL, not in this declaration order.
		db.execSQL("CREATE TABLE threads ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "participants_id TEXT,"
				+ "last_seen TEXT,"
				+ "thread_uuid TEXT,"
				+ "inbox_title TEXT,"
				+ "chat_title TEXT,"
				+ "last_modified INTEGER,"
				+ "last_message_snippet TEXT,"
				+ "last_sent_message_uuid TEXT,"
				+ "last_acknowledged_message_uuid TEXT,"
				+ "last_acknowledged_message_time TEXT,"
                + "draft TEXT,"
                + "unread_message_count INTEGER,"
				+ "message_channel_type INTEGER,"
				+ "message_channel_address TEXT,"
				+ "cover_photo_uri TEXT,"
				+ "archived INTEGER,"
				+ "group_id INTEGER,"
				+ "group_owner INTEGER,"
				+ "is_muted INTEGER);");
		
		// Attachment rows cascade away with their message row.
		db.execSQL("CREATE TABLE attachments ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "message_id INTEGER,"
				+ "mimetype TEXT,"
				+ "url TEXT,"
				+ "data BLOB,"
				+ "FOREIGN KEY (message_id) REFERENCES messages(_id) ON DELETE CASCADE"
				+ ");");

		// Both foreign keys cascade, so deleting a message or an attachment also deletes its
		// previews. deletePreview relies on this when it removes a whole message.
		db.execSQL("CREATE TABLE previews ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "message_id INTEGER,"
				+ "generated INTEGER,"
				+ "preview_type TEXT,"
				+ "link TEXT,"
				+ "attachment_id INTEGER,"
				+ "preview_data BLOB,"
                + "file_name TEXT,"
				+ "FOREIGN KEY (message_id) REFERENCES messages(_id) ON DELETE CASCADE,"
				+ "FOREIGN KEY (attachment_id) REFERENCES attachments(_id) ON DELETE CASCADE"
				+ ");");

		// UNIQUE(group_id, invi_uid) allows at most one row per user in each group.
		db.execSQL("CREATE TABLE group_members(_id INTEGER PRIMARY KEY AUTOINCREMENT,group_id VARCHAR,invi_uid VARCHAR,phone_number VARCHAR,UNIQUE(group_id, invi_uid)); CREATE INDEX group_id ON group_members (_id ASC);");
		
		db.execSQL("CREATE TABLE users(_id INTEGER PRIMARY KEY AUTOINCREMENT,user_id VARCHAR," +
				"phone_number VARCHAR,display_name VARCHAR, cover_photo_uri VARCHAR, UNIQUE(user_id)); CREATE INDEX user_id ON users (_id ASC);");
		
		// Shared with onUpgrade's version-39 step, so new and upgraded databases get the same
		// contacts tables and view.
		createV39(db);
	}
	
	 @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if(!db.isReadOnly()) {
            // Enable foreign key constraints
        	db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }
	
	/**
	 * Passes true, so an incoming message raises its thread's unread count.
	 */
	public long saveMessage(MessageDescriptor message) {
		return saveMessage(message, true);
	}

    /**
     * Builds an unsaved thread for a message whose thread does not exist yet. For addresses of the
     * form "group_<n>" it parses n as the group id and fills in owner, titles and members from
     * GroupUtil.fetchGroupInfo. For example, "group_42" splits into "" and "42", giving group id
     * 42. A non-numeric suffix throws NumberFormatException up to saveMessage, which catches it
     * and returns -1. It is called while saveMessage's transaction is open.
     */
    private ThreadDescriptor createNewThreadByIncomingMessage(MessageDescriptor message) {
        ThreadDescriptor thread = new ThreadDescriptor(message.getMessageChannel());

        // group details are fetched for every message type except NewGroupMessage.
        if ((message.getType().compareTo(MessageDescriptor.MessageType.NewGroupMessage) != 0)) {
            // Stays null for addresses without the group prefix, which skips the group lookup and
            // returns a plain one-to-one thread.
            Integer groupId = null;
            String address =  message.getMessageChannel().getAddress();
            if (address.startsWith("group_")) {
                groupId = Integer.valueOf(address.split("group_")[1]);
                thread.setGroupId(groupId);
            }

            if (groupId != null) {
                try {
                    JSONObject groupInfoObj = GroupUtil.fetchGroupInfo(groupId.toString(), InviApplication.getInstance().getServerRequestFactory());
                    // getInt and getString throw JSONException when a key is missing. The catch
                    // below then returns the thread with only its group id set: no owner, titles
                    // or members.
                    Integer ownerId = groupInfoObj.getInt("ownerId");
                    String displayName = groupInfoObj.getString("name");

                    // optJSONObject returns null instead of throwing when the key is absent, and
                    // that null is passed on to GroupUtil.addGroupMembers.
                    JSONObject members = groupInfoObj.optJSONObject("invited");
                    ArrayList<UserDescriptor> groupMemebers = GroupUtil.addGroupMembers(String.valueOf(groupId), members);

                    thread.setGroupOwner(ownerId);
                    thread.setChatTitle(displayName);
                    thread.setInboxTitle(displayName);
                    thread.setGroupMembers(groupMemebers);
                } catch (JSONException jsonE) {
                    jsonE.printStackTrace();
                }
            }
        }
        return thread;
    }

	/**
	 * Returns the thread id on success, the negative result of the message insert (ALREADY_EXISTS)
	 * when the message row can't be added, or -1 after any exception. An early return inside the
	 * try skips setTransactionSuccessful, so endTransaction rolls back. On the new-thread path
	 * that also undoes the thread row inserted just before.
	 */
	public synchronized long saveMessage(MessageDescriptor message, final boolean increaseUnreadMessageCount) {

        SQLiteDatabase db = this.getWritableDatabase();
		// One transaction covers the thread insert or update and the message and preview inserts.
		// The nested calls reuse the same writable connection, so they all join it.
		db.beginTransaction();
		long threadId;
		try {
            final MessageChannel messageChannel = message.getMessageChannel();
            // -1 marks a message whose thread is not known yet; in that case it is looked up by
            // the channel's address or thread uuid.
            threadId = message.getThreadId();
			
            // check if the thread exists:
			if (threadId == -1)
				threadId = resolveThreadId(messageChannel);

            final ThreadDescriptor thread;
            // loadThreadById returns null when the row is gone or its address is empty. The
            // thread.update calls below then throw, and the catch turns that into -1.
            if (threadId != -1)
                thread = loadThreadById(threadId);
            else
                thread = createNewThreadByIncomingMessage(message);

			// attach the message to the resolved thread:
            if (threadId != -1)
                message.setThreadId(threadId);

            // The incoming address is applied to the thread before the message itself, so
            // thread.update(message) below sees the updated descriptor.
            MessageAddressDescriptor incomingMessageAddress = message.getIncomingMessageAddress();

			if (incomingMessageAddress != null) {
				thread.update(incomingMessageAddress);
				if (messageChannel.getType() == MessageDescriptor.MessageChannelType.INVI) {
				}
			}

			if (threadId != -1) {
                // For an existing thread the message is inserted first, so a duplicate stops here
                // before the thread's snippet, unread count or last_modified change.
                long messageId = saveMessage(threadId, message);

				if (messageId < 0)
					return messageId;

                if (messageId >= 0) {
                    thread.update(message);
                    // The unread count rises only when the caller asks for it and the message is
                    // incoming. Outgoing messages never raise it.
                    threadId = saveOrUpdateThread(thread, message, increaseUnreadMessageCount && message.isIncoming());
                }
			}
			else {
				// For a new thread the thread row must be inserted first, because the message row
				// needs its id for thread_id.
				thread.update(message);
				threadId = saveOrUpdateThread(thread, message, increaseUnreadMessageCount && message.isIncoming());

                long messageId = saveMessage(threadId, message);

				if (messageId < 0)
					return messageId;
			}

            db.setTransactionSuccessful();
		}
		catch (Exception ex) {
			// Any failure is logged and reported as -1. endTransaction in the finally block then
			// rolls back the thread and message writes.
			Logger.e(TAG, ex);
			threadId = -1;
		}
		finally {
			db.endTransaction();
		}
		return threadId;
	}

    /**
     * Updates only the snippet of a thread that already exists; it never creates a thread. Returns
     * false when no thread resolves, the row can't be loaded, or the thread write fails. Every
     * early return leaves the transaction unmarked, so nothing is committed.
     */
    public synchronized boolean saveMessageSnippetToThread(MessageDescriptor message) {
        boolean success = false;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            final MessageChannel messageChannel = message.getMessageChannel();
            long threadId = message.getThreadId();

            // check if the thread exists:
            if (threadId == -1)
                threadId = resolveThreadId(messageChannel);

            if (threadId == -1)
                return success;

            ThreadDescriptor thread = loadThreadById(threadId);
            if (thread == null) {
                return success;
            }

            // attach the message to the resolved thread:
            message.setThreadId(threadId);

            thread.updateSnippet(message);
            // A null message leaves last_modified untouched, and false leaves the unread count
            // unchanged, so only snippet-related columns move.
            long newThreadId = saveOrUpdateThread(thread, null, false);
            if (newThreadId == -1) {
                return success;
            }

            db.setTransactionSuccessful();
            success = true;
        }
        catch (Exception ex) {
            Logger.e(TAG, ex);
        }
        finally {
            db.endTransaction();
        }

        return success;
    }

    /**
     * Looks up the message's thread id, stores it on the message, and applies the incoming address
     * and, for an unknown thread, the message to an in-memory descriptor. Returns the resolved id
     * or -1. Within this method the database is only read; no thread row is inserted or updated.
     */
    public synchronized long updateThreadFromMessage(MessageDescriptor message) {
        long threadId = -1;

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            final MessageChannel messageChannel = message.getMessageChannel();
            threadId = message.getThreadId();

            // check if the thread exists:
            if (threadId == -1)
                threadId = resolveThreadId(messageChannel);

            final ThreadDescriptor thread;
            if (threadId != -1)
                thread = loadThreadById(threadId);
            else
                thread = new ThreadDescriptor(message.getMessageChannel());

            // attach the message to the resolved thread:
            if (threadId != -1)
                message.setThreadId(threadId);

            MessageAddressDescriptor incomingMessageAddress = message.getIncomingMessageAddress();

            if (incomingMessageAddress != null) {
                thread.update(incomingMessageAddress);
                if (messageChannel.getType() == MessageDescriptor.MessageChannelType.INVI) {
                }
            }

            if (threadId == -1) {
                thread.update(message);
            }

            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            Logger.e(TAG, ex);
            threadId = -1;
        }
        finally {
            db.endTransaction();
        }
        return threadId;
    }

	/**
	 * Builds the message row and inserts it. On success it records the new id and thread id on the
	 * message and inserts each preview. Returns the new row id, or ALREADY_EXISTS when the insert
	 * conflicts or fails. It opens no transaction of its own, so only the synchronized saveMessage
	 * wraps it in one.
	 */
	public long saveMessage(long threadId, MessageDescriptor message) {
		final MessageChannel messageChannel = message.getMessageChannel();

		ContentValues values = new ContentValues();
        // An id already set on the message (not -1) is written explicitly; otherwise AUTOINCREMENT
        // assigns one.
        long id = message.getId();
        if (id != -1) {
            values.put("_id", id);
        }
		values.put("thread_id", threadId);
		values.put("message_uuid", message.getMessageUuid());
		values.put("outgoing", message.isOutgoing() ? 1 : 0);
		values.put("creation_date", message.getCreationTime());
		// Enums are stored by name() and read back with valueOf in loadAllMessages, so renaming a
		// constant makes older rows fail to load.
		values.put("delivery_status", message.getDeliveryStatus().name());
		values.put("message_type", message.getType().name());
		values.put("flags", message.getFlags());
		values.put("sender_username", message.getSenderUsername());
        values.put("searchable_content", message.getSearchableContent());
		values.put("message_data", message.toDatabaseBlob());
		values.put("channel", messageChannel.getType());
		values.put("channel_address", messageChannel.getAddress());
		// An unset external id (-1) is stored as NULL. UNIQUE(thread_id, message_external_id) never
		// counts two NULLs as equal, so any number of id-less messages fit in one thread.
		values.put("message_external_id", message.getExternalId() == (-1) ? null : message.getExternalId());
		// local_transient_id is written as given; loadAllMessages restores it from the joined row.
		values.put("local_transient_id", message.getLocalTransientId());
		// A duplicate message_uuid, or a repeated external id in the same thread, makes this
		// return ALREADY_EXISTS instead of throwing.
		long messageId = insertIfDoesntExist("messages", values);

        // savePreview's boolean result is ignored, so a preview that fails to serialize does not
        // change the returned message id.
        if (messageId >= 0) {
            // insert was successful, now we can update the object passed in.
            message.setId(messageId);
            message.setThreadId(threadId);
            id = message.getId();

            final PreviewDescriptor[] previews = message.getPreviews();
            if (previews != null) {
                for (PreviewDescriptor preview : previews) {
                    savePreview(id, preview);
                }
            }
        }
	
		return messageId;
	}
	
	/**
	 * CONFLICT_FAIL raises the constraint error as an SQLException. The empty catch turns that,
	 * and any other SQLException, into ALREADY_EXISTS (-2), so callers treat every failed insert
	 * as "already there".
	 */
	private long insertIfDoesntExist(String table, ContentValues values) {
		long insertId = ALREADY_EXISTS;		
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			insertId = db.insertWithOnConflict(table, null, values,  SQLiteDatabase.CONFLICT_FAIL);
		} catch (SQLException ex) {	}
		return insertId;
	}
	
	@SuppressWarnings("unused")
	private long insertOrReplace(String table, ContentValues values) {
		long insertId = -1;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			insertId = db.insertWithOnConflict(table, null, values,  SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLException ex) {
			Logger.e(TAG, ex);
		}
		return insertId;
	}
	
	/**
	 * Inserts a preview row under the given message id and records the new id and message id on
	 * the preview. db.insert logs an insert failure and returns -1 rather than throwing, so the
	 * preview's id can end up as -1 while this still returns true. Only an IOException from
	 * toByteArray gives false, and a null preview throws.
	 */
	private boolean savePreview(long messageId, PreviewDescriptor preview) {		
		if (preview == null) {
			throw new IllegalArgumentException("null preview");
		}
		
		boolean success = true;
		try {
			ContentValues values = new ContentValues();
			values.put("preview_data", preview.toByteArray());
			values.put("message_id", messageId);
			values.put("generated", preview.isGenerated() ? 1 : 0);
			values.put("preview_type", preview.getType().name());
            values.put("file_name", preview.getImageFileName());
			SQLiteDatabase db = this.getWritableDatabase();
			long newId = db.insert("previews", null, values);
			preview.setId(newId);
			preview.setMessageId(messageId);
		}
		catch (IOException ex) {
			Logger.e(TAG, ex);
			success = false;
		}
		return success;
	}

    /**
     * A preview without an id (-1) is inserted under its message's id, so the message must be
     * saved first; otherwise this throws. A preview with an id has only generated, file_name and
     * preview_data rewritten; its type and message_id stay as stored. An IOException from
     * toByteArray escapes on the update path but is caught inside savePreview on the insert path.
     */
    public void saveOrUpdatePreview(PreviewDescriptor preview) throws IOException {
        if (preview == null) {
            throw new IllegalArgumentException("null preview");
        }
        Logger.d(TAG, "saveOrUpdatePreview: "+preview);

        final long previewId = preview.getId();
        if (previewId == -1) {
            Logger.d(TAG, "preview has no id yet");
            // getMessage() must be non-null here; the id check comes after this dereference.
            long messageId = preview.getMessage().getId();
            if (messageId == -1) {
                throw new IllegalArgumentException("Cannot save a preview without a messageId");
            }
            savePreview(messageId, preview);
        } else {
            Logger.d(TAG, "preview id is: "+previewId);
            ContentValues values = new ContentValues();
            values.put("generated", preview.isGenerated() ? 1 : 0);
            values.put("file_name", preview.getImageFileName());
            values.put("preview_data", preview.toByteArray());
            SQLiteDatabase db = this.getWritableDatabase();
            db.update("previews",
                    values,
                    UPDATE_PREVIEW_TABLE_BY_ID_WHERE,
                    new String[] {
                            String.valueOf(previewId)
                    }
            );
        }
    }

    /**
     * Resolves the thread id, by group id for group threads and by message channel otherwise.
     * @param thread with valid message channel details.
     * @return the thread id.
     */
    public long resolveThreadId(ThreadDescriptor thread)
    {
        // The id found here is cached on the thread through setId. A -1 result is cached as well,
        // and since -1 fails the check above, the next call repeats the lookup.
        long threadId = thread.getId();
        if (threadId != -1)
            return threadId;

        if (thread.isGroup())
            threadId = resolveThreadIdByGroupId(thread.getGroupId());
        else
            threadId = resolveThreadId(thread.getDefaultMessageChannel());

        thread.setId(threadId);
        return threadId;
    }
	
	/**
	 * Returns an empty list without querying messages when the thread has no row; otherwise it
	 * loads with no delivery-status filter.
	 */
	public ArrayList<MessageDescriptor> loadAllMessages(ThreadDescriptor thread, long dateBefore, int limit) {
		long id = resolveThreadId(thread);
		if (id == -1)
			return new ArrayList<MessageDescriptor>();

		return loadAllMessages(id, null, dateBefore, limit);
	}
	
	/**
	 * queryNumEntries always returns a count, so the initial -1 is always overwritten. Example:
	 * thread 7 and fromDate 1000 count rows with thread_id=7 AND creation_date>1000.
	 */
	public long getMessageCountSince(long threadId, long fromDate) {
		long count = -1;
		 SQLiteDatabase db = this.getReadableDatabase();
		
		 count = queryNumEntries(db, "messages", QUERY_MESSAGE_COUNT_SINCE, new String[]{Long.toString(threadId), Long.toString(fromDate)});
			
		return count;
	}
	
	
	/**
	 * The table name and selection are concatenated into the SQL and only selectionArgs are bound.
	 * With a null or empty selection no WHERE clause is added and every row is counted.
	 */
	public static long queryNumEntries(SQLiteDatabase db, String table, String selection, String[] selectionArgs) {
	    String s = "select count(*) from " + table
	            + (!TextUtils.isEmpty(selection) ? " where " + selection : "");
	    return DatabaseUtils.longForQuery(db, s, selectionArgs);
	}

	/*
	 * Returns the messages of the given thread together with their previews,
	 * in ascending date order. Optionally filtered by delivery status and by
	 * creation date before dateBefore (if > 0); when dateBefore or limit is
	 * set, only the latest limit messages (if > 0) are returned.
	 */
	public ArrayList<MessageDescriptor> loadAllMessages(long threadId, MessageDescriptor.MessageDeliveryStatus deliveryStatus, long dateBefore, int limit) {
		// The WHERE text is built by concatenation, since all three parts are numbers or enum
		// names. Example: threadId 7, dateBefore 5000, limit 20 gives "thread_id=7 AND
		// creation_date<5000", sorted descending with LIMIT 20 and then reversed to ascending.
		Logger.d(TAG, "loadAllMessages threadId=" + threadId);

		ArrayList<MessageDescriptor> messageList = new ArrayList<MessageDescriptor>();

		SQLiteDatabase db = getReadableDatabase();
		StringBuilder where = new StringBuilder();
		if (threadId != -1) {
			where.append("thread_id");
			where.append('=');
			where.append(threadId);
		}

		if (dateBefore > 0) {
			if (where.length() > 0)
				where.append(" AND ");
			where.append("creation_date");
			where.append('<');
			where.append(dateBefore);
		}

		// The status enters the SQL as a quoted enum name. That holds only because name() values
		// are plain identifiers.
		if (deliveryStatus != null) {
			if (where.length() > 0)
				where.append(" AND ");
			where.append("delivery_status");
			where.append("='");
			where.append(deliveryStatus.name());
			where.append("'");
		}

		// LIMIT counts joined rows, not messages. A message with three previews takes three of the
		// limit's rows, so fewer than limit messages can come back.
		String limitString = limit > 0 ? Integer.toString(limit) : null;
		boolean reverse = dateBefore > 0 || limit > 0;
		String sortString = reverse ? MESSAGE_SORT_DESC : MESSAGE_SORT_ASC;
		Cursor cursor = null;
		try {
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(LOAD_ALL_MESSAGES_TABLES);
			builder.appendWhere(where.toString());
			long timestamp = System.currentTimeMillis();
			// Every cursor index read below (0 message id, 1 thread id, 3 outgoing, 13 preview id,
			// 19 preview data and so on) depends on the column order of
			// DatabaseTables.MESSAGES_JOIN_PREVIEWS_PROJECTION.
			cursor = builder.query(db, DatabaseTables.MESSAGES_JOIN_PREVIEWS_PROJECTION, null, null, null, null, sortString, limitString);
			Logger.i(TAG, "query took " + (System.currentTimeMillis() - timestamp) + " millis. cursor has: "+cursor.getCount()+" rows.");

			// With no rows the thread is never loaded and the empty list is returned.
			if (!cursor.moveToFirst()) {
				return messageList;
			}

			MessageDescriptor msg = null;
			String threadName = "";
			// The thread's chat title, or its inbox title when that is blank, is the fallback
			// display name for incoming senders who have no contact name.
			ThreadDescriptor chatThread = loadThreadById(threadId);
			if (chatThread != null) {
                threadName = chatThread.getChatTitle();
				if (StringUtils.isBlank(threadName))
					threadName = chatThread.getInboxTitle();
			}

			// Collects the previews of the message being built. They are flushed onto it when a
			// row with a different message id arrives, so the joined rows of one message must come
			// consecutively.
			ArrayList<PreviewDescriptor> previews = new ArrayList<PreviewDescriptor>();
			do {
				try {
                    long messageId = cursor.getLong(0);

					// A new message starts when the first row arrives or the message id changes.
					// Later rows with the same id only add previews.
					if (msg == null || msg.getId() != messageId) {

						// Flushes the finished message's previews before msg is replaced.
						if (previews.size() > 0) {
							PreviewDescriptor[] previewsArray = new PreviewDescriptor[previews.size()];
							previews.toArray(previewsArray);
							msg.setPreviews(previewsArray);
							previews.clear();
						}

						byte[] messageData = cursor.getBlob(9);
						MessageDescriptor.MessageType messageType = MessageDescriptor.MessageType.valueOf(cursor.getString(6));
						boolean isOutgoing = (cursor.getInt(3) == 1) ? true : false;
						// Outgoing messages get no sender name, so the display-name lookup below
						// runs only for incoming ones.
						String senderName = isOutgoing ? null : cursor.getString(7);
						long messageThreadId = cursor.getLong(1);

						String channelAddress = cursor.getString(12);
						MessageChannel messageChannel = null;
						if (channelAddress != null) {
							messageChannel = MessageChannel.create(channelAddress);
						}


                        // MessageFactory builds the concrete message from its type, blob, sender
                        // and channel. Fields stored in their own columns are then set from the
                        // row.
                        msg = MessageFactory.createMessage(messageType, messageData, senderName, messageChannel);

						msg.setThreadId(messageThreadId);

						msg.setId(messageId);
						msg.setCreationTime(cursor.getLong(4));
						msg.setDeliveryStatus(MessageDescriptor.MessageDeliveryStatus.valueOf(cursor.getString(5)));
                        msg.setFlags(cursor.getInt(10));

						msg.setLocalTransientId(cursor.getLong(20));
						// A NULL message_external_id (stored for -1 by saveMessage) reads back
						// through getLong as 0.
						msg.setExternalId(cursor.getLong(21));


						// Display name order: contacts lookup by sender id, then a fixed name for
						// sender id "28", then the thread title, then "UNKNOWN". A null sender
						// makes compareTo throw; the per-row catch below logs it and the message
						// is not added.
						if (!msg.isOutgoing()) {
							String senderDisplayName = getInviUserDisplayNameByUserId(msg.getSenderUsername());
							if (StringUtils.isBlank(senderDisplayName)) {
								if(msg.getSenderUsername().compareTo("28")==0)
									senderDisplayName ="invi Team";
								else {
									senderDisplayName = StringUtils.isBlank(threadName) ? "UNKNOWN" : threadName;
								}
							}

							msg.setSenderDisplayName(senderDisplayName);
						}
						messageList.add(msg);
					}
					// NULL here means the LEFT JOIN found no preview for this message row.
					byte[] previewData = cursor.getBlob(19);
					if (previewData != null) { 																						// add preview data, if exists


                        long previewId = (cursor.getLong(13));
                        PreviewDescriptor.PreviewType previewType = PreviewDescriptor.PreviewType.valueOf(cursor.getString(16));

						// The preview is built against the current msg, so it belongs to the
						// message whose id matched this row.
						PreviewDescriptor preview = PreviewDescriptor.fromByteArray(msg,
                                previewType, previewData);

						preview.setId(previewId);

						preview.setMessageId(messageId);
						preview.setGenerated(cursor.getInt(15) == 1);
                        preview.setImageFileName(cursor.getString(22));
						previews.add(preview);
					}
				}
				catch (Exception ex) {
					Logger.e(TAG, ex);
				}

			} while (cursor.moveToNext());

			// Attaches the previews of the last message, which no later id change would flush.
			// When the last message has none it gets an empty array.
			PreviewDescriptor[] previewsArray = new PreviewDescriptor[previews.size()];
			previews.toArray(previewsArray);
			msg.setPreviews(previewsArray);
			// Restores ascending order after a descending query, so callers always get oldest
			// first.
			if (reverse)
				Collections.reverse(messageList);
		}
		catch (Exception ex) {
			Logger.e(TAG, ex);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}

		return messageList;
	}


    /**
     * Upserts each user into contacts within one transaction. It inserts while ignoring conflicts,
     * then updates the row matched by user id, or by phone when the user id is blank. An exception
     * stops the loop and skips setTransactionSuccessful, so the whole batch rolls back.
     */
    public void insertUsers(List<UserDescriptorProto> userDescriptors) {
        final SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        try {
            database.beginTransaction();
            // One ContentValues is reused and cleared for each user so that values from the
            // previous user don't carry over.
            ContentValues contentValues = new ContentValues();
            for (UserDescriptorProto userDescriptor : userDescriptors) {
                String phoneNumberNotNormalized = null;
                // The non-normalized phone is stored when present; the normalized one is only the
                // fallback. The phone-based match below still uses the normalized number.
                if  (userDescriptor.getPhoneNumberNotNormalized() != null) {
                    phoneNumberNotNormalized = userDescriptor.getPhoneNumberNotNormalized();
                } else {
                    phoneNumberNotNormalized = userDescriptor.getPhoneNumber();
                }

                Log.d(TAG, "inserting/updating invi user "+phoneNumberNotNormalized+" to the DB");

                contentValues.clear();
                // Blank fields are left out, so the update below never overwrites a stored
                // non-blank value with a blank one.
                addValueIfNotNull(contentValues, "invi_uuid", userDescriptor.getUserName());
                addValueIfNotNull(contentValues, "phone_number", phoneNumberNotNormalized);
                addValueIfNotNull(contentValues, "display_name", userDescriptor.getDisplayName());
                // lookup_key receives the current time in milliseconds on every insert or update.
                contentValues.put("lookup_key", System.currentTimeMillis());

                String where;
                String[] whereargs;

                if (StringUtils.isBlank(userDescriptor.getUserName())) {
                    where = String.format("%s = ?", "phone_number");
                    whereargs = new String[]{userDescriptor.getPhoneNumber()};
                } else {
                    where = String.format("%s = ?", "invi_uuid");
                    whereargs = new String[]{userDescriptor.getUserName()};
                }

                // CONFLICT_IGNORE skips the insert when the phone number already exists or a NOT
                // NULL column such as display_name is missing. Example: a row with phone P and
                // name "A", then an entry with phone P and name "B": the insert is ignored and the
                // update sets the name to "B".
                database.insertWithOnConflict("contacts", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                // When no row carries this user id or phone, nothing is updated and the result is
                // whatever the insert added, if anything.
                database.update("contacts", contentValues, where, whereargs);
            }
            database.setTransactionSuccessful();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // inTransaction guards against ending a transaction that beginTransaction never opened
            // because it threw.
            if (database != null && database.inTransaction())
                database.endTransaction();
        }
    }

    /**
     * Skips blank strings (empty or whitespace), not only null. The boolean result is not used by
     * insertUsers.
     */
    private boolean addValueIfNotNull(ContentValues contentValues, String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            contentValues.put(key, value);
            return true;
        } else {
            return false;
        }
    }


    /**
     * The email and cover photo copied here are not written by insertUsers, which stores only user
     * id, phone, display name and lookup key.
     */
    public void insertUser(UserDescriptor userDescriptor) {
        UserDescriptorProto udp = new UserDescriptorProto();
        udp.setUserName(userDescriptor.username);
        udp.setPhoneNumber(userDescriptor.phone);
        udp.setPhoneNumberNotNormalized(userDescriptor.phoneNumberNotNormalized);
        udp.setDisplayName(userDescriptor.displayName);
        udp.setEmail(userDescriptor.email);
        udp.setCoverPhotoUri(userDescriptor.getDefaultContactCoverPhotoUri());

        List<UserDescriptorProto> users = new ArrayList<UserDescriptorProto>();
        users.add(udp);
        insertUsers(users);
    }

    public void insertUser(UserDescriptorProto user) {
        List<UserDescriptorProto> users = new ArrayList<UserDescriptorProto>();
        users.add(user);
        insertUsers(users);
    }

    /**
     * Returns the phone number itself when no contact matches or the stored name is blank.
     */
    public String getDisplayNameByPhone(final String phoneNumber) {
        final SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = null;
        String displayName = phoneNumber;
        try {
            String[] projection = new String[] {
                    "display_name"
            };

            String where = String.format("%s = ?", "phone_number");
            String[] whereargs = new String[]{phoneNumber};

            cursor = database.query("contacts", projection, where, whereargs, null, null, null);

            if (cursor.moveToFirst()) {
                final int _idIndex = cursor.getColumnIndex("display_name");
                final String disp = cursor.getString(_idIndex);
                if (StringUtils.isNotBlank(disp)) {
                    displayName = disp;
                }
            }
        }  finally {
            if (cursor != null)
                cursor.close();
        }

        return displayName;
    }

    /**
     * Returns null when no contact has this user id, and the contact's phone number when its
     * display name is blank.
     */
    public String getInviUserDisplayNameByUserId(final String userId) {
        final SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();

        Cursor cursor = null;
        String displayName = null;
        try {
            String[] projection = {
                    "display_name",
                    "phone_number"
            };

            String where = String.format("%s = ?", "invi_uuid");
            String[] whereargs = new String[]{userId};

            cursor = database.query("contacts", projection, where, whereargs, null, null, null);

            if (cursor.moveToFirst()) {
                int _idIndex = cursor.getColumnIndex("display_name");
                displayName = cursor.getString(_idIndex);
                if (StringUtils.isBlank(displayName)) {
                    _idIndex = cursor.getColumnIndex("phone_number");
                    displayName = cursor.getString(_idIndex);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return displayName;
    }

    /**
     * Returns null when no contact carries this user id.
     */
    public String getInviUserPhoneNumberByUserId(final String userId) {
        final SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();

        Cursor cursor = null;
        String phoneNumber = null;
        try {
            String[] projection = {
                    "phone_number"
            };

            String where = String.format("%s = ?", "invi_uuid");
            String[] whereargs = {
                    userId
            };

            cursor = database.query("contacts",
                    projection,
                    where,
                    whereargs,
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                int _idIndex = cursor.getColumnIndex("phone_number");
                phoneNumber = cursor.getString(_idIndex);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return phoneNumber;
    }

        /**
         * No limit, no date bound, and no row-count reporting.
         */
        public ArrayList<ThreadDescriptor> loadAllThreads() {
		return loadAllThreads(0, 0, null);
	}

    /**
     * Unlike getDisplayNameByPhone, this returns null when no contact matches and the number only
     * when the stored name is blank.
     */
    private String displayNameFromNumber(String phoneNumber) {
        final SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();

        Cursor cursor = null;
        String result = null;
        try {
            String[] projection = {
                    "display_name"
            };

            String where = String.format("%s = ?", "phone_number");
            String[] whereargs = new String[]{phoneNumber};

            cursor = database.query("contacts", projection, where, whereargs, null, null, null);

            if (cursor.moveToFirst()) {
                final int column = cursor.getColumnIndex("display_name");
                result = cursor.getString(column);
                if (StringUtils.isBlank(result)) {
                    result = phoneNumber;
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Replaces the thread's members with the group_members rows for its group id, naming each one
     * from contacts. Returns true only when at least one member row exists; with none the thread's
     * members stay as they were. A thread without a group id throws at getGroupId().toString().
     */
    public boolean resolveThreadGroupMembers(ThreadDescriptor thread) {
        final SQLiteDatabase database = getInstance().getReadableDatabase();
        Cursor cursor = null;

        boolean success = false;
        if (database != null) {
            try {

                String where = "group_id = ?";
                String[] whereargs = new String[]{thread.getGroupId().toString()};

                cursor = database.query("group_members",
                        DatabaseTables.GroupMembersTable.PROJECTION_ALL,
                        where,
                        whereargs,
                        null,
                        null,
                        null);

                if (null != cursor && cursor.moveToFirst()) {
                    final int columnId_userid = cursor.getColumnIndex("invi_uid");
                    final int columnId_phone = cursor.getColumnIndex("phone_number");
                    ArrayList<UserDescriptor> result = new ArrayList<>();
                    do {
                        UserDescriptor ud = new UserDescriptor();
                        ud.username = cursor.getString(columnId_userid);
                        ud.phone = cursor.getString(columnId_phone);

                        // A member with no user id is named by phone number; one with a user id is
                        // named by user id and may get null back.
                        if (StringUtils.isBlank(ud.username)) {
                            ud.displayName = displayNameFromNumber(ud.phone);
                        } else {
                            ud.displayName = getInviUserDisplayNameByUserId(ud.username);
                        }

                        result.add(ud);
                    } while (cursor.moveToNext());
                    success = true;
                    thread.setGroupMembers(result);
                }
            } finally {
                if (null != cursor)
                    cursor.close();
            }
        }

        return success;
    }

    public static String getDataBaseName() {
        return DATABASE_NAME;
    }

	
	/**
	 * Lists threads newest-first, optionally only those modified before the given time and at most
	 * limit rows. itemsLoaded receives the raw row count before archived, hidden and inactive
	 * threads are dropped. Example: limit 20 with 3 archived rows gives itemsLoaded 20 and a list
	 * of 17.
	 */
	public ArrayList<ThreadDescriptor> loadAllThreads(int limit, long before, IntegerReference itemsLoaded) {
		Logger.d(TAG, "loadAllThreads");
		ArrayList<ThreadDescriptor> threadsList = new ArrayList<>();
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = null;
		try {
			String where = before > 0 ? "last_modified<" + before : null;
			String limitString =  limit <= 0 ? null : Integer.toString(limit);
			cursor = db.query("threads", DatabaseTables.ThreadTable.PROJECTION_ALL, where,
                    null, null, null,  "last_modified DESC", limitString);

			if (!cursor.moveToFirst())
				return threadsList;

			if (itemsLoaded != null) {
				itemsLoaded.set(cursor.getCount());
			}

			do {
				ThreadDescriptor thread = createThreadFromCursor(cursor);
				// continue inside do-while jumps to the moveToNext condition, so skipped rows
				// still advance the cursor. A non-group thread with last_modified 0 or less counts
				// as inactive; group threads are kept without that check.
				if (thread == null || thread.isArchived() || thread.isHidden() || (thread.getLastModifiedDate() <= 0 && !thread.isGroup()))	// skip archived, hidden and inactive threads
					continue;
				threadsList.add(thread);
			}
			while (cursor.moveToNext());
		}
		catch (Exception ex) {
			Logger.e(TAG, ex);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		return threadsList;
	}


    /**
     * Uses the same filters as loadAllThreads but over group threads only. An
     * IllegalArgumentException from one row is caught here so the remaining rows still load.
     */
    public ArrayList<ThreadDescriptor> loadAllGroupThreads() {
        Logger.d(TAG, "loadAllThreads");
        ArrayList<ThreadDescriptor> threadsList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = null;
        try {
        cursor = db.query("threads",
                DatabaseTables.ThreadTable.PROJECTION_ALL,
                RESOLVE_GROUP_THREADS,
                null,
                null,
                null,
                "last_modified DESC",
                null);


        if (cursor.moveToFirst()) {
            do {
                try {
                    ThreadDescriptor thread = createThreadFromCursor(cursor);
                    if (thread == null || thread.isArchived() || thread.isHidden() || (thread.getLastModifiedDate() <= 0 && !thread.isGroup()))    // skip archived, hidden and inactive threads
                        continue;
                    threadsList.add(thread);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        } catch (Exception ex) {
            Logger.e(TAG, ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return threadsList;
    }


    /**
     * Returns null when no row has this id or the row's channel address is empty. Query exceptions
     * are not caught and reach the caller.
     */
    public ThreadDescriptor loadThreadById(long threadId) {
		Logger.d(TAG, "loadThreadById: " + threadId);
		
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.query("threads", DatabaseTables.ThreadTable.PROJECTION_ALL, "_id="+threadId, null, null, null, null);

            if (!cursor.moveToFirst())
                return null;

            ThreadDescriptor thread = createThreadFromCursor(cursor);
            return thread;
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Reads columns by position in DatabaseTables.ThreadTable.PROJECTION_ALL, with index 1 as the
	 * default channel address. Without that address the row is logged and null is returned. For a
	 * group thread it also queries group_members and contacts through getInstance, so loading n
	 * group threads runs at least n more queries.
	 */
	public static ThreadDescriptor createThreadFromCursor(Cursor cursor) {
		
        String defaultMessageChannelAddress = cursor.getString(1);
		if (defaultMessageChannelAddress == null || defaultMessageChannelAddress.isEmpty()) {
			Log.e(TAG, "createThreadFromCursor = "+cursor.getString(0)+" " +
																cursor.getString(1)+" " +
																cursor.getString(2)+" " +
																cursor.getString(3)+" " +
																cursor.getString(4)+" " +
																cursor.getString(5)+" " +
																cursor.getString(6)+" " +
																cursor.getString(7)+" " +
																cursor.getString(8)+" " +
																cursor.getString(9)+" " +
																cursor.getString(10)+" " +
																cursor.getString(11)+" " +
																cursor.getString(12)+" " +
																cursor.getString(13)+" " +
																cursor.getString(14)+" " +
                                                                cursor.getString(15)+" " +
                                                                cursor.getString(16)+" " +
																cursor.getString(17)+" " +
																cursor.getString(18)+" " +
																cursor.getString(19)
																);
			return null;
		}

        ThreadDescriptor thread = new ThreadDescriptor(defaultMessageChannelAddress);
        thread.setId(cursor.getLong(0));

        thread.setInboxTitle(cursor.getString(3));
        thread.setChatTitle(cursor.getString(4));
        thread.setLastModifiedDate(cursor.getLong(5));
        thread.setLastMessageSnippet(cursor.getString(6));
        thread.setUnreadMessageCount(cursor.getInt(7));

        thread.setLastSeenString(cursor.getString(8));

        thread.setLastSentMessageUuid(cursor.getString(9));
        thread.setLastAcknowledgedMesasgeUuid(cursor.getString(10));
        thread.setLastAcknowledgedMessageTimeString(cursor.getString(11));

        thread.setDraft(cursor.getString(12));
        thread.setCoverPhotoUri(cursor.getString(15));
        thread.setArchived(cursor.getInt(16) == 1);
        String gid = cursor.getString(17);
        // group_id is read as text and converted with Integer.valueOf, so a non-numeric value
        // throws NumberFormatException.
        thread.setGroupId(gid == null ? null : Integer.valueOf(gid));

        String cmca = cursor.getString(14);
		// The current channel is set only for a non-empty address; otherwise the descriptor's own
		// default stays.
		if (cmca != null && cmca.length() > 0) {
			thread.setCurrentMessageChannel(MessageChannel.create(cmca));
		}

        String groupOwner = cursor.getString(18);
        if (StringUtils.isNotBlank(groupOwner)) {
            thread.setGroupOwner(Integer.valueOf(groupOwner));
        }

        if (thread.isGroup()) {
            getInstance().resolveThreadGroupMembers(thread);
        }
        // Rows whose is_muted is NULL, for example after the version-40 column was added, read as
        // 0, which means not muted.
        thread.setIsMuted((cursor.getInt(19) == 1));

		return thread;
	}

	/**
	 * Returns the first thread with this group id, or -1 when there is none. A null groupId throws
	 * at toString.
	 */
	public long resolveThreadIdByGroupId(Integer groupId) {
		SQLiteDatabase db = getReadableDatabase();

		String[] whereParams = new String[] { groupId.toString() };
		Cursor cursor = null;
		long retVal = -1L;

		try {
			cursor = db.query("threads",
					DatabaseTables.ThreadTable.PROJECTION_ID,
                    RESOLVE_THREAD_WHERE_GROUP,
					whereParams,
					null,
					null,
					null);

			if (cursor != null && cursor.moveToFirst()) {
				retVal = cursor.getLong(cursor.getColumnIndex("_id"));
			}
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		return retVal;
	}
	
	public long resolveThreadId(MessageChannel channel) {
		SQLiteDatabase db = getReadableDatabase();
        String[] whereParams = new String[] { channel.getAddress(), channel.getThreadUuid() };
        Cursor cursor = null;
		long threadId = -1;
		
		try {
            cursor = db.query("threads",
                    DatabaseTables.ThreadTable.PROJECTION_ID,
                    RESOLVE_THREAD_WHERE,
                    whereParams,
                    null,
                    null,
                    null);
			
			// No matching row is reported as -1, the same value callers use for "thread not
			// created yet".
			if (!cursor.moveToFirst()) {
				Logger.d(TAG, "Couldn't find thread");
				return -1;
			}
            threadId = cursor.getLong(0);
			Logger.d(TAG, "Thread found! threadId=" + threadId);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		return threadId;
	}
	
	/**
	 * Finds the thread through the message's uuid, then writes the uuid and time; the time goes
	 * into a TEXT column. Returns true only when exactly one thread row changed. An unknown uuid
	 * logs a warning and returns false.
	 */
	public boolean updateThreadLastAcknowledgedMessage(String messageUuid, long timeAcknowledged) {

		boolean success = false;
		try {
		    long threadId = getThreadIdForMessageUuid(messageUuid);
			if (threadId == -1) {
				Logger.w(TAG, "updateThreadLastAcknowledgedMessage: no thread for messageUuid: " + messageUuid);
				return success;
			}

            ContentValues contentValues = new ContentValues();
            contentValues.put("last_acknowledged_message_uuid", messageUuid);
            contentValues.put("last_acknowledged_message_time", timeAcknowledged);
            SQLiteDatabase db = this.getWritableDatabase();
            int rowsUpdated = db.update("threads",
                    contentValues,
                    UPDATE_THREAD_LAST_ACKNOWLEDGED_MESSAGE,
                    new String[] {
                            Long.toString(threadId)
                    }
            );
            if (1 == rowsUpdated) {
                success = true;
            }
		}
		catch (Exception ex) {
			Logger.e(TAG, ex);
		}

		return success;
	}

	/**
	 * A null message leaves last_modified untouched, and false leaves the unread count unchanged.
	 */
	public long saveOrUpdateThread(ThreadDescriptor thread) {
		return saveOrUpdateThread(thread, null, false);
	}

	
	/**
	 * Ids of 0 or less are rejected. The in-memory flag is set before the write and stays set even
	 * if the update fails. Unarchiving also sets last_modified to now, so the thread sorts to the
	 * top of loadAllThreads and passes its inactive-thread filter.
	 */
	public synchronized boolean setArchived(ThreadDescriptor thread, boolean archived) {
		boolean success = false;
		try {
			final long threadId = thread.getId();
			if (threadId <= 0) {
				Logger.w(TAG, "Received a thread without ID");
				return false;
			}

            thread.setArchived(archived);

			ContentValues values = new ContentValues();
			values.put("archived", archived);
            if (!archived) {
                values.put("last_modified", System.currentTimeMillis());
            }

            SQLiteDatabase db = this.getWritableDatabase();
			if (db.update("threads", values, "_id="+threadId, null) > 0) {
				success = true;
			}
		}
		catch (Exception ex) {
			Logger.e(TAG, ex);
		}

		return success;
	}

    /**
     * Sets the unread count to 0 both in memory and in the row, and writes mute, draft, last seen,
     * titles and current channel. Without a current channel getType throws and nothing is written,
     * but the in-memory unread count has already been cleared.
     */
    public synchronized void savePostChatThreadParams(ThreadDescriptor thread) {
        try {
            final long threadId = thread.getId();
            if (threadId <= 0) {
                Logger.w(TAG, "Received a thread without ID");
                return;
            }

            Log.d("Refresh", "savePostChatThreadParams");
            ContentValues contentValues = new ContentValues();
            thread.setUnreadMessageCount(0);
            contentValues.put("unread_message_count", 0);
            contentValues.put("is_muted", thread.getIsMuted() ? 1 : 0);
            contentValues.put("draft", thread.getDraft());
            contentValues.put("last_seen", thread.getLastSeenTime());
            contentValues.put("chat_title", thread.getChatTitle());
            contentValues.put("inbox_title", thread.getInboxTitle());
            final MessageChannel messageChannel = thread.getCurrentMessageChannel();
            contentValues.put("message_channel_type", messageChannel.getType());
            contentValues.put("message_channel_address", messageChannel.getAddress());

            SQLiteDatabase db = this.getWritableDatabase();
            db.update("threads",
                    contentValues,
                    THREAD_BY_ID_WHERE,
                    new String[]{String.valueOf(threadId)}
            );
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * Writes only is_muted. A thread without a saved id (0 or less) is logged and skipped.
     */
    public synchronized void updateMuteStatus(ThreadDescriptor thread) {
        try {
            final long threadId = thread.getId();
            if (threadId <= 0) {
                Logger.w(TAG, "Received a thread without ID");
                return;
            }

            ContentValues values = new ContentValues();
            values.put("is_muted", thread.getIsMuted() ? 1 : 0);

            SQLiteDatabase db = this.getWritableDatabase();
            db.update("threads", values, "_id="+threadId, null);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * Clears the unread count in memory before writing it, so the descriptor shows 0 even if the
     * update throws.
     */
    public synchronized void resetThreadUnreadCount(ThreadDescriptor thread) {
        try {
            final long threadId = thread.getId();
            if (threadId <= 0) {
                Logger.w(TAG, "Received a thread without ID");
                return;
            }

            Log.d("Refresh", "resetThreadUnreadCount");
            ContentValues contentValues = new ContentValues();
            thread.setUnreadMessageCount(0);
            contentValues.put("unread_message_count", 0);

            SQLiteDatabase db = this.getWritableDatabase();
            db.update("threads", contentValues, "_id="+threadId, null);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }
	
	/**
	 * Builds one set of column values, then updates the thread's row when its id resolves and
	 * inserts a new row otherwise. Returns the thread id, the new row id, or -1 on failure. Titles
	 * and snippet are written only when present, so a blank value never erases a stored one.
	 * cover_photo_uri and last_sent_message_uuid are always written, even when null.
	 */
	private synchronized long saveOrUpdateThread(ThreadDescriptor thread, MessageDescriptor message, final boolean increaseUnreadMessageCount) {
		long id;
		Logger.d(TAG, "saveOrUpdateThread: " + thread);

		try {
            Log.d("Refresh", "saveOrUpdateThread");
			final SQLiteDatabase db = getWritableDatabase();

			ContentValues values = new ContentValues();

			if (thread.hasLastMessageSnippet()) {
				values.put("last_message_snippet", thread.getLastMessageSnippet());
			}
			if (StringUtils.isNotBlank(thread.getInboxTitle()))
				values.put("inbox_title", thread.getInboxTitle());
			if (StringUtils.isNotBlank(thread.getChatTitle()))
				values.put("chat_title", thread.getChatTitle());
			values.put("last_sent_message_uuid", thread.getLastSentMessageUuid());
			values.put("archived", thread.isArchived() ? 1 : 0);
            Integer groupOwner = thread.getGroupOwner();
            if (groupOwner != null) {
                values.put("group_owner", groupOwner);
            }
			
			final String uuid;
            // A group thread takes its uuid from the current channel when it has one; every other
            // thread uses its own uuid.
            if (thread.isGroup() && thread.getCurrentMessageChannel() != null) {
                uuid = thread.getCurrentMessageChannel().getThreadUuid();
            } else {
                uuid = thread.getUuid();
            }

			if (uuid != null) {
				values.put("thread_uuid", uuid);
			}

			final String coverPhotoUri  = thread.getCoverPhotoUri();
			values.put("cover_photo_uri", coverPhotoUri);


			MessageChannel messageChannel = thread.getCurrentMessageChannel();
			if (messageChannel != null) {

				values.put("message_channel_type", messageChannel.getType());
				values.put("message_channel_address", messageChannel.getAddress());

                // On the update path participants_id becomes the default channel address whenever
                // a current channel exists, group or not. Only the insert path below writes the
                // member string for groups.
                values.put("participants_id", thread.getDefaultMessageChannel().getAddress());
			}

            // The descriptor's count is raised before it is written. Example: a count of 2 in
            // memory becomes 3 both on the descriptor and in the row.
            if (increaseUnreadMessageCount) {
                thread.increaseUnreadMessageCount();
                values.put("unread_message_count", thread.getUnreadMessageCount());
            }

            values.put("is_muted", thread.getIsMuted() ? 1 : 0);

            // The id found here is also cached on the thread by resolveThreadId, so a later save
            // of the same descriptor updates instead of inserting.
            id = thread.getId();
			if (id == -1) {
				id = resolveThreadId(thread);
			}

			if (id != -1) {
				if (message != null) {
                    // last_modified follows the message's creation time, which is the order
                    // loadAllThreads sorts by.
                    values.put("last_modified", message.getCreationTime());
                }
                if (values.size() > 0) {
                    db.update("threads", values, "_id="+id,
                        null);
					Logger.d(TAG, "Updated thread with ID " + id);
				}
			}
			else {
				if (message != null) {
                    values.put("last_modified", message.getCreationTime());
                }
                values.put("group_id", thread.getGroupId());
                if (thread.isGroup()) {
                    values.put("participants_id", thread.getGroupMembersAsString());
                } else {
                    values.put("participants_id", thread.getDefaultMessageChannel().getAddress());
                }

				// db.insert returns -1 when the insert fails, and saveMessage then sees a missing
				// thread.
				id = db.insert("threads", null, values);
				Logger.d(TAG, "Created a new thread with ID " + id);
			}
		}
		catch (Exception ex) {
			Logger.e(TAG, ex);
			id = -1;
		}

		return id;
	}

	/**
	 * Returns true only when exactly one row changed. Without a snippet the values are empty,
	 * update throws IllegalArgumentException for empty values, and the catch returns false.
	 */
	public boolean updateThreadLastMessageSnippet(ThreadDescriptor thread) {
		boolean success = false;
		try {
            Log.d("Refresh", "updateThreadLastMessageSnippet");
			ContentValues values = new ContentValues();
			if (thread.hasLastMessageSnippet())
				values.put("last_message_snippet", thread.getLastMessageSnippet());

			SQLiteDatabase db = this.getWritableDatabase();
			if (db.update("threads",
                    values,
                    THREAD_BY_ID_WHERE,
                    new String[] {
                            Long.toString(thread.getId())
                    }) == 1) {
				success = true;
			}
		} catch (Exception ex) {
			Logger.e(TAG, ex);
		}
		return success;
	}


	public boolean updateDeliveryStatus(final MessageDescriptor message) {
		if (message == null)
			throw new IllegalArgumentException("message is null");

		// Writes only the delivery status, matched by message uuid; the row id is not used.
		return updateDeliveryStatus(message.getMessageUuid(), message.getDeliveryStatus());
	}
	
	public boolean updateDeliveryStatus(final String messageUuid, final MessageDescriptor.MessageDeliveryStatus deliveryStatus) {

        ContentValues contentValues = new ContentValues();
        contentValues.put("delivery_status", deliveryStatus.name());
        SQLiteDatabase db = this.getWritableDatabase();
        int rowsUpdated = db.update("messages",
                contentValues,
                UPDATE_DELIVERY_STATUS_WHERE,
                new String[] {
                        messageUuid
                }
        );

        // Because message_uuid is unique, false means no stored message has this uuid.
        return (1 == rowsUpdated);
	}
	
	/**
	 * Returns null when no message has this uuid (stringForQuery throws) or when the stored text
	 * is not a current enum name (valueOf throws).
	 */
	public MessageDescriptor.MessageDeliveryStatus getDeliveryStatusForMessageUuid(String messageUuid) {
		MessageDescriptor.MessageDeliveryStatus deliveryStatus = null;
		
		try {
			String deliveryStatusString = DatabaseUtils.stringForQuery(this.getReadableDatabase(), QUERY_DELIVERY_STATUS_FOR_MESSAGE_UUID, new String[]
					{ messageUuid });


			deliveryStatus = MessageDescriptor.MessageDeliveryStatus.valueOf(deliveryStatusString);
		}
		catch (Exception ex) {
			Logger.e(TAG, "getDeliveryStatusForMessageUuid: " + messageUuid + " failed");
		}

        return deliveryStatus;
	}

	/**
	 * Writes the new external id by message uuid. A value already used by another message in the
	 * same thread breaks UNIQUE(thread_id, message_external_id), and update throws to the caller.
	 */
	public boolean updateExternalID(final MessageDescriptor message, long externalID) {
		if (message == null)
			throw new IllegalArgumentException("message is null");

        ContentValues contentValues = new ContentValues();
        contentValues.put("message_external_id", externalID);
        SQLiteDatabase db = this.getWritableDatabase();
        int rowsUpdated = db.update("messages",
                contentValues,
                UPDATE_EXTERNALID_WHERE,
                new String[] {
                        message.getMessageUuid()
                }
        );

        return (1 == rowsUpdated);
	}


	/**
	 * Returns -1 when no message has this uuid, because longForQuery throws on an empty result and
	 * the catch keeps the initial value.
	 */
	public long getThreadIdForMessageUuid(String messageUuid) {
		long threadId = -1;
		try {
			threadId = DatabaseUtils.longForQuery(this.getReadableDatabase(), QUERY_THREAD_ID_FOR_MESSAGE_UUID, new String[] { messageUuid });
		}
		catch (Exception ex) {
			Logger.e(TAG, "getThreadIdForMessageUuid: " + messageUuid + " failed");
		}
		return threadId;
	}

	/**
	 * A non-null sender is bound as the first argument of QUERY_MESSAGE_UUID; a null sender uses
	 * the query restricted to rows without a sender. When nothing matches, the initial value is
	 * returned.
	 */
	public String getMessageUuidForExternalIDandSender(long externalID, String senderAddress) {
		String messageUUid = "";
		try {

			if (senderAddress != null) {
				messageUUid = DatabaseUtils.stringForQuery(this.getReadableDatabase(), QUERY_MESSAGE_UUID, new String[] { senderAddress, String.valueOf(externalID) });
			}
			else {
				messageUUid = DatabaseUtils.stringForQuery(this.getReadableDatabase(), QUERY_MESSAGE_UUID_SENDER_NULL, new String[] { String.valueOf(externalID) });
			}
		}
		catch (Exception ex) {
			Logger.e(TAG, "getMessageUuidForExternalIDandSender: " + externalID + " " + senderAddress + " failed");
		}
		return messageUUid;
	}

    /**
     * Matches only rows with no sender username, for the given external id and channel address.
     * Returns null when none matches.
     */
    public String getMessageUUID(long externalID, String address) {
        String result = null;
        try {
            result = DatabaseUtils.stringForQuery(this.getReadableDatabase(), QUERY_MESSAGE_UUID_BY_ADDRESS, new String[] { String.valueOf(externalID), address });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

	/**
	 * Ids of 0 or less throw before any delete; the boolean result of the delete is discarded.
	 */
	public void deleteThread(ThreadDescriptor thread) {
		final long threadId = thread.getId();
		if (threadId <= 0)
			throw new IllegalArgumentException("Illegal threadId");
		deleteThread(threadId);
	}

	/**
	 * With foreign keys on (onOpen), deleting the thread row cascades to its messages, their
	 * attachments and previews. Returns true when at least one thread row was removed.
	 */
	public synchronized boolean deleteThread(long threadId) {
		boolean success = false;
        SQLiteDatabase db = this.getWritableDatabase();

        int rowsUpdated = db.delete("threads",
                "_id=?",
                new String[] {
                        Long.toString(threadId)
                }
        );
        if (rowsUpdated >= 1) {
            success = true;
        }
		return success;
	}


    /**
     * Checks if a thread is empty of messages, if it is, will delete it.
     * @param threadId the thread id to check for emptiness.
     */
	public synchronized boolean deleteThreadIfEmpty(long threadId) {
		Logger.i(TAG, "deleteThreadIfEmpty threadId=" + threadId);
		boolean deleted = false;
		if (threadId <= 0) {
			return deleted;
		}
		try {
			SQLiteDatabase db = this.getReadableDatabase();
            final long count = DatabaseUtils.longForQuery(db, QUERY_THREAD_IS_EMPTY, new String[] { Long.toString(threadId) });

            if (count == 0) {
                Logger.i(TAG, "Thread with id " + threadId + " is empty. Deleting it.");
                deleted = deleteThread(threadId);
            }
		} catch (Exception ex) {
			Logger.e(TAG, ex);
		}
		return deleted;
	}

	/**
	 * Rewrites only the serialized blob. A message without a saved id (0 or less) throws, so it
	 * must have gone through saveMessage first.
	 */
	public boolean updateMessageData(MessageDescriptor message) {
		if (message == null)
			throw new IllegalArgumentException("message is null");
		if (message.getId() <= 0)
			throw new IllegalArgumentException("message has no id");

		Logger.d(TAG, "updateMessageData: " + message);

        ContentValues contentValues = new ContentValues();
        contentValues.put("message_data", message.toDatabaseBlob());
        SQLiteDatabase db = this.getWritableDatabase();
        int rowsUpdated = db.update("messages",
                contentValues,
                "_id= ?",
                new String[] {
                        String.valueOf(message.getId())
                });

        return (1 == rowsUpdated);
	}

	/**
	 * Deletes matching messages in every thread. Thread snippets and unread counts are not
	 * recalculated here.
	 */
	public void deleteMessagesWithDeliveryStatus(MessageDescriptor.MessageDeliveryStatus deliveryStatus) {

        int numDeleted = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            numDeleted = db.delete("messages",
                    DELETE_BY_DELIVERY_STATUS_WHERE,
                    new String[] {
                            deliveryStatus.name()
                    }
            );
            Logger.i(TAG, "deleteMessagesWithDeliveryStatus: Deleted " + numDeleted + " messages with delivery status " + deliveryStatus.name());
        }
        catch (Exception ex) {
            Logger.e(TAG, ex);
        }
	}

	/**
	 * Deletes a message from the DB. If the message contains one (or more) attachment(s) they will be deleted as well (cascade delete on foreign key).
	 * @param message the message to delete, together with its linked messages
	 */
	public boolean deleteMessage(MessageDescriptor message) {
		boolean success = false;
		if (message != null) {

			SQLiteDatabase db = this.getWritableDatabase();

			try {
				// delete the message:
				db.delete("messages",
						"_id= ?",
						new String[] { String.valueOf(message.getId()) });

				// now delete any linked child messages
				ArrayList<String> uuids = message.getLinkedMessageUuids();
				if (uuids != null) {
					db.delete("messages",
							"message_uuid in (" + com.gallerex.android.utils.StringUtils.toDBString(uuids) + ")",
							null);
				}

				success = true;
			}
			catch (Exception ex) {
				Logger.e(TAG, ex);
			}
		}

		return success;
	}

	/**
	 * With deleteEntireMessage the message row is deleted and the cascade removes all of its
	 * previews; otherwise only this preview row goes. Returns true for any non-null preview,
	 * whether or not a row was deleted.
	 */
	public boolean deletePreview(PreviewDescriptor preview, boolean deleteEntireMessage) {

		boolean success = false;
		if (preview != null) {
			SQLiteDatabase db = this.getWritableDatabase();

			if (deleteEntireMessage) {
				db.delete("messages",
						"_id = ?",
						new String[] { String.valueOf(preview.getMessageId()) });
			}
			else {
				db.delete("previews",
						"_id = ?",
						new String[] { String.valueOf(preview.getId()) });
			}
			success = true;
		}
		return success;
	}
	
	/**
	 * Rewrites only the flags column. A message without a saved id (0 or less) throws.
	 */
	public boolean updateMessageFlags(MessageDescriptor message) {
		if (message == null)
			throw new IllegalArgumentException("message is null");
		if (message.getId() <= 0)
			throw new IllegalArgumentException("message has no id");

		Logger.d(TAG, "updateMessageFlags: " + message);

        ContentValues contentValues = new ContentValues();
        contentValues.put("flags", message.getFlags());
        SQLiteDatabase db = this.getWritableDatabase();
        int rowsUpdated = db.update("messages",
                contentValues,
                "_id= ?",
                new String[] {
                        String.valueOf(message.getId())
                });

        return (1 == rowsUpdated);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.i(TAG, "Upgrading database from version " + oldVersion + " to version " + newVersion);
		if (oldVersion < 19) {
			db.execSQL("ALTER TABLE threads ADD COLUMN unread_message_count INTEGER;");
			oldVersion = 19;
		}
		if (oldVersion < 22) {
			// older dates were stored in seconds, convert them to millis
			db.execSQL("UPDATE messages SET creation_date=creation_date*1000 WHERE creation_date<1348783761;");
			db.execSQL("UPDATE threads SET last_modified=last_modified*1000 WHERE last_modified<1348783761;");
			oldVersion = 22;
		}
		if (oldVersion < 24) {
			db.execSQL("ALTER TABLE threads ADD COLUMN last_seen TEXT;");
			oldVersion = 24;
		}
		if (oldVersion < 27) {
			db.execSQL("ALTER TABLE threads ADD COLUMN last_sent_message_uuid TEXT;");
			db.execSQL("ALTER TABLE threads ADD COLUMN last_acknowledged_message_uuid TEXT;");
			db.execSQL("ALTER TABLE threads ADD COLUMN last_acknowledged_message_time TEXT;");
			db.execSQL("ALTER TABLE threads ADD COLUMN draft TEXT;");
			oldVersion = 27;
		}
		if (oldVersion < 32) {
			db.execSQL("ALTER TABLE messages ADD COLUMN channel INTEGER;");
			db.execSQL("ALTER TABLE messages ADD COLUMN channel_address TEXT;");
			// The same date index that onCreate creates along with the messages table.
			db.execSQL("CREATE INDEX index_date ON messages (creation_date ASC);");
			db.execSQL("ALTER TABLE threads ADD COLUMN message_channel_type INTEGER;");
			db.execSQL("ALTER TABLE threads ADD COLUMN message_channel_address TEXT;");
			db.execSQL("ALTER TABLE threads ADD COLUMN cover_photo_uri TEXT;");
			oldVersion = 32;
		}
		if (oldVersion < 34) {
			db.execSQL("ALTER TABLE threads ADD COLUMN archived INTEGER;");
			oldVersion = 34;
		}
		if (oldVersion < 35) {
			// The same definitions onCreate uses for these two tables.
			db.execSQL("CREATE TABLE group_members(_id INTEGER PRIMARY KEY AUTOINCREMENT,group_id VARCHAR,invi_uid VARCHAR,phone_number VARCHAR,UNIQUE(group_id, invi_uid)); CREATE INDEX group_id ON group_members (_id ASC);");
			db.execSQL("CREATE TABLE users(_id INTEGER PRIMARY KEY AUTOINCREMENT,user_id VARCHAR,phone_number VARCHAR,display_name VARCHAR, cover_photo_uri VARCHAR, UNIQUE(user_id)); CREATE INDEX user_id ON users (_id ASC);");
			db.execSQL("ALTER TABLE threads ADD COLUMN group_id INTEGER;");
			db.execSQL("ALTER TABLE threads ADD COLUMN group_owner INTEGER;");
			oldVersion = 35;
		}
		if (oldVersion < 38) {
			// This table is created only on the upgrade path; onCreate does not create it.
			db.execSQL("CREATE TABLE cover_photos(_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup_key STRING, invi_uid STRING, cover_photo_uri STRING);");
			oldVersion = 38;
		}
		if (oldVersion < 39) {
			createV39(db);
			oldVersion = 39;
		}
		if (oldVersion < 40) {
			db.execSQL("ALTER TABLE threads ADD COLUMN is_muted INTEGER;");
			oldVersion = 40;
		}
		// The last step does not advance oldVersion, since no later step reads it.
		if (oldVersion < 41) {
			db.execSQL("ALTER TABLE previews ADD COLUMN file_name TEXT;");
		}
	}

    /**
     * A mutable int holder that lets loadAllThreads report its raw row count alongside the
     * returned list.
     */
    public static class IntegerReference {
        public int mValue = 0;

        public void set(int value) {
            mValue = value;
        }

        public int get() {
            return mValue;
        }
    }

    /**
     * Creates the contacts table, which is unique by phone number and requires phone, display name
     * and lookup key. It also creates contact_emails and the aggregated_contacts view. insertUsers
     * depends on the phone uniqueness and the NOT NULL columns for its insert-then-update upsert.
     */
    private void createV39(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contacts"
                + "("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "phone_number STRING NOT NULL, "
                + "display_name STRING NOT NULL, "
                + "lookup_key STRING NOT NULL, "
                + "invi_uuid STRING, "
                + "photo_uri STRING, "
                + "from_device INT, "
                + "UNIQUE(phone_number)"
                + ");");

        db.execSQL("CREATE INDEX phone_number ON contacts (_id ASC);");
        db.execSQL("CREATE INDEX invi_uuid ON contacts (_id ASC);");

        db.execSQL("CREATE TABLE contact_emails"
                + "("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "lookup_key STRING NOT NULL, "
                + "email STRING NOT NULL"
                + ");");
        db.execSQL("CREATE INDEX lookup_key ON "
                + "contact_emails ("
                + "_id ASC);");

        // contacts without an invi id are grouped by lookup key, contacts with one are listed as is
        String createAggregatedContactsView = String.format(
                "CREATE VIEW %s AS "+
                        "SELECT GROUP_CONCAT(%s) AS %s, %s, %s, %s, %s, %s FROM %s WHERE %s IS NULL GROUP BY %s "+
                        "UNION "+
                        "SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s IS NOT NULL;",
                "aggregated_contacts",
                "phone_number", "phone_number",
                "lookup_key",
                "display_name",
                "invi_uuid",
                "from_device",
                "photo_uri",
                "contacts",
                "invi_uuid",
                "lookup_key",
                "phone_number",
                "lookup_key",
                "display_name",
                "invi_uuid",
                "from_device",
                "photo_uri",
                "contacts",
                "invi_uuid"
        );

        // UNION drops rows that are identical in both halves. The non-aggregated columns of a
        // grouped row come from one of the rows in that group.
        db.execSQL(createAggregatedContactsView);
    }
}
