package com.gallerex.android.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OnAccountsUpdateListener;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.gallerex.android.InviApplication;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.Settings;
import com.gallerex.android.utils.concurrent.AsyncTaskExecutor;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class wraps an operation with account, provides a facade
 * simplifying their use by the application code.
 * Specifically, it obtains and stores invi account information and
 * exposes methods for making sure the account is set up and ready before
 * doing something which also depends on it
 */
public class InviAccountManager implements OnAccountsUpdateListener {
    private static final String TAG = "InviAccountManager";

    public static final String ACTION_INVI_ACCOUNT_UPDATED = "com.gallerex.android.INVI_ACCOUNT_UPDATED";

    private static InviAccountManager sInstance = null;

    /**
     * @return reference to a global instance of InviAccountManager
     */
    public static InviAccountManager getInstance() {
        // Returns null until init has been called.
        return sInstance;
    }

    /**
     * Creates the global InviAccountManager instance
     *
     * @param context
     */
    public static void init(Context context) {
        sInstance = new InviAccountManager(context);
    }

    /**
     * Current account object. If account is not set up -
     * it's null
     */
    private Account mInviAccount = null;

    /**
     * Listeners are held weakly, so registering does not keep them alive. Collected entries are
     * skipped when notifying.
     */
    private ArrayList<WeakReference<OnInviAccountUpdatedListener>> mAccountUpdateListeners = new ArrayList<>();

    /**
     * Listener for notifications about invi account changes
     */
    public interface OnInviAccountUpdatedListener {

        public void onInviAccountUpdated(String id, String token);
    }

    private LocalBroadcastManager mBroadcastManager = null;
    private Context mContext = null;

    private Handler mHandler;

    private InviAccountManager(Context context) {
        // Only the application context is kept, so no Activity is retained by this global
        // instance.
        mContext = InviApplication.getInstance();
        mHandler = new Handler();
        // Registering with updateImmediately=true triggers onAccountsUpdated right away on
        // mHandler. The handler is bound to the looper of the thread that called init.
        AccountManager.get(context).addOnAccountsUpdatedListener(this, mHandler, true);
    }

    public static void destroy() {
        if (sInstance != null) {
            AccountManager.get(sInstance.mContext).removeOnAccountsUpdatedListener(sInstance);
        }
    }

    /**
     * @return account info for the active invi account or NULL
     */
    public Account getAccount() {
        return mInviAccount;
    }

    /**
     * Register a listener to receive notification when
     * invi account info in the application is updated
     *
     * @param accountUpdateListener
     */
    public void addOnInviAccountUpdatedListener(OnInviAccountUpdatedListener accountUpdateListener) {
        mAccountUpdateListeners.add(new WeakReference<>(accountUpdateListener));
        // A new listener immediately receives the current values, which may be null.
        accountUpdateListener.onInviAccountUpdated(AppModel.username, AppModel.authToken);
    }

    /**
     * Stop receiving property change notifications
     *
     * @param accountUpdateListener
     */
    public void removeOnInviAccountUpdatedListener(OnInviAccountUpdatedListener accountUpdateListener) {
        Iterator<WeakReference<OnInviAccountUpdatedListener>> it = mAccountUpdateListeners.iterator();
        while (it.hasNext()) {
            WeakReference<OnInviAccountUpdatedListener> listenerReference = it.next();
            OnInviAccountUpdatedListener listener = listenerReference.get();
            // Matches by identity and removes only the first entry. The break is required because
            // the list is modified outside the iterator.
            if (listener != null && listener == accountUpdateListener) {
                mAccountUpdateListeners.remove(listenerReference);
                break;
            }
        }
    }

    /**
     * Looks for active invi account among the ones set up on the device and
     * saves to memory its account object. If there is no such an account
     * nothing happens. If there're more than one such accounts the first
     * detected account will be used
     */
    public void refreshState() {
        AccountManager accountManager = AccountManager.get(mContext);
        Account [] accounts = accountManager.getAccountsByType("com.gallerex.android.account");
        // With no matching account, mInviAccount keeps its previous value; it is not cleared here.
        if (accounts != null && accounts.length > 0) {
            mInviAccount = accounts[0];
        }
    }

    /**
     * Check whether there's an active Invi Account created and set up on the device
     *
     * @return
     */
    public boolean isAccountActive() {
        return mInviAccount != null;
    }

