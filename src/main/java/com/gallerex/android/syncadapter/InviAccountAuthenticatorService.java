/*
 * An Android service that gives the system the binder of a single, lazily created
 * InviAccountAuthenticator, but only for the account authenticator bind action; any other intent
 * gets null.
 */
package com.gallerex.android.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InviAccountAuthenticatorService extends Service {
    
    /**
     * Account authenticator implementation.
     */
    private static InviAccountAuthenticator sAccountAuthenticator = null;

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        if (android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction()))
            ret = getAuthenticator().getIBinder();
        return ret;
    }

    private InviAccountAuthenticator getAuthenticator() {
        // Static, so one authenticator serves every instance of this service and keeps the context
        // of the first instance.
        if (sAccountAuthenticator == null)
            sAccountAuthenticator = new InviAccountAuthenticator(this);
        return sAccountAuthenticator;
    }
}
