/*
 * Manages a media panel that slides down from the top of the activity's content view. The panel
 * holds a pager showing either a menu of media apps or media views built from chat messages. The
 * container is added fully hidden with a negative top margin equal to its full height. Opening,
 * closing, dragging, stretching and flinging all work by changing that margin, and the height once
 * the panel is enlarged, while sizes are reported to an IMediaSupervisor. Opening sets mIsShowing
 * at once, and the end listener of the shared slide animator finishes the work; closing ends in
 * doHide. A message-id-to-position map keeps pager positions in step with adds and deletes, and a
 * first-time tutorial plays chained animations over a screenshot.
 */
package com.gallerex.android.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.chat.views.IMediaView;
import com.gallerex.android.chat.views.MediaControllerMenuAdapter;
import com.gallerex.android.chat.views.MediaControllerMessageAdapter;
import com.gallerex.android.chat.views.addmenu.AppMediaView;
import com.gallerex.android.chat.views.camera.CameraMediaView;
import com.gallerex.android.chat.views.youtube.YouTubeNativePlayerMediaView;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.utils.Analytics;
import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.view.WindowOrientationListener;
import com.gallerex.android.view.widgets.CustomFontTextView;
import com.gallerex.android.view.widgets.MediaViewContainer;
import com.gallerex.android.view.widgets.MediaViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also the click listener for the media buttons; onClick moves the menu pager to the app behind
 * the tapped button.
 */
public class MediaController implements View.OnClickListener {

    /**
     * Static, so one slide animation is shared by every controller instance; getSlideAnimator
     * cancels the previous one before building a new one, and isAnimating reads it.
     */
    public static ValueAnimator slideAnimator;
    private static final String TAG = "MediaController";
    protected AppMediaView mMediaGeneratorMenu;
    protected AppMediaView mGalleryMediaView;
    protected AppMediaView mCameraMediaView;
    protected AppMediaView mBrowserMediaView;
    protected AppMediaView mYouTubeMediaView;
    protected AppMediaView mFacebookMediaView;
    protected AppMediaView mTwitterMediaView;
    protected AppMediaView mTumblrMediaView;
    protected AppMediaView m2048MediaView;
    /**
     * The education views are looked up from the activity each time showEducation runs, and stay
     * null until then.
     */
    private ImageView educationPointerView = null;
    private ImageView educationThumbnailView = null;
    private View educationWrapperView = null;
    private TextView educationOverlayView;
    private View mHandle;
    private IMediaSupervisor mMediaSupervisor = null;
    private ActionBarActivity mParentActivity;
    private OrientationChangeListener mOrientationChangeListener = null;
    private MediaViewContainer mMediaContentView;
    private MediaViewPager mViewPager;
    /**
     * Pager height, set to half the screen width at construction, e.g. 540 px on a 1080 px wide
     * screen; getFullHeight adds the handle height to it.
     */
    private int mDefaultHeight;
    /**
     * Becomes true as soon as an open starts, before the slide finishes, and false as soon as a
     * close starts; it gates stretching, finishSlideAnimation and back handling.
     */
    private boolean mIsShowing = false;
    private boolean mFullScreen = false;
    private boolean mIsLandscape = false;
    private MessageDescriptor mPendingMessageToShare;
    private MediaControllerMessageAdapter mMediaControllerMessageAdapter;
    private MediaControllerMenuAdapter mMediaControllerMenuAdapter;
    private IMediaControllerStateListener mediaControllerStateListener;
    /**
     * Set only by closeMediaViewer, so the closed callback fires for a real close and not when a
     * partial stretch slides back up.
     */
    private boolean isFromHide = false;
    private boolean continueEducation = true;
    /**
     * About 10 dp: during a drag, a panel whose margin comes within this distance of fully hidden
     * is closed.
     */
    private int mMinHeight = DisplayUtils.dipToPixels(10.0f);
    private Handler educationHandler = new Handler();
    /**
     * Message id to pager position in the message adapter; deleteMessage keeps the values dense
     * (0..n-1), and the map is cleared whenever the adapter content is replaced.
     */
    private Map<Long, Integer> messageIdToIndexMap;

    /**
     * The setup order matters: the container is inflated first, because the listener setup and
     * view lookups below all work on it.
     */
    public MediaController(ActionBarActivity parentActivity, IMediaSupervisor mediaSupervisor) {
        mParentActivity = parentActivity;
        mDefaultHeight = mParentActivity.getResources().getDisplayMetrics().widthPixels / 2;
        mMediaSupervisor = mediaSupervisor;
        mOrientationChangeListener = new OrientationChangeListener(mParentActivity);
        messageIdToIndexMap = new HashMap<>();
        // Inflated with no parent; attachToHierarchy adds it to the content FrameLayout with its
        // own layout params.
        mMediaContentView = (MediaViewContainer) LayoutInflater.from(mParentActivity).inflate(R.layout.media_player_container, null, false);
        initHandleTouchListener();
        mHandle = mMediaContentView.findViewById(R.id.handle);
        mViewPager = (MediaViewPager) mMediaContentView.findViewById(R.id.media_view);
        // The cast requires the parent activity to be a MainNavigationActivity, which receives
        // drag events from the pager.
        mViewPager.setOnDragListener((MainNavigationActivity) parentActivity);
        initViewPagerOnSwipeListener();
        // Builds the menu adapter but does not set it on the pager; openMediaMenu, stretching or
        // the message openers set an adapter later.
        loadAppsToAdapter();
        attachToHierarchy();
    }

