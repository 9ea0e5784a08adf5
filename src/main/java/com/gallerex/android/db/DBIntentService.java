/*
 * Runs database work on the IntentService worker thread, where each intent's action picks one of
 * two handlers and any other action is ignored. One handler deletes a thread by id through the
 * shared DatabaseHelper. The other applies the intent's ContentValues to every thread row with the
 * given group id, reads the first matching row back, and broadcasts it as an updated thread.
 */
package com.gallerex.android.db;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.descriptors.ThreadDescriptor;

public class DBIntentService extends IntentService {

	public DBIntentService() {
		super(DBIntentService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (IntentConsts.DB.ACTION_DELETE_THREAD.equals(action)) {
			deleteThread(intent);
		} else if (IntentConsts.DB.ACTION_UPDATE_GROUP_THREAD.equals(action)) {
			updateGroupThread(intent);
		}
	}

	private void updateGroupThread(Intent intent) {
		int groupId = intent.getIntExtra(IntentConsts.EXTRA_GROUP_ID, -1);
		ContentValues values = intent
				.getParcelableExtra(IntentConsts.DB.EXTRA_VALUES);
		// -1 is the default returned when the extra is absent, so a missing group id or missing
		// values skips the update entirely.
		if (groupId != -1 && values != null) {
			SQLiteDatabase db = DatabaseHelper.getInstance()
					.getWritableDatabase();
			String selection = String.format("%s = ?",
					DatabaseTables.ThreadTable.Columns.GROUP_ID);
			String[] selectionArgs = new String[] { Integer.toString(groupId) };

			int numberUpdated = db.update(DatabaseTables.ThreadTable.NAME,
					values, selection, selectionArgs);
			if (numberUpdated > 0) {
				Cursor c = null;
				try {
					c = db.query(DatabaseTables.ThreadTable.NAME,
							DatabaseTables.ThreadTable.PROJECTION_ALL,
							selection, selectionArgs, null, null, null);
					// Only the first matching row is broadcast, even when several threads share
					// the group id; nothing is sent if the row cannot be built into a descriptor.
					if (c != null && c.moveToFirst()) {
						ThreadDescriptor td = DatabaseHelper
								.createThreadFromCursor(c);
						if (td != null) {
							sendBroadcast(new Intent(
									IntentConsts.ACTION_THREAD_UPDATED)
									.putExtra(IntentConsts.EXTRA_THREAD, td));
						}
					}
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
		}
	}

	private void deleteThread(Intent intent) {
		long threadId = intent.getLongExtra(IntentConsts.EXTRA_THREAD_ID, -1);
		if (threadId != -1) {
			DatabaseHelper.getInstance().deleteThread(threadId);
		}
	}
}
