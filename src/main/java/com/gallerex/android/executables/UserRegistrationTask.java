/*
 * Posts a notification announcing that a phone number now belongs to a registered user. It reads
 * the user id and phone from the task parameters and looks up a display name for that phone. From
 * these it builds a user descriptor, and it uses that descriptor to create a pending intent that
 * opens a chat with the user. The display name fills both the title and the body strings before
 * NotificationUtils.notify is called.
 */
package com.gallerex.android.executables;

import android.app.PendingIntent;
import android.content.Context;
import android.os.AsyncTask;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.utils.NotificationUtils;

import java.util.HashSet;

public class UserRegistrationTask extends AsyncTask<String, Void, Void> {
    @Override
    protected Void doInBackground(String... params) {
        Context context = InviApplication.getInstance();

        // Callers must pass at least two strings, user id first and phone second. With fewer, this
        // throws ArrayIndexOutOfBoundsException.
        String userId = params[0];
        String phoneNumber = params[1];

        String displayName = DatabaseHelper.getInstance().getDisplayNameByPhone(phoneNumber);

        UserDescriptor user = new UserDescriptor();

        user.username = userId;
        user.displayName = displayName;
        // The phone goes both into the phone set and into the single phone field, so code that
        // reads either one sees it.
        user.phoneNumbers = new HashSet<>();
        user.phoneNumbers.add(phoneNumber);
        user.phone = phoneNumber;
        PendingIntent intent = NotificationUtils.getChatActivityIntent(context, user, null);
        String title = context.getString(R.string.new_user_notification_title, displayName);
        String text = context.getString(R.string.new_user_notification_text, displayName);

        NotificationUtils.notify(
                R.drawable.ic_notification,
                text,
                title,
                text,
                null,
                intent,
                AppModel.notificationSoundUri,
                null,
                "",
                null);

        return null;
    }
}