    public boolean isFullScreen() {
        return mFullScreen;
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    /**
     * Landscape alone is not enough; full screen must also be set, which setFullScreenInLandscape
     * does together with the landscape flag.
     */
    public boolean isFullScreenInLandscape() {
        return mIsLandscape && isFullScreen();
    }

    /**
     * Returns false whenever the pager is not on the message adapter, even if the map still holds
     * ids from an earlier message set.
     */
    public boolean isMessageExists(long messageId) {
        return messageIdToIndexMap.size() != 0 && (mViewPager.getAdapter() instanceof MediaControllerMessageAdapter) ?
                messageIdToIndexMap.containsKey(messageId) : false;
    }

    private int getMediaViewHeight() {
        return this.mViewPager.getHeight();
    }

    /**
     * Reads the platform's status_bar_height dimension by name; returns 0 when the resource is not
     * found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = mParentActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mParentActivity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Panel height in hybrid mode, e.g. 540 px pager plus a 60 px handle gives 600 px; it is also
     * the distance the panel hides above the screen.
     */
    public int getFullHeight() {

        return mDefaultHeight + mParentActivity.getResources().getDimensionPixelSize(R.dimen.media_view_handle_height);
    }

    /**
     * The activity's root content FrameLayout, which hosts the panel as an overlay child.
     */
    private FrameLayout getActivityContentView() {
        return (FrameLayout) mParentActivity.findViewById(android.R.id.content);
    }

    public CameraMediaView getCameraMediaView() {
        return (CameraMediaView) mCameraMediaView;
    }

    /**
     * Returns null when the pager has neither adapter, e.g. before any adapter has been set.
     */
    public IMediaView getCurrentItem() {

        PagerAdapter adapter = mViewPager.getAdapter();
        int position = mViewPager.getCurrentItem();
        return adapter instanceof MediaControllerMenuAdapter ? mMediaControllerMenuAdapter.getAppAt(position) :
                (adapter instanceof MediaControllerMessageAdapter ? mMediaControllerMessageAdapter.getMediaViewAt(position) : null);
    }

    public MessageDescriptor getPendingMessageToShare() {
        return mPendingMessageToShare;
    }

    /**
     * Jumps the pager; onPageSelected then runs for the new page.
     */
    public void setCurrentItem(int position) {
        mViewPager.setCurrentItem(position);
    }

    public void setMediaControllerStateListener(IMediaControllerStateListener mediaControllerStateListener) {
        this.mediaControllerStateListener = mediaControllerStateListener;
    }

    /**
     * Reuses the adapter if it exists; when the requested message is already in the current set,
     * it only jumps to it and avoids rebuilding every view.
     */
    public void openMediaViewerWithMessages(List<MessageDescriptor> messages, long currentMessageId) {

        if (mMediaControllerMessageAdapter == null) {
            mMediaControllerMessageAdapter = new MediaControllerMessageAdapter(mParentActivity.getSupportFragmentManager());
        }
        if (isMessageExists(currentMessageId)) {
            setCurrentItem(messageIdToIndexMap.get(currentMessageId));
        } else {
            // A new set replaces the old one, so stale ids must go before
            // prepareMediaViewsFromMessages refills the map.
            messageIdToIndexMap.clear();
            List<IMediaView> mediaViews = prepareMediaViewsFromMessages(messages);
            mViewPager.setAdapter(mMediaControllerMessageAdapter);
            mMediaControllerMessageAdapter.setMediaViews(mediaViews);
            mMediaControllerMessageAdapter.notifyDataSetChanged();
            // The lookup is unboxed, so currentMessageId is expected to be one of the messages
            // that produced a view.
            setCurrentItem(this.messageIdToIndexMap.get(currentMessageId));
        }
    }

    /**
     * Shows the given {@link IMediaView} list, which is not tied to messages, in the message pager.
     */
    public void openMediaViewWithNonMessageViews(List<IMediaView> mediaViewList) {

        if (mMediaControllerMessageAdapter == null) {
            mMediaControllerMessageAdapter = new MediaControllerMessageAdapter(mParentActivity.getSupportFragmentManager());
        }
        if (mMediaControllerMessageAdapter != null) {
            // Clearing the map makes isMessageExists false for these views, so a later message
            // open rebuilds the adapter.
            messageIdToIndexMap.clear();
            mViewPager.setAdapter(mMediaControllerMessageAdapter);
            mMediaControllerMessageAdapter.setMediaViews(mediaViewList);
            mMediaControllerMessageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Single-view variant of {@link MediaController#openMediaViewWithNonMessageViews(List)}.
     */
    public void openMediaViewWithNonMessageViews(IMediaView mediaView) {

        List<IMediaView> mediaViewList = new ArrayList<>();
        mediaViewList.add(mediaView);
        openMediaViewWithNonMessageViews(mediaViewList);
    }

    /**
     * Builds views for messages that have rich media and records each message's position. Messages
     * without a view are skipped without leaving a gap, e.g. m1(view), m2(none), m3(view) gives
     * m1→0, m3→1. The map is not cleared here; callers do that.
     */
    private List<IMediaView> prepareMediaViewsFromMessages(List<MessageDescriptor> messages) {
        List<IMediaView> mediaViewList = new ArrayList<>();

        for (MessageDescriptor message : messages) {
            IMediaView mediaView = MediaViewFactory.createRichMediaViewFromMessage(message);
            if (mediaView != null) {
                messageIdToIndexMap.put(message.getId(), mediaViewList.size());
                mediaViewList.add(mediaView);
            }
        }

        return mediaViewList;
    }

    /**
     * Returns the view only when exactly one was produced, otherwise null; as a side effect the
     * message id is put into the map at 0.
     */
    private IMediaView prepareMediaViewsFromMessages(MessageDescriptor message) {

        List<MessageDescriptor> messages = new ArrayList<>();
        messages.add(message);
        List<IMediaView> mediaViewList = prepareMediaViewsFromMessages(messages);
        return (mediaViewList != null && mediaViewList.size() == 1) ? mediaViewList.get(0) : null;
    }

    /**
     * Acts only while the panel is showing message views; in menu mode or when hidden the message
     * is ignored.
     */
    public void addMessage(MessageDescriptor message) {

        if (isShowing() && mViewPager != null) {
            PagerAdapter adapter = mViewPager.getAdapter();
            if (adapter instanceof MediaControllerMessageAdapter) {
                IMediaView mediaView = prepareMediaViewsFromMessages(message);
                if (mediaView != null) {
                    // Appending puts the view at the adapter's current count; this also overwrites
                    // the index 0 that the single-message helper wrote for this id.
                    messageIdToIndexMap.put(message.getId(), mMediaControllerMessageAdapter.getCount());
                    mMediaControllerMessageAdapter.addMediaView(mediaView);
                    mMediaControllerMessageAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Removes the view and shifts later positions down by one. With a→0, b→1, c→2, deleting b
     * removes index 1 and leaves a→0, c→1.
     */
    public void deleteMessage(long messageId) {
        if (isMessageExists(messageId)) {
            Log.d(TAG, "Deleting message with ID " + messageId);
            int index = messageIdToIndexMap.get(messageId);

            mMediaControllerMessageAdapter.removeMessage(index);
            messageIdToIndexMap.remove(messageId);
            for (Map.Entry<Long, Integer> entry : messageIdToIndexMap.entrySet()) {
                if (entry.getValue() > index) {
                    entry.setValue(entry.getValue() - 1);
                }
            }
            mMediaControllerMessageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates the nine menu apps; only their list order below sets the pager order, and other code
     * reads each app's position through getAppPosition.
     */
    private void loadAppsToAdapter() {
        mMediaGeneratorMenu = MediaViewFactory.createMenuMediaView(MediaViewFactory.MediaViewType.TYPE_MENU);
        mGalleryMediaView = MediaViewFactory.createMenuMediaView(MediaViewFactory.MediaViewType.TYPE_GALLERY);
        mCameraMediaView = MediaViewFactory.createMenuMediaView(MediaViewFactory.MediaViewType.TYPE_CAMERA);

        mBrowserMediaView = MediaViewFactory.createMenuMediaView(MediaViewFactory.MediaViewType.TYPE_BROWSER);
        mYouTubeMediaView = MediaViewFactory.createMenuMediaView(MediaViewFactory.MediaViewType.TYPE_YOUTUBE_SEARCH);
        mFacebookMediaView = MediaViewFactory.createMenuMediaView(MediaViewFactory.MediaViewType.TYPE_FACEBOOK);
        mTwitterMediaView = MediaViewFactory.createMenuMediaView(MediaViewFactory.MediaViewType.TYPE_TWITTER);
        mTumblrMediaView = MediaViewFactory.createMenuMediaView(MediaViewFactory.MediaViewType.TYPE_TUMBLR);
        m2048MediaView = MediaViewFactory.createMenuMediaView(MediaViewFactory.MediaViewType.TYPE_GAME_2048);

        // The pager order is menu, camera, gallery, browser, YouTube search, Facebook, Twitter,
        // Tumblr, 2048, which differs from the creation order above.
        List<AppMediaView> appList = new ArrayList<>();
        appList.add(mMediaGeneratorMenu);
        appList.add(mCameraMediaView);
        appList.add(mGalleryMediaView);
        appList.add(mBrowserMediaView);
        appList.add(mYouTubeMediaView);
        appList.add(mFacebookMediaView);
        appList.add(mTwitterMediaView);
        appList.add(mTumblrMediaView);
        appList.add(m2048MediaView);

        mMediaControllerMenuAdapter = new MediaControllerMenuAdapter(mParentActivity.getSupportFragmentManager());
        mMediaControllerMenuAdapter.setApps(appList);

    }

    /**
     * Pulls the hidden panel partway down during a stretch gesture; it does nothing once the panel
     * is showing.
     */
    public void openMediaViewerByStretching(float ratio) {

        if (!mIsShowing) {

            // Halves the gesture ratio, so the panel moves half as far as the finger.
            ratio = ratio * SENSITIVITY_FACTOR;
            if (mMediaControllerMenuAdapter == null) {
                mMediaControllerMenuAdapter = new MediaControllerMenuAdapter(mParentActivity.getSupportFragmentManager());
            }

            // Switches to the menu only if the pager is not already on it, which avoids resetting
            // the adapter on every move event.
            if (!(mViewPager.getAdapter() instanceof MediaControllerMenuAdapter)) {
                mViewPager.setAdapter(mMediaControllerMenuAdapter);
            }

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mMediaContentView.getLayoutParams();
            // Runs only while the panel is at least partly hidden.
            if (layoutParams.topMargin < 0) {
                // Example: full height 600 and raw ratio 0.4 gives ratio 0.2, so the margin is
                // -480 and 120 px show. Math.min clamps at 0 once the raw ratio passes 2.
                int newHeight = (int) (-getFullHeight() * (1.0f - ratio));
                layoutParams.topMargin = Math.min(0, newHeight);
                mMediaContentView.requestLayout();

                // Reports the visible height to the supervisor, 120 in the example above.
                mMediaSupervisor.onResizeMediaController((int) (getFullHeight() * ratio));
            }
        }
    }

    /**
     * Completes a stretch: show animates the margin to 0, otherwise back to hidden. isFromHide
     * stays false, so no closed callback fires.
     */
    public void finishSlideAnimation(boolean show) {
        if (!mIsShowing) {
            getSlideAnimator(show).start();
        }
    }

    /**
     * Sizes the pager to half the screen width, then adds the container at full height with its
     * margin set to -full height, so it starts fully above the visible area.
     */
    public void attachToHierarchy() {
        ViewGroup.LayoutParams mViewPagerLayoutParams = mViewPager.getLayoutParams();
        mViewPagerLayoutParams.height = mDefaultHeight;
        mViewPager.requestLayout();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, getFullHeight());
        layoutParams.topMargin = -getFullHeight();
        getActivityContentView().addView(mMediaContentView, layoutParams);
    }

    /**
     * Switches between full screen and hybrid mode; the handle that landscape hides is shown
     * again.
     */
    public void setFullScreen(boolean fullScreen) {
        if (mHandle.getVisibility() == View.GONE) {
            mHandle.setVisibility(View.VISIBLE);
        }
        // The analytics type is read from the current item before the layout changes.
        String analyticsType = getCurrentItem().getAnalyticsEventByType();
        mFullScreen = fullScreen;
        if (fullScreen) {
            // In full screen the container fills its parent in both directions.
            setMediaViewLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            Analytics.trackEvent("media_viewer_opened_full_screen",
                    "type", analyticsType);
        } else {
            // Hybrid mode returns to the fixed full height, which also undoes any height a drag
            // added.
            setMediaViewLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getFullHeight());
            Analytics.trackEvent("media_viewer_opened_hybrid_mode",
                    "type", analyticsType);
        }

        mMediaContentView.requestLayout();
        if (mMediaSupervisor != null) {
            mMediaSupervisor.onMediaFullScreenModeChanged(fullScreen);
        }

        // The item is told last, after the layout and the supervisor have changed.
        IMediaView currentItem = getCurrentItem();
        if (currentItem != null) {
            currentItem.setFullScreen(fullScreen);
        }
    }

    /**
     * Changes only layout and flags; unlike setFullScreen it sends no analytics and notifies
     * neither the supervisor nor the item.
     */
    private void setFullScreenInLandscape() {
        mFullScreen = true;
        mIsLandscape = true;
        mHandle.setVisibility(View.GONE);
        setMediaViewLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Sets width and height on the container and requests layout.
     */
    private void setMediaViewLayoutParams(int layoutWidth, int layoutHeight) {

        ViewGroup.LayoutParams lp = mMediaContentView.getLayoutParams();
        lp.width = layoutWidth;
        lp.height = layoutHeight;
        mMediaContentView.requestLayout();
    }

    /**
     * Page changes drive the item lifecycle, the paging lock, analytics and the delayed tutorial.
     */
    private void initViewPagerOnSwipeListener() {
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                Log.d(TAG, "Selected page with index " + i);
                IMediaView currentItem = getCurrentItem();
                currentItem.onShow(MediaController.this);
                // paging is blocked while the 2048 app is shown
                mViewPager.setBlocked(currentItem.getType() == MediaViewFactory.MediaViewType.TYPE_GAME_2048);
                Analytics.trackEvent(currentItem.getAnalyticsEventByType());

                // The tutorial waits one second after the page settles; showFirstTimeTutorial
                // checks the first-time setting again, so it plays only once.
                if (getCurrentItem().canShowEducation()) {

                    educationHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            showFirstTimeTutorial();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // When the pager settles, the container's scrolling flag is cleared.
                if (i == ViewPager.SCROLL_STATE_IDLE) {
                    Log.d(TAG, "Scroll is idle, disabling scrolling");
                    mMediaContentView.setScrolling(false);
                }
            }
        });
    }

    /**
     * Sets the container's long-press share and its drag and fling resizing.
     */
    private void initHandleTouchListener() {
        mMediaContentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The long-press share applies only to YouTube items outside full screen.
                // Returning false leaves the long click unconsumed.
                if (getCurrentItem().getType() == MediaViewFactory.MediaViewType.TYPE_YOUTUBE
                        || getCurrentItem().getType() == MediaViewFactory.MediaViewType.TYPE_YOUTUBE_PLAYER) {

                    if (!isFullScreen()) {

                        // Vibrates for 25 ms to confirm the long press.
                        InviApplication.getInstance().vibrate(25);
                        YouTubeNativePlayerMediaView youTubeView = (YouTubeNativePlayerMediaView)getCurrentItem();
                        boolean isForwarded = true;
                        MessageDescriptor message = youTubeView.getMessage();
                        if (message == null) {
                            isForwarded = false;
                            // With no source message, a new text message holding the video's watch
                            // URL is built and shared as not forwarded.
                            message = MessageFactory.newTextMessage("http://www.youtube.com/watch?v=" + youTubeView.getVideoId(),
                                    null);
                            // The current time in milliseconds serves as the transient local id of
                            // the new message.
                            message.setLocalTransientId(System.currentTimeMillis());
                        }
                        shareMessage(message, isForwarded);
                    }
                }
                return false;
            }
        });
        // The ACTION_UP/CANCEL handling in onTouch snaps the panel, and the gesture detector below
        // handles drags and flings.
        mMediaContentView.setOnTouchListener(new View.OnTouchListener() {
            // A fling must be four times the system's minimum fling velocity to count.
            private int mMinFlingVelocity = ViewConfiguration.get(mParentActivity).getScaledMinimumFlingVelocity() * 4;
            private int mDragStartY;
            private int mDragStartSize;
            // onDown records the starting height and raw Y; onScroll measures each move from that
            // start.
            private GestureDetector mGestureDetector = new GestureDetector(mParentActivity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                    mMediaContentView.raiseUpFlag();
                    mMediaContentView.setScrolling(false);
                    // Raw screen Y is used, so the delta stays correct while the container itself
                    // moves.
                    int deltaY = (int) e2.getRawY() - mDragStartY;
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mMediaContentView.getLayoutParams();

                    int newHeight = mDragStartSize + deltaY;
                    int topMargin = layoutParams.topMargin;

                    // Uses the margin from before this event's update; closes once less than
                    // mMinHeight of the panel remains visible.
                    if (topMargin < -MediaController.this.getFullHeight() + mMinHeight) {
                        closeMediaViewer();
                    }

                    // Reports how much of the panel is hidden, which is the negated margin.
                    if (topMargin < 0) {
                        mMediaSupervisor.onResizeMediaController(-topMargin);
                    }

                    // Pulling past the full height enlarges the panel and pins it at the top;
                    // otherwise the panel slides. Example: full 600, start 600, drag up 100 gives
                    // newHeight 500 and margin -100.
                    if (newHeight > MediaController.this.getFullHeight()) {
                        layoutParams.height = newHeight;
                        layoutParams.topMargin = 0;
                    } else {
                        layoutParams.topMargin = -MediaController.this.getFullHeight() + newHeight;
                    }

                    mMediaContentView.requestLayout();
                    return true;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    // Captures the current height and touch position as the reference for
                    // onScroll.
                    mDragStartSize = MediaController.this.mMediaContentView.getHeight();
                    mDragStartY = (int) e.getRawY();
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // velocityY is negative for an upward fling, because screen Y grows downward.
                    if (velocityY < -mMinFlingVelocity) {
                        mMediaContentView.raiseUpFlag();
                        mMediaContentView.setScrolling(false);
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mMediaContentView.getLayoutParams();
                        int currentHeight = layoutParams.height;
                        int topMargin = layoutParams.topMargin;

                        // An upward fling first leaves enlarged or full-screen mode.
                        if (currentHeight > MediaController.this.getFullHeight() || isFullScreen()) {
                            setFullScreen(false);
                        }

                        // If the panel is partly hidden, the upward fling closes it.
                        if (topMargin < 0) {
                            closeMediaViewer();
                        }

                    } else if (velocityY > mMinFlingVelocity) {
                        // A fast downward fling on an open panel goes full screen.
                        if (mIsShowing) {
                            setFullScreen(true);
                        }
                    }
                    return true;
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On release or cancel, the panel snaps to a resting state before the detector
                // sees the event.
                final int action = MotionEventCompat.getActionMasked(event);
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMediaContentView.getLayoutParams();
                    int mHeight = lp.height;
                    int topMargin = lp.topMargin;

                    // Any partial hiding at release closes the panel instead of leaving it half
                    // open.
                    if (topMargin < 0) {
                        closeMediaViewer();
                    }
                    // An enlarged panel snaps to full screen if it is taller than half the
                    // display, else back to hybrid. On a 1920 px display, 1000 goes full screen
                    // and 900 does not.
                    if (mHeight > MediaController.this.getFullHeight()) {

                        boolean z = mHeight > DisplayUtils.getDisplayMetrics().heightPixels / 2;
                        setFullScreen(z);
                    }
                }

                // Every event, including ACTION_UP/CANCEL, also goes to the gesture detector.
                return mGestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Does nothing if the panel is already closed.
     */
    public void closeMediaViewer() {
        if (mIsShowing) {
            Log.d(TAG, "Close media viewer");
            try {

                // Portrait is forced before the slide; the end listener then locks orientation
                // with NOSENSOR.
                mParentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mIsShowing = false;

                // Marks this as a real close, so the end listener fires onMediaControllerClosed
                // exactly once.
                isFromHide = true;

            } catch (Exception e) {
                Logger.e(TAG, e);
            }
            // Outside the try, so the slide still runs if the orientation change throws.
            getSlideAnimator(false).start();
        }
    }

    /**
     * Final step of a close, run from the slide animator's end listener.
     */
    private void doHide() {
        Log.d(TAG, "do hide media controller");
        ViewGroup.LayoutParams layoutParams = mMediaContentView.getLayoutParams();
        // Restores the fixed full height, undoing drag enlargement or full-screen MATCH_PARENT
        // before the next open.
        layoutParams.height = getFullHeight();
        mMediaContentView.requestLayout();
        mMediaSupervisor.onMediaEnd();

        // Shows the first child of the content view.
        getActivityContentView().getChildAt(0).setVisibility(View.VISIBLE);

        Analytics.trackEvent("media_viewer_dismissed");
    }

    /**
     * Starts a drag-and-drop share of a message; this is ignored in full screen or when there is
     * no current item.
     */
    public void shareMessage(MessageDescriptor message, boolean isForwarded) {
        IMediaView currentItem = getCurrentItem();
        if (currentItem != null && !mFullScreen) {

            Log.d(TAG, "Sharing Message with id " + message.getId());
            // Kept so the drop target can fetch the message through getPendingMessageToShare.
            mPendingMessageToShare = message;
            // The clip carries only the forwarded flag as the text "true" or "false"; the message
            // itself travels through mPendingMessageToShare.
            ClipData data = ClipData.newPlainText("forward", isForwarded ? "true" : "false");
            Bitmap bitmap = null;
            // Only the YouTube player supplies a thumbnail; any other item gets a shadow with no
            // bitmap.
            if (getCurrentItem() instanceof YouTubeNativePlayerMediaView) {
                bitmap = ((YouTubeNativePlayerMediaView) currentItem).getThumbnail();
            }
            AnimatedShadowBuilder mShadow = new AnimatedShadowBuilder(
                    currentItem.getShadowView(),
                    bitmap);

            // The container is passed as the drag's local state.
            mMediaContentView.startDrag(data, mShadow, mMediaContentView, 0);
        }
    }

    /**
     * Reports the start of media to the supervisor with 0 as the source.
     */
    public void notifyMediaShow() {

        if (mMediaSupervisor != null) {
            mMediaSupervisor.onMediaStart(0);
        }
    }

    @Override
    public void onClick(View view) {
        int position = 0;
        switch (view.getId()) {

            case R.id.media_camera_button:
                position = mCameraMediaView.getAppPosition();
                break;
            case R.id.media_gallery_button:
                position = mGalleryMediaView.getAppPosition();
                break;
            case R.id.media_audio_button:
                // The activity hands the picked file to the chat's onActivityResult.
                mParentActivity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*"),
                        ChatFragment.REQUESTCODE_PICK_AUDIO);
                // The audio button opens a picker instead of moving the pager, so it returns
                // before setCurrentItem.
                return;
            case R.id.media_web_button:
                position = mBrowserMediaView.getAppPosition();
                break;
            case R.id.media_youtube_button:
                position = mYouTubeMediaView.getAppPosition();
                break;
            case R.id.media_facebook_button:
                position = mFacebookMediaView.getAppPosition();
                break;
            case R.id.media_twitter_button:
                position = mTwitterMediaView.getAppPosition();
                break;
            case R.id.media_tumblr_button:
                position = mTumblrMediaView.getAppPosition();
                break;
            case R.id.media_2048_button:
                position = m2048MediaView.getAppPosition();
                break;
        }
        setCurrentItem(position);
    }

    /**
     * Puts the menu adapter back and shows the menu page, opening the panel if needed.
     */
    public void openMediaMenu() {
        mViewPager.setAdapter(mMediaControllerMenuAdapter);
        mMediaControllerMenuAdapter.notifyDataSetChanged();
        // The menu page is found through the app's own position, not a fixed index.
        setCurrentItem(mMediaGeneratorMenu.getAppPosition());
        mViewPager.setMenuPageTransformer();

        if (!mIsShowing) {
            openMediaViewer();
        }
    }


    /**
     * mIsShowing is set before the slide, so repeated calls and stretching are ignored while the
     * panel animates open.
     */
    public void openMediaViewer() {
        if (!mIsShowing) {
            Log.d(TAG, "open media viewer");
            mIsShowing = true;
            getSlideAnimator(true).start();
        }
    }

    /**
     * Builds, but does not start, a slide from the current margin to 0 (show) or -full height
     * (hide); each frame sets the margin and reports the hidden amount.
     */
    private ValueAnimator getSlideAnimator(final boolean show) {

        // Cancelling a running ValueAnimator also delivers onAnimationEnd, so the old slide's end
        // branch still runs before this one begins.
        if (slideAnimator != null) {
            slideAnimator.cancel();
            slideAnimator = null;
        }


        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMediaContentView.getLayoutParams();
        // Starting from the current margin lets a slide continue smoothly from a partial drag or
        // stretch.
        slideAnimator = ValueAnimator.ofInt(lp.topMargin, show ? 0 : -MediaController.this.getFullHeight())
                .setDuration(mParentActivity.getResources().getInteger(R.integer.media_viewer_animation_time));


        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                try {

                    // The show branch finishes an open: supervisor and listener callbacks, the
                    // orientation sensor, a broadcast and onMediaStart.
                    if (show) {

                        // Needed when the open came from finishSlideAnimation, which does not set
                        // the flag itself.
                        mIsShowing = true;
                        if (mMediaSupervisor != null) {
                            mMediaSupervisor.onMediaFullScreenModeChanged(false);
                        }

                        if (mediaControllerStateListener != null) {
                            mediaControllerStateListener.onMediaControllerOpened();
                        }

                        mOrientationChangeListener.enable();
                        // Rotation is allowed only while the panel is open; the orientation
                        // listener turns rotation into landscape full screen.
                        mParentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        mParentActivity.sendBroadcast(new Intent(IntentConsts.ACTION_MEDIA_VIEWER_OPENED));
                        notifyMediaShow();

                    } else {

                        // The closed callback needs isFromHide, which a stretch sliding back never
                        // sets; the flag is cleared so it fires once.
                        if (mediaControllerStateListener != null) {
                            if (isFromHide) {
                                mediaControllerStateListener.onMediaControllerClosed();
                                isFromHide = false;
                            }
                        }

                        mOrientationChangeListener.disable();
                        // Locks orientation so the sensor stops rotating the activity after close.
                        mParentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

                        // The menu pager is reset to its first page so the next open starts there.
                        if (mViewPager.getAdapter() instanceof MediaControllerMenuAdapter) {
                            setCurrentItem(0);
                        }

                        // Called last, after the listener and orientation steps.
                        doHide();
                    }
                } catch (Throwable e) {
                    Logger.e(TAG, e);
                }
            }
        });


        // Each frame moves the margin and tells the supervisor how much is hidden: 0 when fully
        // open and the full height when fully closed.
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                lp.topMargin = value;

                mMediaContentView.requestLayout();

                mMediaSupervisor.onResizeMediaController(-value);
            }
        });

        return slideAnimator;
    }

