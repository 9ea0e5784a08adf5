/*
 * Turns system connectivity broadcasts into NetworkStateManager updates. On a change it also sends
 * a ".NETWORK_STATE" broadcast whose connected flag NetworkStateChangedBroadcastReceiver reads.
 */
package com.gallerex.android.control.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.gallerex.android.utils.Logger;

public class NetworkStateReceiver extends BroadcastReceiver {

	private static final String TAG = "NetworkStateReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			// Other actions are logged and dropped. A null action throws here and is caught and
			// logged below.
			if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Logger.w(TAG, "onReceive called with action: " + action);
				return;
			}

			// If EXTRA_NO_CONNECTIVITY is absent, the default false means the device is taken as
			// connected.
			boolean noConnectivity = intent
					.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			NetworkStateManager.NetworkState state = noConnectivity ? NetworkStateManager.NetworkState.NOT_CONNECTED
					: NetworkStateManager.NetworkState.CONNECTED;
			// Comparing before setState limits the app broadcast to real changes; setState on its
			// own would skip listeners but not this broadcast.
			if (!state.equals(NetworkStateManager.getInstance().getState())) {
				NetworkStateManager.getInstance().setState(state);

				context.sendBroadcast(new Intent(".NETWORK_STATE")
						.putExtra(".EXTRA_IS_NETWORK_CONNECTED", noConnectivity ? false : true));
				
			}

		} catch (Exception e) {
			Logger.e(TAG, e);
		}
	}

}
