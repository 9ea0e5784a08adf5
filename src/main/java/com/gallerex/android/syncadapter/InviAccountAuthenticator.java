/*
 * Answers the system AccountManager for the app's account type. Requests that need the user get a
 * Bundle holding an intent for RegistrationActivity, and the AccountAuthenticatorResponse is
 * passed along so the activity can reply. A token already stored is returned directly. The other
 * operations return null, throw, or report that no features are present.
 */
package com.gallerex.android.syncadapter;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gallerex.android.activities.RegistrationActivity;

/**
 * Authenticator of the app's accounts. An account and its token come from registration, so adding
 * an account, or asking for a token that is not stored, leads to RegistrationActivity.
 */
public class InviAccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public InviAccountAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        // The requested type, token type and features are ignored, so every add goes through
        // registration.
        return registrationIntentBundle(response);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        // peekAuthToken only reads the token cached in AccountManager, so an absent token sends
        // the user to registration instead of being fetched.
        String token = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
        if (token == null) {
            return registrationIntentBundle(response);
        }
        // A found token is returned with the account name and type, the keys AccountManager
        // expects for an immediate result.
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    private Bundle registrationIntentBundle(AccountAuthenticatorResponse response) {
        // Passing the response lets the activity send its result back to the AccountManager caller
        // that is waiting.
        Intent intent = new Intent(mContext, RegistrationActivity.class)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Every feature query is answered false, whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
