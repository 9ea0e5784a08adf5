package com.gallerex.android.chat.views.status;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.utils.AnimationUtils;
import com.gallerex.android.utils.StringUtils;
import com.gallerex.android.view.widgets.TextBackgroundDrawable;

/**
 * An overlay that shows the name of the chatter and hides itself after a delay.
 */
public class ChatCoverPhotoOverlay extends LinearLayout {

    /**
     * Delay in milliseconds before the overlay hides itself.
     */
    private static final int SELF_HIDE_DELAY = 3000;
    /**
     * Length in milliseconds of the fade-in and fade-out animations.
     */
    private static final int ANIMATION_TIME = 300;
    private TextView mTitle;
    private boolean mAutoHide = true;
    /**
     * Bound to the looper of the constructing thread, so the view must be built on a thread with a
     * looper.
     */
    private Handler mHandler = new Handler();
    /**
     * A single instance, so that removeCallbacks can cancel a pending hide posted earlier.
     */
    private final Runnable mHideSelf = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public ChatCoverPhotoOverlay(final Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.chat_cover_photo_overlay, this, true);
        mTitle = (TextView) findViewById(R.id.title);
        setBackgroundDrawable(new TextBackgroundDrawable());
        setFocusable(false);
    }

    /**
     * Set if the component should hide itself after inactivity period pass.
     *
     * @param autoHide whether the component hides itself
     */
    public void setAutoHide(boolean autoHide) {
        // Acts only on a change, so repeated calls with the same value neither re-post nor cancel
        // the hide.
        if (autoHide != mAutoHide) {
            this.mAutoHide = autoHide;
            if (autoHide) {
                // Turning auto-hide on hides the overlay 3000 ms after this call.
                mHandler.postDelayed(mHideSelf, SELF_HIDE_DELAY);
            } else {
                // Turning auto-hide off cancels any pending hide.
                mHandler.removeCallbacks(mHideSelf);
            }
        }
    }

    /**
     * Set the title and show the component.
     *
     * @param title the title
     */
    public void setTitle(String title) {
        // Showing a new title does not restart the hide timer if the overlay is already visible.
        mTitle.setText(StringUtils.capitalize(title));
        show();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A freshly attached overlay hides itself 3000 ms later unless auto-hide is off.
        dispatchAutoHideIfEnabled();
    }

    /**
     * Dispatch self hiding messages if this component is enabled for doing that.
     */
    private void dispatchAutoHideIfEnabled() {
        if (mAutoHide) {
            mHandler.postDelayed(mHideSelf, SELF_HIDE_DELAY);
        }
    }

    /**
     * Reveal the component with an Alpha fade-in animation, if not already visible.
     */
    public void show() {
        // Already visible overlays are left alone, so no second hide is queued and no second
        // fade-in runs.
        if (getVisibility() != VISIBLE) {
            dispatchAutoHideIfEnabled();
            AnimationUtils.fadeIn(this, true, ANIMATION_TIME);
        }
    }

    public void hide() {
        // Cancels any pending self-hide first, so an explicit hide and the timer do not both fade
        // the view.
        mHandler.removeCallbacks(mHideSelf);
        AnimationUtils.fadeOut(this, true, ANIMATION_TIME);
    }


}
