/*
 * Keeps one process-wide record of whether the device has a network and tells registered listeners
 * when it changes. NetworkStateReceiver pushes new states in through setState, which notifies
 * listeners only when the value differs from the stored one. addListener also calls a new listener
 * at once with the current state, so callers need no separate getState call. getInstance creates
 * the instance lazily from the application object, and its starting state comes from a direct
 * isConnected query.
 */
package com.gallerex.android.control.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gallerex.android.InviApplication;
import com.gallerex.android.utils.Logger;

import java.util.ArrayList;

public class NetworkStateManager {

	private static final String TAG = "NetworkStateManager";

	public static enum NetworkState {
		CONNECTED, NOT_CONNECTED
	}
	
	public static interface INetworkStateListener {
		public void onNetworkStateChanged(NetworkState networkState);
	}
	
	private static NetworkStateManager sInstance = null;
    private Context mContext;
    
    private NetworkState mState = NetworkState.NOT_CONNECTED;
    
    private ArrayList<INetworkStateListener> mListeners = new ArrayList<>();
    
	/**
	 * mState starts as NOT_CONNECTED, so this setState call only changes it when isConnected
	 * reports a network. No listeners exist yet, so nobody is notified.
	 */
	private NetworkStateManager(Context context) {
		mContext = context;
		setState(isConnected() ? NetworkState.CONNECTED : NetworkState.NOT_CONNECTED);
	}	
	
	/**
	 * Replaces any existing instance, together with its listener list and stored state.
	 */
	public static void init(Context context) {
		sInstance = new NetworkStateManager(context);
	}	
	
	public void addListener(INetworkStateListener listener) {
		mListeners.add(listener);
		listener.onNetworkStateChanged(mState);
	}
	
	public void removeListener(INetworkStateListener listener) {
		mListeners.remove(listener);
	}
	
	public static NetworkStateManager getInstance() {
		if (sInstance == null) {
			init(InviApplication.getInstance());
		}
		
		return sInstance;
	}
	
	public void setState(NetworkState state) {
		// Equal states are ignored, so repeated reports of the same connectivity do not call
		// listeners again.
		if (!mState.equals(state)) {
			Logger.d(TAG,"setState: "+state.name());
			mState = state;
			for(INetworkStateListener listener : mListeners) {
				listener.onNetworkStateChanged(mState);
			}
		}
	}
	
	public NetworkState getState() {
		return mState;
	}
	
	/**
	 * Checks the active network first, then the mobile and Wi-Fi networks by type, and counts a
	 * network that is still connecting as connected. Returns false when all three lookups give
	 * null or an unconnected network.
	 */
	public boolean isConnected() {
		boolean ret = false;
		
		ConnectivityManager cm = (ConnectivityManager)
				InviApplication.getInstance().getConnectivityManager();
        
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnectedOrConnecting()) {
        	ret = true;
        } else {
        	info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null && info.isConnectedOrConnecting()) {
                ret = true;
            } else {
            	info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (info != null && info.isConnectedOrConnecting()) {
                    ret = true;
                }	
            }    
        }
        
        return ret;
	}
	
}
