/*
 * Base activity that keeps InviService started and bound while visible, and tracks network state
 * and analytics. onStart starts and binds the service and onStop unbinds it; the inner
 * ServiceConnection takes the service from its local binder and forwards connect and disconnect to
 * overridable hooks. onCreate registers a receiver for network-state broadcasts, removed in
 * onDestroy, and broadcasts not-connected when the shared state is not CONNECTED. It also launches
 * RegistrationActivity and finishes itself when registration leaves the app waiting for a
 * confirmation code.
 */
package com.gallerex.android.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;

import com.gallerex.android.control.network.NetworkStateChangedBroadcastReceiver;
import com.gallerex.android.control.network.NetworkStateManager;
import com.gallerex.android.control.tips.TipsManager;
import com.gallerex.android.model.FacebookInterface;
import com.gallerex.android.model.Settings;
import com.gallerex.android.service.InviService;
import com.gallerex.android.utils.Analytics;
import com.gallerex.android.utils.InviAccountManager;
import com.gallerex.android.utils.Logger;

public class BaseServiceActivity extends ActionBarActivity
{
    /**
     * Request code that onActivityResult matches, so a subclass request using 1000 would also
     * trigger the confirmation-code check.
     */
    public static final int REQUESTCODE_REGISTER = 1000;
    
    private static final String TAG = "BaseServiceActivity";

    private NetworkStateChangedBroadcastReceiver mNetworkReceiver;
    private InviAccountManager mInviAccountManager;
    private InviService mService;
    private InviServiceConnection mServiceConnection = new InviServiceConnection();
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; mServiceBound tracks
     * the bindService call itself.
     */
    private boolean mServiceConnected = false;
    private boolean mServiceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(this);
        
        mInviAccountManager = InviAccountManager.getInstance();
        
        // Register a broadcast receiver to listen on network state changes
        mNetworkReceiver = new NetworkStateChangedBroadcastReceiver()
        {
            @Override
            public Activity getActivity()
            {
                return BaseServiceActivity.this;
            }
        };
        registerReceiver(mNetworkReceiver, new IntentFilter(".NETWORK_STATE"));
        
        // Make sure we have the correct state regarding the network
        if (NetworkStateManager.getInstance().getState() != NetworkStateManager.NetworkState.CONNECTED)
        {
            NetworkStateManager.NetworkState wantedState = NetworkStateManager.NetworkState.NOT_CONNECTED;
            NetworkStateManager.getInstance().setState(wantedState);
            this.sendBroadcast(new Intent(".NETWORK_STATE").putExtra(".EXTRA_IS_NETWORK_CONNECTED", false));
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        Analytics.activityResume(this);
        FacebookInterface.publishInstallAsync(this);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        Analytics.activityPause(this);
    }
    
    protected InviAccountManager getInviAccountManager()
    {
        return mInviAccountManager;
    }
    

    
    protected boolean isAccountActive()
    {
        return mInviAccountManager.isAccountActive();
    }
    
    public void startRegistrationActivity()
    {
        // Passes 0 as the attention text resource and null as the attention URL.
        startRegistrationActivity(0, null);
    }
    
    public void startRegistrationActivity(int attentionTextResId, String attentionUrl)
    {
        Intent intent = new Intent(this, RegistrationActivity.class)
            .putExtra("attentionText", attentionTextResId)
            .putExtra("attentionUrl", attentionUrl);
        
        startActivityForResult(intent, REQUESTCODE_REGISTER);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Checked for every result code of the registration request, including a cancel; only the
        // waiting-for-code setting decides.
        if (requestCode == REQUESTCODE_REGISTER && Settings.isWaitingForConfirmationCode())
            /** If we're currently waiting for a confirmation number, finish this activity. */
            this.finish();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        TipsManager.getInstance().dismissAllTips();
        unregisterReceiver(mNetworkReceiver);
    }
    
    @Override
    protected void onStart()
    {
        // An exception from super.onStart is logged and swallowed so the service is still started
        // and bound.
        try
        {
            super.onStart();
        }
        catch (Exception e)
        {
            Logger.e(TAG, e);
        }
        
        startAndBindService();
        Analytics.activityStart(this);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        Analytics.activityStop(this);
        
        // The bound flag is set as soon as bindService succeeds, before onServiceConnected arrives.
        if (mServiceBound)
        {
            unbindService(mServiceConnection);
            mServiceBound = false;
            mServiceConnected = false;
        }
    }
    
    /**
     * bindService returns false when the binding cannot be made, and onStop unbinds only when it
     * returned true.
     */
    private void startAndBindService()
    {
        // Make sure the service is running
        Intent inviService = new Intent(this, InviService.class);
        // A started service keeps running after it is unbound, so unbinding in onStop does not
        // stop it.
        startService(inviService);
        
        // Binds this activity to the service
        mServiceBound = bindService(inviService, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Null until the first onServiceConnected; isServiceConnected tells whether the binding is
     * currently live.
     */
    public InviService getService()
    {
        return mService;
    }
    
    /**
     * A callback method that subclasses can implement.
     * This indicates that the activity has connected with its service.
     */
    protected void onServiceConnected()
    {
        Logger.d(TAG, "onServiceConnected");
    }
    
    /**
     * A callback method that subclasses can implement.
     * This indicates that the activity has disconnected from its service.
     */
    protected void onServiceDisconnected()
    {
        Logger.d(TAG, "onServiceDisconnected");
    }
    
    public boolean isServiceConnected()
    {
        return mServiceConnected;
    }
    
    private class InviServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // This cast works only for a binder from the same process, whose LocalBinder hands out
            // the service object directly.
            InviService.LocalBinder binder = (InviService.LocalBinder)service;
            mService = binder.getService();
            mServiceConnected = true;
            BaseServiceActivity.this.onServiceConnected();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the connected flag changes here; the binding stays registered until onStop
            // unbinds it.
            mServiceConnected = false;
            BaseServiceActivity.this.onServiceDisconnected();
        }
    }
}
