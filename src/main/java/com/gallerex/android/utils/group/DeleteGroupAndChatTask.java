/*
 * Deletes a group on the server through the inherited request, then removes the local chat thread
 * tied to it when the success hook runs. When the failure hook runs, it shows the server's
 * response text in a long toast and keeps the thread.
 */
package com.gallerex.android.utils.group;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.db.DBIntentService;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.utils.ToastUtils;

public class DeleteGroupAndChatTask extends DeleteGroupTask {

    protected long threadId;

    public DeleteGroupAndChatTask(String groupId, long threadId) {
        super(groupId);
        this.threadId = threadId;
    }

    @Override
    protected void onSuccess(String response, int resultCode) {
        // The thread is removed only after the server delete succeeded, so a failed call leaves
        // the local chat intact.
        deleteThread(threadId);
    }

    @Override
    protected void onFailure(String response, int resultCode) {
        ToastUtils.show(InviApplication.getInstance(),
                InviApplication.getInstance().getString(R.string.cant_delete_group_with_reason, response), Toast.LENGTH_LONG);

    }

    private void deleteThread(long threadId) {
        Context context = InviApplication.getInstance();
        // The deletion is handed to the database service as an intent that carries the thread id.
        Intent intent = new Intent(context, DBIntentService.class)
                .setAction(IntentConsts.DB.ACTION_DELETE_THREAD)
                .putExtra(IntentConsts.EXTRA_THREAD_ID, threadId);

        context.startService(intent);
    }
}
