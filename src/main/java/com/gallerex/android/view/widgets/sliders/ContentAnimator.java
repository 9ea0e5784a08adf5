/*
 * Base for a FrameLayout overlay that is shown and hidden through a pluggable IViewBehavior, with
 * enter and exit animations supplied by subclasses through animate(boolean) and an optional timer
 * that hides it automatically. show() runs the behavior, can play the enter animation, and starts
 * the timer. hide() stops the timer and, when animating, waits for the exit animation's duration
 * before the behavior hides the view and the hide callbacks run. mIsShowing guards both
 * directions, so repeated show or hide calls do nothing, and mAutoHidden tells the callbacks
 * whether the timer caused the hide.
 */
package com.gallerex.android.view.widgets.sliders;

import android.content.Context;
import android.os.Handler;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.gallerex.android.utils.Logger;
import com.gallerex.android.view.widgets.sliders.behavior.IViewBehavior;
import com.gallerex.android.view.widgets.sliders.behavior.StandardViewBehavior;

public abstract class ContentAnimator extends FrameLayout {

    private static final String TAG = "ContentAnimator";

    private boolean mIsShowing = false;
    private OnHideListener mOnHideListener = null;
    private IViewBehavior mViewBehavior = StandardViewBehavior.getInstance();
    private int mAutoDismissTime = 0;
    private boolean mAutoHidden = false;
    /**
     * Marks the hide as automatic before hiding, so onHide and the listener report isAutoHidden as
     * true.
     */
    private Runnable mAutoDismissRunnable = new Runnable() {
        @Override
        public void run() {
            mAutoHidden = true;
            hide(true);
        }
    };
    /**
     * Created during construction, so it posts to that thread's looper; getHandler returns it for
     * delayed work.
     */
    private Handler mHandler = new Handler();

    public ContentAnimator(Context context) {
        super(context);
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    public void setAutoDismissTime(int autoDismissTimeMSeconds) {
        mAutoDismissTime = autoDismissTimeMSeconds;
    }

    public void disableAutoDismiss() {
        // A time of zero or less means auto-dismiss is off, so there is nothing to post or remove.
        if (mAutoDismissTime > 0) {
            mHandler.removeCallbacks(mAutoDismissRunnable);
        }
    }

    public void enableAutoDismiss() {
        if (mAutoDismissTime > 0) {
            mHandler.postDelayed(mAutoDismissRunnable, mAutoDismissTime);
        }
    }

    public void resetAutoDismissTimer() {
        // Removing the pending hide before reposting restarts the countdown from the full time.
        disableAutoDismiss();
        enableAutoDismiss();
    }

    public void setOnHideListener(OnHideListener listener) {
        mOnHideListener = listener;
    }

    public void setViewBehavior(IViewBehavior viewBehavior) {
        if (viewBehavior == null) {
            throw new IllegalArgumentException("null viewBehavior");
        }

        mViewBehavior = viewBehavior;
    }

    public void setLocation(int x, int y, int gravity) {
        mViewBehavior.setLocation(this, x, y, gravity);
    }

    protected void doShow() {
        mViewBehavior.show(this);
    }

    protected void doHide() {
        mViewBehavior.hide(this);
    }

    public void show() {
        try {
            show(false);
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    public void hide() {
        hide(false);
    }

    public void show(boolean animate) throws Exception {
        if (!mIsShowing) {
            mIsShowing = true;
            // Cleared on every new show, so an earlier automatic hide does not mark later manual
            // hides as automatic.
            mAutoHidden = false;

            doShow();

            if (animate) {

                animate(true);
            }

            enableAutoDismiss();
        }
    }

    public void hide(boolean animate) {
        if (mIsShowing) {
            disableAutoDismiss();

            if (animate) {
                Animation outAnimation = animate(false);

                if (outAnimation != null) {
                    // The view counts as showing until the exit animation's duration has passed,
                    // so the behavior hides it only after it has slid out.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doHideAndNotify();
                        }
                    }, outAnimation.getDuration());
                }
            } else {
                doHideAndNotify();
            }
        }
    }

    abstract public Animation animate(boolean in);

    protected void onHide(boolean auto) {

    }

    private void doHideAndNotify() {
        try {
            doHide();
        } catch (Exception e) {
            Logger.e(TAG, e);
        } finally {
            mIsShowing = false;

            onHide(mAutoHidden);

            if (mOnHideListener != null) {

                mOnHideListener.onHide(this, mAutoHidden);
            }
        }
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public static interface OnHideListener {
        public abstract void onHide(ContentAnimator contentAnimator, boolean isAutoHidden);
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
