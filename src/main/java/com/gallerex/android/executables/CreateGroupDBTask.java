/*
 * Writes one group_members row per user in a single SQLite transaction on a background thread,
 * then returns the group id as the task result. Each row always carries the group id, and carries
 * the username and phone only when they are not blank.
 */
package com.gallerex.android.executables;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.descriptors.UserDescriptor;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class CreateGroupDBTask extends AsyncTask<Object, Void, Integer> {

    private Integer groupId;
    private ArrayList<UserDescriptor> userList;
    private String photoUri;

    public CreateGroupDBTask(Integer groupId, ArrayList<UserDescriptor> userList, String photoUri) {
        this.groupId = groupId;
        this.userList = userList;
        this.photoUri = photoUri;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransaction();

            ContentValues mValues = new ContentValues();

            // One ContentValues is reused for every user. Clearing it after each insert stops a
            // previous user's username or phone from carrying into the row of a user who lacks
            // one.
            for (UserDescriptor user : userList) {
                mValues.put("group_id", groupId);
                if (StringUtils.isNotBlank(user.username)) {
                    mValues.put("invi_uid", user.username);
                }
                if (StringUtils.isNotBlank(user.phone)) {
                    mValues.put("phone_number", user.phone);
                }
                db.insert("group_members", null, mValues);
                mValues.clear();
            }

            // Marking success here lets endTransaction in the finally block commit every row. If
            // anything throws before this line, ending the transaction rolls all inserts back.
            db.setTransactionSuccessful();
            return groupId;
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }
}
