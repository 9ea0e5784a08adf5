/*
 * A base class for server calls. doInBackground builds and runs the subclass's request and stores
 * its status code and response in fields. onPostExecute then passes those fields to one of two
 * hooks that subclasses override. AsyncTask lets each instance run only once.
 */
package com.gallerex.android.comm;

import android.os.AsyncTask;

import com.gallerex.android.InviApplication;
import com.gallerex.android.model.Settings;
import com.gallerex.android.utils.Logger;

import org.apache.http.HttpStatus;

/**
 * Runs the request that createRequest builds off the UI thread, then calls onSuccess for a 2xx
 * answer or onFailure otherwise, on the UI thread. Subclasses sign their requests themselves.
 */
public abstract class ServerRequestTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "ServerRequestTask";

    private String mResponse;
    /**
     * Stays -1 when no request ran, for example when credentials are missing, so onFailure then
     * gets -1.
     */
    private int mStatusCode = -1;

    protected abstract ServerRequestFactory.ServerHttpRequest createRequest(ServerRequestFactory requestFactory)
            throws ServerRequestFactory.NoCredentialsException;

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            ServerRequestFactory.ServerHttpRequest request =
                    createRequest(InviApplication.getInstance().getServerRequestFactory());
            boolean executed = request.execute();
            mStatusCode = request.getResultCode();
            // The body when there is one, else the status line's reason phrase.
            mResponse = request.getResponse() != null ? request.getResponse() : request.mReason;
            // 410 Gone is the server's answer to a client version it no longer accepts.
            if (mStatusCode == HttpStatus.SC_GONE) {
                Settings.setObsoleteVersion(true);
            }
            // Success needs both a completed exchange and a status from 200 to 299. For example,
            // 204 succeeds, while 304 or 410 goes to onFailure.
            return executed && mStatusCode >= 200 && mStatusCode < 300;
        } catch (ServerRequestFactory.NoCredentialsException e) {
            Logger.e(TAG, e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            onSuccess(mResponse, mStatusCode);
        } else {
            onFailure(mResponse, mStatusCode);
        }
    }

    protected void onSuccess(String responseBody, int statusCode) {
    }

    protected void onFailure(String reason, int statusCode) {
    }
}
