/*
 * Connects Android's sync framework to the contacts sync: each bind builds a new threaded sync
 * adapter and returns its binder, and each sync it runs only starts SyncContactsService with the
 * sync-contacts action. The account, extras, authority, provider and sync result go unused, and
 * onPerformSync returns as soon as the service is started, before any contact is written.
 */
package com.gallerex.android.syncadapter;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.gallerex.android.friends.contacts.SyncContactsService;
import com.gallerex.android.model.IntentConsts;

/**
 * The account's contacts sync adapter: a sync that Android requests is handed to
 * SyncContactsService, which writes the raw contacts of the app's users.
 */
public class InviSyncAdapterService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // The true argument asks the framework to initialise the adapter automatically.
        return new AbstractThreadedSyncAdapter(this, true) {
            @Override
            public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                    SyncResult syncResult) {
                startService(new Intent(InviSyncAdapterService.this, SyncContactsService.class)
                        .setAction(IntentConsts.ACTION_SYNC_CONTACTS));
            }
        }.getSyncAdapterBinder();
    }
}