    /**
     * Plays the drag-and-drop tutorial only on the first open of the viewer, and never in full
     * screen.
     */
    private void showFirstTimeTutorial() {

        // The setting is marked after showEducation starts, so the tutorial is not shown again.
        if (Settings.isFirstTimeOpeningMediaViewer() && !isFullScreen()) {
            showEducation();
            Settings.setOpenedMediaViewer();
        }
    }

    /**
     * Popup holding the tutorial text; the overlay's touch handler dismisses it.
     */
    private PopupWindow popUp;

    @SuppressWarnings("deprecation")
    private void showEducation() {
        // Each animation step checks this flag before it runs and before it chains to the next
        // step.
        continueEducation = true;
        // An empty, display-sized view is added as a separate window to catch the first touch
        // anywhere. That touch ends the tutorial.
        educationOverlayView = new TextView(mParentActivity);
        educationOverlayView.setText("");
        educationOverlayView.setWidth(DisplayUtils.getDisplayMetrics().widthPixels);
        educationOverlayView.setHeight(DisplayUtils.getDisplayMetrics().heightPixels);
        // The first touch dismisses the popup, resets the thumbnail, hides the wrapper and removes
        // this overlay window. It returns true to consume the touch.
        educationOverlayView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popUp != null) {
                    popUp.dismiss();
                }
                animateHandBack();
                if (educationWrapperView != null) {
                    educationWrapperView.setVisibility(View.GONE);
                    educationThumbnailView.setAlpha((float) 1);
                }
                mParentActivity.getWindowManager().removeViewImmediate(educationOverlayView);
                return true;
            }
        });
        // The window is not focusable and uses in-screen layout with a translucent format.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);

        // A screenshot of the whole window is taken through the root view's drawing cache.
        View rootView = mParentActivity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
        rootView.buildDrawingCache();
        Bitmap bitmap = rootView.getDrawingCache();

        educationWrapperView = mParentActivity.findViewById(R.id.education_wrapper);
        FrameLayout.LayoutParams paramsEducation = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mDefaultHeight);

        educationWrapperView.setLayoutParams(paramsEducation);
        educationPointerView = (ImageView) mParentActivity.findViewById(R.id.education_pointer_media);
        educationThumbnailView = (ImageView) mParentActivity.findViewById(R.id.education_thumbnail);

        if (bitmap != null) {
            // Crops a strip the height of the pager, starting just below the status bar, across
            // the full width.
            bitmap = Bitmap.createBitmap(bitmap, 0, getStatusBarHeight(), bitmap.getWidth(), mDefaultHeight);
        }

        if (bitmap != null) {
            educationThumbnailView.setImageBitmap(bitmap);
        }

        // The crop is taken before this line releases the drawing cache.
        rootView.destroyDrawingCache();

        educationPointerView.measure(educationPointerView.getWidth(), educationPointerView.getHeight());
        educationPointerView.setImageResource(R.drawable.ic_pointerhand);
        educationPointerView.setAlpha(0.0f);
        educationPointerView.setVisibility(View.VISIBLE);
        educationThumbnailView.measure(educationThumbnailView.getWidth(), educationThumbnailView.getHeight());
        educationWrapperView.setVisibility(View.VISIBLE);
        // The thumbnail stays hidden until animPartZero's start shows it.
        educationThumbnailView.setVisibility(View.GONE);
        educationWrapperView.bringToFront();

        Context context = mParentActivity;
        popUp = new PopupWindow(context);
        View popView = LayoutInflater.from(context).inflate(R.layout.education_chat, null);
        CustomFontTextView educationText = (CustomFontTextView) popView.findViewById(R.id.education_text);
        educationText.setText(R.string.education_drag_drop);
        popUp.setContentView(popView);
        popView.measure(popView.getWidth(), popView.getHeight());
        // The popup is 100 px taller than its measured content and 50 px narrower than the
        // display.
        popUp.setHeight(popView.getMeasuredHeight() + 100);
        popUp.setWidth(DisplayUtils.getDisplayMetrics().widthPixels - 50);
        popUp.setBackgroundDrawable(null);
        // Centred, then moved down by the pager's current height.
        popUp.showAtLocation(educationPointerView, Gravity.CENTER, 0, getMediaViewHeight());

        educationWrapperView.setFocusable(true);
        educationWrapperView.requestFocus();

        // The overlay is added after the popup, so it sits above it and catches the first touch.
        mParentActivity.getWindowManager().addView(educationOverlayView, params);

        // First step of the chain: the hand fades in over 200 ms after a 500 ms delay. Each step's
        // end starts the next one: animPartZero, animPartOne, animPartTwo, animPartThree.
        ObjectAnimator pointerFadeIn = ObjectAnimator.ofFloat(educationPointerView, "alpha", 0.0f, 1.0f);
        pointerFadeIn.setDuration(200);

        pointerFadeIn.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (continueEducation) {
                    animPartZero();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });

        if (continueEducation) {
            pointerFadeIn.setStartDelay(500);
            pointerFadeIn.start();
        }

    }

    /**
     * Step two: after 800 ms the hand shows as pressed and the screenshot appears at once, dimmed
     * to half alpha and scaled to 90%.
     */
    public void animPartZero() {
        if (continueEducation) {
            ArrayList<ObjectAnimator> arrayListObjectAnimators = new ArrayList<ObjectAnimator>();
            ObjectAnimator animalpha = ObjectAnimator.ofFloat(educationThumbnailView, "alpha", 1.0f, 0.5f);
            arrayListObjectAnimators.add(animalpha);
            ObjectAnimator animY = ObjectAnimator.ofFloat(educationThumbnailView, "scaleY", 1.0f, 0.9f);
            arrayListObjectAnimators.add(animY);
            ObjectAnimator animX = ObjectAnimator.ofFloat(educationThumbnailView, "scaleX", 1.0f, 0.9f);
            arrayListObjectAnimators.add(animX);
            ObjectAnimator[] objectAnimators = arrayListObjectAnimators.toArray(new ObjectAnimator[arrayListObjectAnimators.size()]);
            AnimatorSet animSetXY = new AnimatorSet();
            animSetXY.playTogether(objectAnimators);
            // Zero duration makes the dim and shrink instant; the delay alone sets the pause.
            animSetXY.setDuration(0);
            animSetXY.setStartDelay(800);
            animSetXY.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // Runs when the delay ends, so the pressed hand and the thumbnail appear
                    // together.
                    educationPointerView.setImageResource(R.drawable.ic_pointerhand_pressed);
                    educationThumbnailView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (continueEducation) {
                        animPartOne();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            if (continueEducation) {
                animSetXY.start();
            }
        }
    }

    /**
     * Step three: after a one-second pause, the wrapper slides down by the full panel height over
     * one second, as if dragged.
     */
    public void animPartOne() {
        if (continueEducation) {
            ObjectAnimator wrapperSlideDown = ObjectAnimator.ofFloat(educationWrapperView, "translationY", 0.0f, getFullHeight());
            wrapperSlideDown.setDuration(1000);
            wrapperSlideDown.setStartDelay(1000);
            wrapperSlideDown.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (continueEducation) {
                        animPartTwo();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            if (continueEducation) {
                wrapperSlideDown.start();
            }
        }
    }

    /**
     * Step four: a 500 ms pause, using a constant-alpha animator only for its delay, before the
     * hand shows released again.
     */
    public void animPartTwo() {
        if (continueEducation) {
            ObjectAnimator pointerPause = ObjectAnimator.ofFloat(educationPointerView, "alpha", 1.0f, 1.0f);
            pointerPause.setDuration(0);
            pointerPause.setStartDelay(500);
            pointerPause.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (continueEducation) {
                        educationPointerView.setImageResource(R.drawable.ic_pointerhand);
                        animPartThree();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            if (continueEducation) {
                pointerPause.start();
            }
        }
    }

    /**
     * Last step: over one second the screenshot shrinks to nothing while moving. With all the
     * delays, the chain takes 500+200+800+1000+1000+500+1000 = 5000 ms.
     */
    public void animPartThree() {

        if (continueEducation) {
            ArrayList<ObjectAnimator> arrayListObjectAnimators = new ArrayList<ObjectAnimator>();
            ObjectAnimator animY = ObjectAnimator.ofFloat(educationThumbnailView, "scaleY", 0.9f, 0);
            arrayListObjectAnimators.add(animY);
            ObjectAnimator animX = ObjectAnimator.ofFloat(educationThumbnailView, "scaleX", 0.9f, 0);
            arrayListObjectAnimators.add(animX);
            // Example: full height 600, thumbnail 400, pointer 100 moves translationY from
            // 600-460=140 to 600-200-100=300. The halving is integer division.
            ObjectAnimator animMove = ObjectAnimator.ofFloat(educationThumbnailView, "translationY",
                    getFullHeight() - 1.15f * educationThumbnailView.getHeight(),
                    getFullHeight() - educationThumbnailView.getHeight() / 2 - educationPointerView.getHeight());
            arrayListObjectAnimators.add(animMove);
            ObjectAnimator[] objectAnimators = arrayListObjectAnimators.toArray(new ObjectAnimator[arrayListObjectAnimators.size()]);
            AnimatorSet animSetXY = new AnimatorSet();
            animSetXY.playTogether(objectAnimators);
            animSetXY.setDuration(1000);
            animSetXY.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (continueEducation) {
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            if (continueEducation) {
                animSetXY.start();
            }
        }
    }

    /**
     * Resets at once (zero duration) the thumbnail scale to 1 and both the wrapper and thumbnail
     * translations to 0, undoing what the tutorial steps changed.
     */
    private void animateHandBack() {
        ArrayList<ObjectAnimator> arrayListObjectAnimators = new ArrayList<ObjectAnimator>();
        ObjectAnimator animY = ObjectAnimator.ofFloat(educationThumbnailView, "scaleY", 1.0f, 1.0f);
        arrayListObjectAnimators.add(animY);
        ObjectAnimator animX = ObjectAnimator.ofFloat(educationThumbnailView, "scaleX", 1.0f, 1.0f);
        arrayListObjectAnimators.add(animX);

        ObjectAnimator animMove = ObjectAnimator.ofFloat(educationWrapperView, "translationY", 0.0f, 0.0f);
        arrayListObjectAnimators.add(animMove);

        ObjectAnimator thumbnailMove = ObjectAnimator.ofFloat(educationThumbnailView, "translationY", 0.0f, 0.0f);
        arrayListObjectAnimators.add(thumbnailMove);

        ObjectAnimator[] objectAnimators = arrayListObjectAnimators.toArray(new ObjectAnimator[arrayListObjectAnimators.size()]);
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(objectAnimators);
        animSetXY.setDuration(0);

        animSetXY.start();

    }

    /*
     * This method inform controller to handle specific back button press if needed
     *
     * @return true if consumed back key press, false otherwise
     */
    public boolean onBackPressed() {

        // The back press counts as consumed whenever the panel shows an item, even for types that
        // do nothing.
        boolean result = false;

        if (mIsShowing && getCurrentItem() != null) {

            result = true;
            switch (getCurrentItem().getType()) {

                // Inside a menu app, back returns to the menu page.
                case MediaViewFactory.MediaViewType.TYPE_GAME_2048:
                case MediaViewFactory.MediaViewType.TYPE_BROWSER:
                case MediaViewFactory.MediaViewType.TYPE_YOUTUBE_SEARCH:
                case MediaViewFactory.MediaViewType.TYPE_CAMERA:
                case MediaViewFactory.MediaViewType.TYPE_GALLERY:
                case MediaViewFactory.MediaViewType.TYPE_FACEBOOK:
                case MediaViewFactory.MediaViewType.TYPE_TWITTER:
                case MediaViewFactory.MediaViewType.TYPE_TUMBLR:
                    setCurrentItem(mMediaGeneratorMenu.getAppPosition());
                    break;

                // On the menu itself, back closes the panel.
                case MediaViewFactory.MediaViewType.TYPE_MENU:
                    closeMediaViewer();
                    break;

                // From message-set items, back rebuilds the menu (which selects the menu page) and
                // then moves to the app that produced the item.
                case MediaViewFactory.MediaViewType.TYPE_YOUTUBE:
                    openMediaMenu();
                    setCurrentItem(mYouTubeMediaView.getAppPosition());
                    break;

                case MediaViewFactory.MediaViewType.TYPE_GALLERY_IMAGE:
                    openMediaMenu();
                    setCurrentItem(mGalleryMediaView.getAppPosition());
                    break;

                case MediaViewFactory.MediaViewType.TYPE_CAMERA_IMAGE:
                    openMediaMenu();
                    setCurrentItem(mCameraMediaView.getAppPosition());
                    break;

                // Media shown from chat messages closes the panel directly.
                case MediaViewFactory.MediaViewType.TYPE_YOUTUBE_PLAYER:
                case MediaViewFactory.MediaViewType.TYPE_WEBPAGE:
                case MediaViewFactory.MediaViewType.TYPE_IMAGE:
                    closeMediaViewer();
                    break;

                default:
                    break;
            }
        }

        return result;
    }

    /**
     * True between the start and the end or cancel of the shared slide, whichever controller
     * started it.
     */
    public static boolean isAnimating() {
        return slideAnimator != null && slideAnimator.isStarted();
    }

    /**
     * Enabled when the panel finishes opening and disabled when it finishes closing, so rotations
     * matter only while it is shown.
     */
    private class OrientationChangeListener extends WindowOrientationListener {

        public OrientationChangeListener(final Context context) {
            super(context);
        }

        @Override
        public void onProposedRotationChanged(int rotation) {
            Log.d(TAG, "onProposedRotationChanged with rotation=" + rotation);
            // Sideways rotations lock to sensor landscape and switch to full screen without the
            // handle.
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                mParentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                setFullScreenInLandscape();

            } else if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                // Upright rotations lock to sensor portrait.
                mParentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                // Leaves full screen only if landscape caused it, so a full-screen mode chosen in
                // portrait is kept.
                if (mFullScreen && mIsLandscape) {
                    setFullScreen(false);
                }

                mIsLandscape = false;
            }
        }
    }

    /**
     * Halves the stretch ratio in openMediaViewerByStretching.
     */
    private static final float SENSITIVITY_FACTOR = 0.5f;

    /**
     * Callbacks from the controller to its host about the panel's life and size.
     */
    public interface IMediaSupervisor {

        /**
         * Called once the open slide ends, with 0 as the argument.
         */
        void onMediaStart(int from);

        /**
         * Receives a pixel amount on every margin change: the hidden part during slides and drags,
         * the visible part while stretching.
         */
        void onResizeMediaController(int height);

        /**
         * Called from doHide at the end of a close.
         */
        void onMediaEnd();

        /**
         * Called on each full-screen switch, and with false when an open finishes.
         */
        void onMediaFullScreenModeChanged(boolean fullScreen);
    }

    /**
     * Drag shadow for shares that can draw a thumbnail bitmap in addition to the view.
     */
    public class AnimatedShadowBuilder extends View.DragShadowBuilder {

        private Bitmap mBitmap;

        /**
         * Private, but the enclosing controller can still construct it in shareMessage.
         */
        private AnimatedShadowBuilder(View view, Bitmap bitmap) {
            super(view);
            mBitmap = bitmap;
        }

        private boolean shouldDrawBitmap() {
            return mBitmap != null;
        }

        @Override
        public void onDrawShadow(Canvas canvas) {

            // The thumbnail is drawn at the top-left corner when there is one.
            if (shouldDrawBitmap()) {
                Log.d(TAG, "Shadow Canvas width=" + canvas.getWidth() + " height=" + canvas.getHeight());
                canvas.drawBitmap(mBitmap, 0, 0, new Paint());
            }
            // The base builder then draws the view on the same canvas.
            super.onDrawShadow(canvas);
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize,
                                           Point shadowTouchPoint) {
            if (shouldDrawBitmap()) {
                int agree_width = DisplayUtils.getDisplayMetrics().widthPixels;
                // Integer division gives a 9:16 portrait size from the display width: 1080 px
                // gives 120*16 = 1920, and 1000 px gives 111*16 = 1776.
                int agree_height = (agree_width / 9) * 16;

                shadowSize.set(agree_width, agree_height);
                shadowTouchPoint.set(200, 200);
            }
            super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);

        }
    }
}
