/*
 * Decides how an incoming message is surfaced. While the screen is on and unlocked,
 * AppModel.screenOnPopups chooses between showScreenOnNotification, which first moves the work to
 * the main thread, and a direct NotificationUtils.notify. Otherwise AppModel.screenOffPopups
 * chooses between LockScreenNotificationActivity and NotificationUtils.notify. init builds the
 * single instance and getInstance only returns it, so init must run first. As a ContentAnimator
 * hide listener, the controller also drops a hidden popup's thread from mNotificationMap.
 */
package com.gallerex.android.control.notifications;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.gallerex.android.activities.LockScreenNotificationActivity;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.utils.NotificationUtils;
import com.gallerex.android.view.widgets.sliders.ContentAnimator;

import java.util.LinkedHashMap;

public class NotificationController implements ContentAnimator.OnHideListener {

	@SuppressWarnings("unused")
	private static final String TAG = "NotificationController";

	private static NotificationController sInstance = null;

	private Context mContext;
	private PowerManager mPowerManager;
	private LinkedHashMap<ThreadDescriptor, InviNotification> mNotificationMap = new LinkedHashMap<>();

	private Handler mHandler;

	/**
	 * new Handler() binds to the looper of the thread that runs init, so showScreenOnNotification
	 * only reaches the main thread if init is called there.
	 */
	private NotificationController(Context context) {
		mContext = context;
		mHandler = new Handler();
		mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
	}

	public static void init(Context context) {
		sInstance = new NotificationController(context);
	}

	/**
	 * Returns null until init has run; unlike NetworkStateManager, it never creates an instance
	 * itself.
	 */
	public static NotificationController getInstance() {
		return sInstance;
	}

	private void doShowScreenOnNotification(final MessageDescriptor message,
			final ThreadDescriptor thread) {
		
		NotificationUtils.notify(message, thread);

	}

	@Override
	public void onHide(ContentAnimator view, boolean isAutoHidden) {
		// The hidden view is cast to InviNotification and its thread's entry is removed from
		// mNotificationMap.
		InviNotification notification = (InviNotification) view;
		if (notification != null) {
			mNotificationMap.remove(notification.getThread());
		}

	}

	@SuppressWarnings("deprecation")
	private boolean isScreenOn() {
		return mPowerManager.isScreenOn();
	}

	/**
	 * Below Jelly Bean this always reports unlocked, so notify then decides by screen state alone.
	 */
	private boolean isScreenLocked() {
		boolean locked = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			KeyguardManager myKM = (KeyguardManager) mContext
					.getSystemService(Context.KEYGUARD_SERVICE);
			if (myKM.isKeyguardLocked() || myKM.inKeyguardRestrictedInputMode()) {
				locked = true;
			}

		}
		return locked;
	}

	public synchronized void showScreenOnNotification(final MessageDescriptor message,
			final ThreadDescriptor thread) {

		// A call made on the main thread runs at once; from any other thread the work is posted to
		// mHandler.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			doShowScreenOnNotification(message, thread);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					doShowScreenOnNotification(message, thread);
				}
			});
		}

	}

	/**
	 * For example, a message that arrives while the screen is off and screenOffPopups is false
	 * goes straight to NotificationUtils.notify. The same message with the screen on, unlocked and
	 * screenOnPopups true goes through showScreenOnNotification.
	 */
	public void notify(MessageDescriptor message, ThreadDescriptor thread) {
		if (isScreenOn() && !isScreenLocked()) {

			if (AppModel.screenOnPopups) {
				showScreenOnNotification(message, thread);
			} else {
				NotificationUtils.notify(message, thread);
			}

			return;
		} else {
			if (AppModel.screenOffPopups) {
				LockScreenNotificationActivity.start(mContext, message, thread);
			} else {
				NotificationUtils.notify(message, thread);
			}
		}

	}

}