    /**
     * Account verifier service.
     * Calling this function will initiate taking all steps needed to verify
     * that Invi account is present and valid on the device.
     * The function has all the conditional logic in it,
     * so caller doesn't need to make the checks himself.
     *
     * @param activity
     * @param callback run once an account has been added
     * @param refreshFirst whether to refresh the accounts state first
     */
    public void verifyAccountExists(Activity activity, final Runnable callback, boolean refreshFirst) {
        if (activity == null) {
            throw new IllegalArgumentException("null activity");
        }

        // refresh the accounts state before checking it, if requested
        if (refreshFirst) {
            refreshState();
        }
        // if invi account is not active
        if (!isAccountActive()) {
            // Refreshes again before deciding to add an account, so an account created meanwhile
            // is picked up.
            refreshState();
            // Account process callback
            AccountManagerCallback<Bundle> callbackWrapper = new AccountManagerCallback<Bundle>(){
                @Override
                public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
                    try {
                        // A cancelled add flow never runs the callback. Otherwise the state is
                        // refreshed first, so the callback sees the new account.
                        if (!accountManagerFuture.isCancelled()) {
                            refreshState();
                            if (callback != null) {
                                callback.run();
                            }
                        }
                    } catch (Exception err) {
                        Logger.e(TAG, err);
                    }
                }
            };

            if (!isAccountActive()) {
                AccountManager accountManager = AccountManager.get(mContext);
                    // The add-account UI is launched from the given activity, and the result is
                    // delivered on mHandler.
                    accountManager.addAccount("com.gallerex.android.account", // required account type
                            "com.gallerex.android.account", // root auth scope
                            null,           // no required features
                            null,           // no special options
                            activity,
                            callbackWrapper, mHandler);
            }
        }
    }

    /**
     * Run notifications on all attached listeners for changed auth token
     *
     * @param token
     */
    private void notifyAccountUpdateListeners(String id, String token) {
        for (WeakReference<OnInviAccountUpdatedListener> listenerReference : mAccountUpdateListeners) {
            if (listenerReference != null) {
                OnInviAccountUpdatedListener listener = listenerReference.get();
                if (listener != null) {
                    listener.onInviAccountUpdated(id, token);
                }
            }
        }
    }

    /**
     * Check if there's a sync adapter operating with account data
     * at the moment
     *
     * @return
     */
    public boolean isSyncActive() {
        // The short-circuit keeps a null account from reaching isSyncActive.
        return isAccountActive() && ContentResolver.isSyncActive(
                mInviAccount, ContactsContract.AUTHORITY);
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        Logger.i(TAG, "onAccountsUpdated");
        for (Account accObj : accounts) {
            // Only the first account of this type is used, and the return keeps the cleanup below
            // from running.
            if ("com.gallerex.android.account".equals(accObj.type)) {
                mInviAccount = accObj;
                new AsyncTaskExecutor.InviBackgroundJob<Void>() {
                    @Override
                    protected Void onExecute() {
                        try {
                            // fetch the auth token and store it
                            Logger.i(TAG, "Updating invi account info");
                            AccountManager accountManager = AccountManager.get(mContext);
                            // blockingGetAuthToken must not run on the main thread, hence the
                            // background job. Passing false means auth failures are not shown as a
                            // notification.
                            String token = accountManager.blockingGetAuthToken(mInviAccount, "com.gallerex.android.account", false);
                            String id = mInviAccount.name;
                            // AppModel.username comes from Settings, while listeners receive the
                            // account name as id.
                            AppModel.username = Settings.getUserId();
                            AppModel.authToken = token;
                            // Listeners are called on the background thread here, but on
                            // mHandler's thread in the no-account path.
                            notifyAccountUpdateListeners(id, token);
                        } catch (OperationCanceledException err) {
                            Logger.e(TAG, err);
                        } catch (AuthenticatorException err) {
                            Logger.e(TAG, err);
                        } catch (IOException err) {
                            Logger.e(TAG, err);
                        } catch (IllegalArgumentException err) {
                            Logger.e(TAG, err);
                        }
                        return null;
                    }
                }.execute();
                return;
            }
        }
        // No account of this type exists, so the stored user name, GCM registration id and
        // listeners are reset.
        if (Settings.getUserName() != null) {
            Logger.i(TAG, "invi account not found. Clearing user name");
            Settings.setUserName(null);
            AppModel.username = null;
        }
        mInviAccount = null;
        AppModel.authToken = null;
        // no invi account: drop the GCM registration id
        Settings.clearGCMRegistrationId();
        notifyAccountUpdateListeners(null, null);
    }
}
