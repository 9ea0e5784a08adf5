/*
 * Deletes the group_members row that matches one group id and one user id, inside a transaction on
 * a background thread, and returns the group id.
 */
package com.gallerex.android.executables;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.gallerex.android.db.DatabaseHelper;

public class RemoveMemberFromGroupDBTask extends AsyncTask<Object, Void, Integer> {

    private Integer groupId;
    private String userId;

    public RemoveMemberFromGroupDBTask(Integer groupId, String userId) {
        this.groupId = groupId;
        this.userId = userId;
    }
    @Override
    protected Integer doInBackground(Object... params) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransaction();

            // Produces "group_id = ? AND invi_uid = ?". The group id, converted to a string, and
            // the user id are bound to the placeholders in that order.
            String queryString = String.format(
                    "%s = ? AND %s = ?",
                    "group_id", "invi_uid"
            );
            db.delete("group_members", queryString, new String[] {
                    String.valueOf(groupId),
                    userId
            });
            db.setTransactionSuccessful();
            return groupId;
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }
}
