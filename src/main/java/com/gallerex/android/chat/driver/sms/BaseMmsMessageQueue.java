/*
 * Shared base for queues that must reach the carrier's MMS service over mobile data. processItem
 * first runs the onPreProcessMessage hook. If an MMS APN with an MMSC is set, it takes a lock,
 * requests the mobile network feature, waits for it and hands the item to onProcessMessage.
 * Afterwards it always stops using the feature and drops the wake lock. A path without a usable
 * network ends in onNoMmsNetworkAvailable, whose value becomes the item's result, and network
 * callbacks release the latch a worker waits on during setup.
 */
package com.gallerex.android.chat.driver.sms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.text.TextUtils;

import com.gallerex.android.InviApplication;
import com.gallerex.android.chat.driver.sms.mms.APN;
import com.gallerex.android.control.network.NetworkStateManager;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.Logger;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseMmsMessageQueue extends BaseSmsMessageQueue {
	
	private static final String FEATURE_ENABLE_MMS = "enableHIPRI";
	private static final int MMS_NETWORK_TYPE = ConnectivityManager.TYPE_MOBILE_HIPRI;
	
	 /**
	  * Compared with the result of startUsingNetworkFeature; any other code is treated as failure.
	  */
	 static final int APN_ALREADY_ACTIVE        = 0; 
	 static final int APN_REQUEST_STARTED       = 1; 
	
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Non-null only while a worker is inside beginMmsConnectivity, so a network callback can count
	 * it down and wake that worker early.
	 */
	private volatile CountDownLatch mApnAvailable = null;
	/**
	 * Held by a worker from beginMmsConnectivity until endMmsConnectivity, since the network
	 * feature, wake lock and latch are shared by all workers.
	 */
	private final ReentrantLock mMmsConnectivityLock = new ReentrantLock();

	public BaseMmsMessageQueue(int poolSize, SmsMessageDriver messageDriver) {
		super(poolSize, false, messageDriver);
		// Turns off the base queue's automatic retry option.
		setAutoRetryOnFailure(false);
		// Registers for network changes so onNetworkStateChanged can release a waiting worker.
		NetworkStateManager.getInstance().addListener(this);
	}

	@Override
	protected final boolean processItem(MessageDescriptor messageDescriptor) throws Exception {
		onPreProcessMessage(messageDescriptor);
		boolean result = false;
		
		APN mmsApn = AppModel.mmsApn;
		
		if (mmsApn != null && !TextUtils.isEmpty(mmsApn.mmsc)) {
			mMmsConnectivityLock.lock();
			try {
				// If the feature is still down after the wait, begin returns false.
				// onProcessMessage is then skipped, the finally block still runs, and control
				// falls to the fallback below.
				boolean success = beginMmsConnectivity();
				if (success) {
					return onProcessMessage(messageDescriptor);
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), e);
				return onNoMmsNetworkAvailable(messageDescriptor);
			} finally {
				// The nested finally unlocks even if tearing down connectivity throws, so other
				// workers are not blocked forever.
				try {
					endMmsConnectivity();
				} finally {
					mMmsConnectivityLock.unlock();
				}
			}
			result = onNoMmsNetworkAvailable(messageDescriptor);
		} else {
			Logger.e(getClass().getName(), "No APN defined. Can't perform MMS network operations");
			result = onNoMmsNetworkAvailable(messageDescriptor);
		}
		
		return result;
	}
	
	protected void onPreProcessMessage(MessageDescriptor messageDescriptor) {
		
	}

	protected abstract boolean onNoMmsNetworkAvailable(MessageDescriptor messageDescriptor);
	
	protected abstract boolean onProcessMessage(MessageDescriptor messageDescriptor) throws Exception;
	
	private boolean isMobileMmsNetworkAvailable() {
		ConnectivityManager cm = InviApplication.getInstance().getConnectivityManager();
		NetworkInfo mobileNetworkInfo = cm.getNetworkInfo(MMS_NETWORK_TYPE);
		boolean isAvailable = mobileNetworkInfo != null && mobileNetworkInfo.isConnected();
		Logger.d(getClass().getName(), "isMobileMmsNetworkAvailable = " + isAvailable);
		return isAvailable;
	}

	@Override
	public void onNetworkStateChanged(NetworkStateManager.NetworkState newState) {
		super.onNetworkStateChanged(newState);
		CountDownLatch latch = mApnAvailable;
		if (latch != null && isMobileMmsNetworkAvailable()) {
			latch.countDown();
		}
	}

	protected boolean beginMmsConnectivity() throws IOException {
		boolean result = true;
		ConnectivityManager cm = InviApplication.getInstance().getConnectivityManager();
		
		createWakeLock();
		
		mApnAvailable = new CountDownLatch(1);
		try {
			// A result of 0 means the mobile feature is already up; 1 means it was requested and
			// is still coming up.
			int featureResult = cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, FEATURE_ENABLE_MMS);
			switch (featureResult) {
				case APN_ALREADY_ACTIVE:
					acquireWakeLock();
					// connection is available
					break;
				case APN_REQUEST_STARTED:
					acquireWakeLock();
					// The request has been sent to ConnectivityManager, now we have to wait
					mApnAvailable.await(10, TimeUnit.SECONDS);
					result = isMobileMmsNetworkAvailable();
					break;
				default:
					throw new IOException("Cannot establish MMS connectivity");
			}
		} catch (InterruptedException e) {
			throw new IOException("Cannot establish MMS connectivity");
		} finally {
			// Cleared on every exit so later network callbacks never count down a stale latch.
			mApnAvailable = null;
		}
		
		return result;
	}
	protected void endMmsConnectivity() {
		try {
			ConnectivityManager cm = InviApplication.getInstance().getConnectivityManager();
			// Runs even when begin returned false or threw, because processItem calls this from
			// its finally block.
			cm.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, FEATURE_ENABLE_MMS);
		} finally { 
			releaseWakeLock();
		}
	}
	
	private synchronized void createWakeLock() {
		// Create a new wake lock if we haven't made one yet.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) InviApplication.getInstance().getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS Connectivity");
			// Not reference counted, so one release frees the lock however many times acquire ran.
			mWakeLock.setReferenceCounted(false);
		}
	}

	private void acquireWakeLock() {
		// It's okay to double-acquire this because we are not using it in reference-counted mode.
		mWakeLock.acquire();
	}

	private void releaseWakeLock() {
		// Don't release the wake lock if it hasn't been created and acquired.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

}
