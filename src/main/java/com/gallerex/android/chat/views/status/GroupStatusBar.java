/*
 * Shows the other members of a group chat as a horizontally scrolling row of round photos. Active
 * members sit at the front at full opacity, and inactive ones are dimmed to 0.4 alpha. mUsers maps
 * user id to an active flag, with photo views and typing-animation views kept in parallel maps.
 * rebuildGroupMembersList and addMemberToGroup add dimmed photos, setUserActive promotes a member
 * and can show a typing animation, and setUserNotActive dims them again. Timeouts run on one
 * Handler: a typing sign is removed after 6 seconds, and presence lapses after one minute without
 * a fresh setUserActive call.
 */
package com.gallerex.android.chat.views.status;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.transformations.CircleTransformation;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.images.UriHelper;
import com.gallerex.android.utils.simplifiers.SimpleTarget;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GroupStatusBar extends HorizontalScrollView {

    /**
     * One minute: how long a member stays active after their last setUserActive call before
     * RemovePresenceRunnable dims them.
     */
    private static final long PRESENCE_TIMEOUT_DURATION = DateUtils.MINUTE_IN_MILLIS;
    /**
     * 6000 ms: lifetime of a typing animation, and also the repeat interval of mUpdateRunnable.
     */
    private static final long TYPING_TIMEOUT_DURATION = 1000 * 6;
    private static final String TAG = "GroupStatusBar";
    /**
     * Resolved once when the class loads, so the application instance must already exist by then.
     */
    private static final String NO_NETWORK_CONNECTION = InviApplication.getInstance().getResources().getString(R.string.no_internet_connection);

    private Paint mLastSeenTextPaint;
    private int mLastSeenTextWidth;
    private Handler mHandler;
    private LinearLayout mContainer;

    /* keeps track of the current user list */
    private Map<String, Boolean> mUsers = new HashMap<>();

    /**
     * Photo view per user id; addUserChatPhoto puts entries here and overwrites them when a member
     * is re-added as active.
     */
    private Map<String, GroupStatusBarImageView> userIdToImageViewMap = new HashMap<>();
    /**
     * Typing-animation view per user id; an entry exists only while its animation is inside
     * mContainer.
     */
    private Map<String, GroupStatusBarImageView> userIdToTypingImageViewMap = new HashMap<>();
    /**
     * One RemovePresenceRunnable per user, reused so that the pending presence timeout can be
     * matched and cancelled by identity.
     */
    private Map<String, RemovePresenceRunnable> userIdToPresenceRunnableMap = new HashMap<>();
    /**
     * Set to true by setUserNotActive while mOnline is false, and exposed through
     * getShouldSendActiveBack.
     */
    private boolean mShouldSendActiveBack = false;

    private SimpleTarget imageTarget;
    private boolean mNetworkConnected = true;
    private int mNoNetworkConnectionTextWidth = 0;
    private long mLastSeenTime = -1L;
    private String mLastSeenTimeString = null;

    public GroupStatusBar(Context context) {
        super(context);
        init(context);
    }

    public GroupStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GroupStatusBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * HorizontalScrollView takes a single direct child, so every photo goes into mContainer. Here
     * -1 is MATCH_PARENT, and the LayoutTransition animates photos being added or removed.
     */
    private void init(Context context) {
        mHandler = new Handler();

        mContainer = new LinearLayout(context);
        mContainer.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        mContainer.setLayoutTransition(new LayoutTransition());
        addView(mContainer);
    }

    /**
     * Only members not yet in mUsers get a new dimmed photo appended. Existing members are reset
     * to inactive in the map, but their views are left as they are. The current user, matched
     * ignoring case, is skipped. For example, with a already shown and the list [a, b, self], only
     * b gets a photo. A null list does nothing.
     */
    public void rebuildGroupMembersList(List<UserDescriptor> users) {
        if (users != null) {
            for (UserDescriptor user : users) {
                if (!StringUtils.equalsIgnoreCase(user.username, Settings.getUserId())) {
                    Boolean mapUser = mUsers.put(user.username, false);
                    if (mapUser == null) {
                        addUserChatPhoto(user.username, false);
                    }
                }
            }
        }
    }

    /**
     * Unlike rebuildGroupMembersList, this does not filter out the current user; a repeated id
     * adds no second photo.
     */
    public void addMemberToGroup(String userId) {
        Boolean mapUser = mUsers.put(userId, false);
        if (mapUser == null) {
            addUserChatPhoto(userId, false);
        }
    }

    /**
     * Takes the member's photo out of the row if one exists, then drops the member from mUsers.
     */
    public void removeMemberFromGroup(String userId) {
        GroupStatusBarImageView imageView = userIdToImageViewMap.get(userId);
        if (imageView != null) {
            mContainer.removeView(imageView);
        }
        mUsers.remove(userId);
    }

    /**
     * Null and the current user are ignored. put returns the previous state: null means unknown,
     * false means a dimmed photo exists, and true means already active. In the first two cases a
     * new active photo goes to the front, after any dimmed one is removed. An already active user
     * keeps their photo.
     */
    public void setUserActive(String userId, boolean isTyping) {
        if (userId == null || StringUtils.equalsIgnoreCase(userId, Settings.getUserId())) {
            return;
        }
        Boolean isUserActive = mUsers.put(userId, true);
        if (isUserActive != null && !isUserActive) {
            GroupStatusBarImageView imageView = userIdToImageViewMap.get(userId);
            if (imageView != null) {
                mContainer.removeView(imageView);
            }
        }

        if (isUserActive == null || !isUserActive) {
            addUserChatPhoto(userId, true);
        }

        // An animation is created only if none is showing. Index 1 places it right after the front
        // photo, which is this user's when they were just promoted.
        if (isTyping) {
            GroupStatusBarImageView typingView = userIdToTypingImageViewMap.get(userId);
            if (typingView == null) {
                GroupStatusBarImageView typingImage = new GroupStatusBarImageView(getContext());
                typingImage.getImageView().setBackgroundResource(R.drawable.group_typing_animation);
                // Get the background, which has been compiled to an AnimationDrawable object.
                AnimationDrawable animation = (AnimationDrawable) typingImage.getImageView().getBackground();
                animation.start();
                userIdToTypingImageViewMap.put(userId, typingImage);
                mContainer.addView(typingImage, 1);
                mHandler.removeCallbacks(new RemoveTypingRunnable(userId), userId);
                // Posted with the user id as token, it removes the animation after 6 seconds.
                // Repeated typing calls while it shows do not extend that time.
                mHandler.postAtTime(new RemoveTypingRunnable(userId), userId, SystemClock.uptimeMillis() + TYPING_TIMEOUT_DURATION);
            }
        } else {
            // When the user is not typing, any animation for them is taken down at once.
            mHandler.removeCallbacks(new RemoveTypingRunnable(userId), userId);
            removeTypingSign(userId);
        }

        // Reusing the stored runnable lets removeCallbacks cancel the previous timeout, so every
        // activity call restarts the one-minute window. For example, calls at 0 s and 40 s dim the
        // user at 100 s.
        RemovePresenceRunnable presenceRunnable = userIdToPresenceRunnableMap.get(userId);
        if (presenceRunnable == null) {
            presenceRunnable = new RemovePresenceRunnable(userId);
            userIdToPresenceRunnableMap.put(userId, presenceRunnable);
        }
        mHandler.removeCallbacks(presenceRunnable);
        mHandler.postAtTime(presenceRunnable, userId, SystemClock.uptimeMillis() + PRESENCE_TIMEOUT_DURATION);
    }

    /**
     * Reached from RemovePresenceRunnable or called directly. The user stays in the row, dimmed to
     * 0.4 alpha in place rather than moved to the back, and any typing animation is removed.
     */
    public void setUserNotActive(String userId) {
        if (!mOnline) {
            setShouldSendActiveBack(true);
        }

        mHandler.removeCallbacks(new RemoveTypingRunnable(userId), userId);
        mHandler.removeCallbacks(new RemovePresenceRunnable(userId), userId);
        mUsers.put(userId, false);
        GroupStatusBarImageView imageView = userIdToImageViewMap.get(userId);
        if (imageView != null) {
            imageView.getImageView().setAlpha(0.4f);
        }
        removeTypingSign(userId);
    }

    /**
     * Does nothing when the user has no typing animation shown.
     */
    public void removeTypingSign(String userId) {
        GroupStatusBarImageView typingView = userIdToTypingImageViewMap.get(userId);
        if (typingView != null) {
            mContainer.removeView(typingView);
            userIdToTypingImageViewMap.remove(userId);
        }
    }


    public void setLastSeenTime(long time) {
    }

    public void setLastMessageSeen(boolean lastMessageSeen) {
    }


    public void setNetworkConnected(boolean networkConnected) {

    }

    private boolean mLastMessageSeen = false;

    public boolean getShouldSendActiveBack() {
        return mShouldSendActiveBack;
    }

    public void setShouldSendActiveBack(boolean mShouldSendActiveBack) {
        this.mShouldSendActiveBack = mShouldSendActiveBack;
    }

    /**
     * Returns the live map rather than a copy, so callers see and change this view's own state.
     */
    public Map<String, GroupStatusBarImageView> getUserIdToImageViewMap() {
        return userIdToImageViewMap;
    }

    /**
     * Shows the default photo at once, then loads the user's thumbnail through Picasso. The
     * thumbnail is cut to a circle, resized to the status bar height in both dimensions, and
     * center-cropped.
     */
    public void setChatPhoto(String uid, final GroupStatusBarImageView imageView, boolean withPlaceHolder) {
        imageView.getImageView().setImageResource(R.drawable.ic_default_chat_photo);


        RequestCreator rc = InviPicasso.get().load(UriHelper.getUserThumbPhotoUri(uid))
                .transform(new CircleTransformation()).resizeDimen(R.dimen.group_statusbar_height, R.dimen.group_statusbar_height).centerCrop();
        // Kept on the view because Picasso holds targets only weakly and could otherwise drop the
        // callback.
        rc.into(imageTarget = new SimpleTarget() {
            // Fades from a transparent layer to the loaded bitmap over 1000 ms, replacing the
            // placeholder.
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Drawable[] layers = new Drawable[2];
                layers[0] = new ColorDrawable(0);
                layers[1] = new BitmapDrawable(getResources(), bitmap);
                TransitionDrawable td = new TransitionDrawable(layers);
                imageView.getImageView().setImageDrawable(td);
                td.startTransition(1000);
            }
        });
        // Tagging the view keeps each target referenced as long as its view lives; the imageTarget
        // field holds only the latest one.
        imageView.setTag(imageTarget);
    }

    private boolean mOnline = false;

    /**
     * Active photos go to the front at index 0 at full opacity. Inactive ones are dimmed to 0.4
     * alpha and appended at the end, so active members lead the row.
     */
    private void addUserChatPhoto(String userId, boolean isActive) {
        GroupStatusBarImageView imageView = new GroupStatusBarImageView(getContext());
        imageView.setPadding(5, 0, 5, 0);
        setChatPhoto(userId, imageView, true);
        if (isActive) {
            mContainer.addView(imageView, 0);
        } else {
            imageView.getImageView().setAlpha(0.4f);
            mContainer.addView(imageView);
        }
        userIdToImageViewMap.put(userId, imageView);
    }

    /**
     * Reposts itself every 6 seconds for as long as mOnline is false.
     */
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            setLastSeenTime(mLastSeenTime);
            // continue to trigger
            if (!mOnline) {
                mHandler.postDelayed(mUpdateRunnable, TYPING_TIMEOUT_DURATION);
            }
        }
    };

    /**
     * Wraps one ImageView in a FrameLayout, so the padding set in addUserChatPhoto surrounds the
     * photo. Its private constructors mean only GroupStatusBar creates these.
     */
    public class GroupStatusBarImageView extends FrameLayout {

        private ImageView mImageView;

        private GroupStatusBarImageView(Context context) {
            super(context);
            init();
        }

        private GroupStatusBarImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        private GroupStatusBarImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        private void init() {
            mImageView = new ImageView(getContext());
            addView(mImageView);
        }

        public ImageView getImageView() {
            return mImageView;
        }

    }

    /**
     * Runs when a presence timeout lapses and dims the user through setUserNotActive.
     */
    private class RemovePresenceRunnable implements Runnable {

        private String userId;

        RemovePresenceRunnable(String userId) {
            this.userId = userId;
        }

        @Override
        public void run() {
            setUserNotActive(userId);
        }
    }

    /**
     * Runs when a typing timeout lapses and takes down only the typing animation, leaving presence
     * as it is.
     */
    private class RemoveTypingRunnable implements Runnable {

        private String userId;

        RemoveTypingRunnable(String userId) {
            this.userId = userId;
        }

        @Override
        public void run() {
            removeTypingSign(userId);
        }
    }
}
