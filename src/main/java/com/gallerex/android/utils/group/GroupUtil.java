package com.gallerex.android.utils.group;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.gallerex.android.comm.ServerRequestFactory;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.UserDescriptor;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to handle group operations
 */
public class GroupUtil {
    /**
     * Gets the group information from the server
     *
     * @param groupId the id of the group to retrieve the information from
     * @return a JSONObject with the group information
     */
    public static JSONObject fetchGroupInfo(String groupId, ServerRequestFactory requestFactory) {
        // Signed directly with the stored token and username, unlike the task classes that call
        // sign().
        ServerRequestFactory.ServerHttpRequest req =
                requestFactory.newGetRequest(String.format("https://groups-api.messenger.example/v3/groups/%s", groupId)).
                        signWith(AppModel.authToken, AppModel.username);

        // Returns null when the request fails, when the result code is outside 200 to 399
        // inclusive, or when the body is not valid JSON.
        if (req.execute()) {
            int responseCode = req.getResultCode();

            if (responseCode >= 200 && responseCode < 400) {
                try {
                    String body = req.getResponse();
                    return new JSONObject(body);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Stores every member except the current user in group_members inside one transaction, and
     * returns the same members. An empty object gives an empty list.
     */
    public static ArrayList<UserDescriptor> addGroupMembers(String groupId, JSONObject groupMembers) {
        ArrayList<UserDescriptor> members = new ArrayList<UserDescriptor>();

        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();

        try {
            // All inserts commit together. An unexpected exception skips setTransactionSuccessful,
            // so every row written so far is rolled back.
            db.beginTransaction();

            Iterator<String> keys = groupMembers.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                try {
                    // Skips the current user, so neither the table nor the returned list gets a
                    // row for them.
                    if (!Settings.getUserId().equals(key)) {
                        JSONObject member = groupMembers.getJSONObject(key);
                        String phone = member.optString("phoneNumber");

                        // cv is reused for every member. Clearing it stops the previous member's
                        // values carrying over.
                        cv.clear();
                        cv.put("group_id", groupId);
                        cv.put("invi_uid", key);
                        cv.put("phone_number", phone);

                        // insert the member into the DB
                        db.insertWithOnConflict("group_members", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                        // The member is added to the list even when the insert was ignored as a
                        // duplicate row.
                        UserDescriptor userDescriptor = new UserDescriptor();
                        userDescriptor.username = key;
                        userDescriptor.phone = phone;
                        // and add it to the members array
                        members.add(userDescriptor);
                    }
                } catch (JSONException e) {
                    // A malformed member entry is skipped. The rest are still stored and the
                    // transaction still commits.
                    e.printStackTrace();
                }
            }

            db.setTransactionSuccessful();
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }

        return members;
    }

}
