/*
 * Shows incoming message popups over the lock screen, with one view per thread. start launches the
 * activity in a new task with the thread and message as extras. onCreate sets window flags that
 * turn the screen on and show it over the keyguard, then adds the first popup, and onNewIntent
 * adds each later one. addNotification fills in a missing cover photo from shared preferences, or
 * picks a new one and stores it. It then plays the channel sound and either updates the view
 * already shown for that thread or adds a new one, hiding one view first when four are shown. The
 * activity closes when removals leave one view or none, or when a swipe with operation 1 dismisses
 * the keyguard; errors fall back to a regular notification.
 */
package com.gallerex.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.control.notifications.InviNotification;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.NotificationUtils;
import com.gallerex.android.utils.collections.sharedprefs.SharedPreferencesHashMap;
import com.gallerex.android.utils.images.PicassoImageLoader;
import com.gallerex.android.view.widgets.TextBackgroundDrawable;
import com.gallerex.android.view.widgets.sliders.ContentSwipeSlider;
import com.gallerex.android.view.widgets.sliders.behavior.ChildViewBehavior;
import com.gallerex.android.view.widgets.sliders.behavior.IViewBehavior;

import org.apache.commons.lang3.StringUtils;

public class LockScreenNotificationActivity extends Activity implements
		ViewGroup.OnHierarchyChangeListener,
		ContentSwipeSlider.OnContentSwipeListener {

	private static final String TAG = "LockScreenNotificationActivity";
	/**
	 * This is the cap on stacked popups, so a fifth thread hides an existing view first.
	 */
	private static final int MAX_NOTIFICATIONS = 4;

	private static final String EXTRA_THREAD = "thread";
	private static final String EXTRA_MESSAGE = "message";

	private FrameLayout mNotificationStack;
	private TextView mHeader;
	private IViewBehavior mNotificationViewBehavior;

	public static void start(Context context, MessageDescriptor message,
			ThreadDescriptor thread) {
		Intent i = new Intent(context, LockScreenNotificationActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_NO_USER_ACTION)
				.putExtra(EXTRA_THREAD, thread).putExtra(EXTRA_MESSAGE, message);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);

		try {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			setContentView(R.layout.lock_screen_notification_activity);

			mNotificationStack = (FrameLayout) findViewById(R.id.notification_stack);
			mNotificationStack.setOnHierarchyChangeListener(this);

			mHeader = (TextView) findViewById(R.id.header);
			TextBackgroundDrawable tbdr = new TextBackgroundDrawable(false);
			mHeader.setBackgroundDrawable(tbdr);

			mNotificationViewBehavior = new ChildViewBehavior(mNotificationStack);
			// The launching intent carries the first message; later messages arrive through
			// onNewIntent.
			addNotification(getIntent());
		} catch (Throwable e) {
			Logger.e(TAG, e);
			doDefaultNotificationFromIntent();
		}
	}

	private void doDefaultNotificationFromIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			ThreadDescriptor thread = intent.getParcelableExtra(EXTRA_THREAD);
			MessageDescriptor message = intent.getParcelableExtra(EXTRA_MESSAGE);

			// Both extras are needed; if either is missing, nothing is shown at all.
			if (thread != null && message != null) {
				NotificationUtils.notify(message, thread);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		addNotification(intent);
	}

	private void addNotification(Intent intent) {
		if (intent != null) {
			ThreadDescriptor thread = intent.getParcelableExtra(EXTRA_THREAD);
			MessageDescriptor message = intent.getParcelableExtra(EXTRA_MESSAGE);

			if (thread != null && message != null) {
				if (StringUtils.isBlank(thread.getCoverPhotoUri())) {
					SharedPreferencesHashMap smap = SharedPreferencesHashMap.instance;
					// The key depends on group or user and on the channel address, for example
					// G_<address>_PHOTO, so a thread keeps the same cover across popups.
					String k = String
							.format(thread.isGroup() ? "G_%s_PHOTO"
									: "U_%s_PHOTO",
									thread.getCurrentMessageChannel().getNormalizedAddress());
					if (smap.contains(k)) {
						thread.setCoverPhotoUri(smap.get(k));
					}
					// The photo is still blank when no key was stored or the stored value was
					// blank; then the next cover is chosen and saved under the key.
					if (StringUtils.isBlank(thread.getCoverPhotoUri())) {
						thread.setCoverPhotoUri(PicassoImageLoader.CoverPhotoHelper.getInstance()
								.getNextCoverPhotoUriAbsolutePath());
						smap.put(k, thread.getCoverPhotoUri());
					}
				}
				NotificationUtils.playNotificationForChannel(message
						.getMessageChannel());

				try {
					InviNotification n = getNotificationByThread(thread);
					// A thread that is already shown is refreshed in place, not stacked again, so
					// each thread has at most one view.
					if (n != null) {
						n.set(message, thread);
						mNotificationStack.invalidate();
					} else {
						// Capacity is checked only before adding a new view, never when an
						// existing view is updated.
						ensureCapacity();
						n = new InviNotification(this, 0,
								AppModel.screenOffPopupTimeout);
						n.setViewBehavior(mNotificationViewBehavior);
						n.set(message, thread);
						n.setSwipeListener(this);
						n.show(true);
					}
				} catch (Exception e) {
					Logger.e(TAG, e);
					doDefaultNotificationFromIntent();
				}
			} else {
				Logger.e(TAG, "thread=" + thread + ", message=" + message);
			}
		}
	}

	private void ensureCapacity() {
		if (mNotificationStack.getChildCount() >= MAX_NOTIFICATIONS) {
			// Hides the child at index 0 to make room for the new popup.
			InviNotification n = (InviNotification) mNotificationStack
					.getChildAt(0);
			n.hide(true);
		}
	}

	private InviNotification getNotificationByThread(ThreadDescriptor thread) {
		InviNotification n;
		for (int i = 0, s = mNotificationStack.getChildCount(); i < s; i++) {
			n = (InviNotification) mNotificationStack.getChildAt(i);
			// Matching uses ThreadDescriptor.equals, and every child is cast to InviNotification,
			// so the stack must hold only those views.
			if (n.getThread().equals(thread)) {
				return n;
			}
		}
		return null;
	}

	protected void dismissKeyGuard() {
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	@Override
	public void onChildViewAdded(View parent, View child) {
		// do nothing;
	}

	@Override
	public void onChildViewRemoved(View parent, View child) {
		// A removal that leaves the stack with one child or none closes the activity.
		if (mNotificationStack.getChildCount() <= 1) {
			finish();
		}
	}

	@Override
	public void onContentSwiped(ContentSwipeSlider view, int swipeOpId) {
		// Only swipe operation 1 dismisses the keyguard and closes the activity; other operation
		// ids are ignored here.
		if (swipeOpId == 1) {
			dismissKeyGuard();
			finish();
		}
	}
}
