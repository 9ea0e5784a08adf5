/*
 * A one-shot server task that renames a group. It builds a signed PUT whose body is a JSON object
 * holding the new name. After a 2xx answer it asks DBIntentService to write the title into the
 * group's local thread. Nothing is written locally on failure, so the local title changes only
 * after the server accepts it.
 */
package com.gallerex.android.comm;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.gallerex.android.InviApplication;
import com.gallerex.android.db.DBIntentService;
import com.gallerex.android.model.IntentConsts;

import org.json.JSONObject;

/**
 * Renames a group on the server with a signed PUT of {"name": title} on the group. Once the server
 * accepts it, the local thread gets the new title too, as a GroupEdition push gives it to the
 * other members.
 */
public class EditGroupRequestTask extends ServerRequestTask {

    private final int mGroupId;
    private final String mTitle;

    public EditGroupRequestTask(int groupId, String title) {
        mGroupId = groupId;
        mTitle = title;
    }

    @Override
    protected ServerRequestFactory.ServerHttpRequest createRequest(ServerRequestFactory requestFactory)
            throws ServerRequestFactory.NoCredentialsException {
        // JSONObject.quote escapes the title and adds the surrounding quotes, so a title
        // containing quotes or backslashes still gives valid JSON. A null title becomes an empty
        // string.
        return requestFactory.newPutRequest("https://groups-api.messenger.example/v3/groups/" + mGroupId,
                "{\"name\":" + JSONObject.quote(mTitle) + "}").sign();
    }

    @Override
    protected void onSuccess(String responseBody, int statusCode) {
        // The update travels as an intent carrying the group id and a ContentValues with
        // chat_title, so the database write happens in DBIntentService and not here.
        ContentValues values = new ContentValues();
        values.put("chat_title", mTitle);
        Context context = InviApplication.getInstance();
        context.startService(new Intent(context, DBIntentService.class)
                .setAction(IntentConsts.DB.ACTION_UPDATE_GROUP_THREAD)
                .putExtra(IntentConsts.EXTRA_GROUP_ID, mGroupId)
                .putExtra(IntentConsts.DB.EXTRA_VALUES, values));
    }
}
