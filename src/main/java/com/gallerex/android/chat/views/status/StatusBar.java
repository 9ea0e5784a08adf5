package com.gallerex.android.chat.views.status;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.model.Const;
import com.gallerex.android.utils.DateUtils;
import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.utils.JSON.messages.helperClasses.Status;
import com.gallerex.android.utils.Logger;

/**
 * This class shows user status ( in chat, typing etc.) in chat.
 *
 */
public class StatusBar extends View {

    private static final String TAG = "StatusBar";
    /**
     * Resolved once when the class loads, so the application instance must already exist and a
     * later locale change is not picked up.
     */
    private static final String NO_NETWORK_CONNECTION = InviApplication.getInstance().getResources().getString(R.string.
            no_internet_connection);

    /**
     * Bitmaps and height are static, so all StatusBar instances share them and they are decoded
     * only once.
     */
    private static Bitmap[] sIsTypingAnimation = new Bitmap[3];
    private static Bitmap sLastSeenBitmap = null; // offline/last seen
    private static Bitmap sLastSeenAllBitmap = null; // last message of mine seen
    private static Bitmap sOnlineBitmap = null; // online

    private static int sHeight;

    private int mLastSeenTextWidth;

    private boolean    mLastMessageSeen = false;
    private boolean    mOnline = false;
    private boolean    mIsTyping = false;
    private boolean    mNetworkConnected = true;
    private String     mLastSeenTimeString = null;
    private long       mLastSeenTime = -1;
    private Paint      mLastSeenTextPaint;

    private int mNoNetworkConnectionTextWidth = 0;

    private Handler mHandler;
    // Handler to say the user he is not in chat anymore
    private Handler inChatChecker = new Handler();
    // Handler to say the user he has stopped typing
    private Handler typingChecker = new Handler();

    private DrawingStack mStack;

    private boolean mEnabled = true;
    private boolean mShouldSendActiveBack = false;


    public StatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // If decoding failed, sLastSeenBitmap stays null and the next instance tries again.
        if (sLastSeenBitmap == null) {
            try {
                Resources resources = context.getResources();

                sIsTypingAnimation[0] = BitmapFactory.decodeResource(resources, R.drawable.ic_is_typing_part1);
                sIsTypingAnimation[1] = BitmapFactory.decodeResource(resources, R.drawable.ic_is_typing_part2);
                sIsTypingAnimation[2] = BitmapFactory.decodeResource(resources, R.drawable.ic_is_typing_part3);
                sLastSeenBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_chat_offline);
                sLastSeenAllBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_last_seen_all);
                sOnlineBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_chat_online);

                // The height comes from the padding of the first instance built, and every later
                // instance uses it too.
                sHeight = getPaddingBottom() + getPaddingTop() + sLastSeenBitmap.getHeight();
            } catch (Throwable t) {
                Logger.e(TAG, t);

                // Used when a bitmap cannot be decoded, including when sLastSeenBitmap is null and
                // getHeight throws.
                sHeight = DisplayUtils.dipToPixels(16);
            }
        }

        mLastSeenTextPaint = new Paint();

        // The layout editor skips the app typeface and draws with the default one.
        if (!isInEditMode()) {
            mLastSeenTextPaint.setTypeface(Const.UI.Fonts.DEFAULT);
        }

        mLastSeenTextPaint.setColor(context.getResources().getColor(R.color.time_view_text_color));
        mLastSeenTextPaint.setTextSize(DisplayUtils.dipToPixelsExact(13));
        mLastSeenTextPaint.setTextAlign(Paint.Align.LEFT);

        // Without this a View never receives onDraw calls.
        setWillNotDraw(false);

        // Left and top padding are captured here, so padding changed after construction is not
        // used for drawing.
        mStack = new DrawingStack(getPaddingLeft(), getPaddingTop());
        mHandler = new Handler();
    }

    /**
     * Enables or disables status bar (enabled by default).
     *
     * @param enabled   If set to FALSE then "last seen" and "online" status will not be shown.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (mEnabled != enabled) {
            mEnabled = enabled;
            invalidate();
        }
    }

    /**
     * Sets the online/full presence status.
     * @param isOnline TRUE to show "online" or FALSE to show "last seen" with timestamp
     */
    public void setOnline(boolean isOnline) {
        if (mOnline != isOnline) {
            // The flag is set only on an offline-to-online change, and going offline never clears
            // it. The caller reads it and resets it through setShouldSendActiveBack.
            if (!mOnline) setShouldSendActiveBack(true);
            mOnline = isOnline;
            invalidate();
        }
    }

    public boolean getShouldSendActiveBack() {
        return this.mShouldSendActiveBack;
    }

    public void setShouldSendActiveBack(boolean should) {
        this.mShouldSendActiveBack = should;
    }

    /**
     * Shows the "last message seen" icon next to the last seen status
     */
    public void setLastMessageSeen(boolean lastSeen) {
        if (mLastMessageSeen != lastSeen) {
            mLastMessageSeen = lastSeen;
            invalidate();
        }
    }

    /**
     * Sets or clears is typing presence and starts or stops the typing animation
     */
    public void setIsTyping(boolean enable) {
        if (mIsTyping != enable) {
            mIsTyping = enable;
            invalidate();
            // Removing first keeps only one animation chain pending, however often this is
            // toggled.
            mHandler.removeCallbacks(mAnimateTypingRunnable);

            if (enable) {
                mCurrentTypingAnimationFrame = 0;

                mHandler.postDelayed(mAnimateTypingRunnable, ANIMATION_FRAME_TIME);
            }
        }
    }

    /**
     * Clears "is typing" status
     */
    public void clearTyping() {
        // Leaves the animation runnable pending. It stops rescheduling on its next tick because
        // mIsTyping is false.
        mIsTyping = false;
        invalidate();
    }

    /**
     *
     * @param connected Set TRUE if network connection is UP or FALSE if it has failed/disconnected
     */
    public void setNetworkConnected(boolean connected) {
        if (mNetworkConnected != connected) {
            mNetworkConnected = connected;

            // The text is constant, so its width is measured once, on the first connectivity
            // change.
            if (mNoNetworkConnectionTextWidth == 0) {
                mNoNetworkConnectionTextWidth = (int) mLastSeenTextPaint.measureText(NO_NETWORK_CONNECTION);
            }
            invalidate();
        }
    }

    /**
     * Sets the "last seen" time and schedules a periodic refresh of its text.
     *
     * Values of 0 or less hide the timestamp.
     */
    public void setLastSeenTime(long time) {
        mLastSeenTime = time;

        // For 0 or less the previous string is kept but onDraw hides it, and no refresh is
        // scheduled.
        if (mLastSeenTime > 0) {
            mLastSeenTimeString = DateUtils.messageFormat(time);
            mLastSeenTextWidth = (int) mLastSeenTextPaint.measureText(mLastSeenTimeString);
            invalidate();

            mHandler.removeCallbacks(mUpdateRunnable);
            mHandler.postDelayed(mUpdateRunnable, 6000L);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Status icons and the last-seen text stack left to right. The no-network text is then
        // right-aligned.
        mStack.stackFromLeft();

        if (mEnabled) {
            if (mOnline) {
                mStack.stackBitmap(canvas, sOnlineBitmap);
            } else {
                mStack.stackBitmap(canvas, sLastSeenBitmap);

                if (mLastMessageSeen) {
                    mStack.stackBitmap(canvas, sLastSeenAllBitmap);
                }

                if (mLastSeenTime > 0) {
                    mStack.stackText(canvas, mLastSeenTimeString, mLastSeenTextWidth);
                }
            }
        }

        if (mIsTyping) {
            // The frame index is always 0 to 2, because the animation runnable wraps it.
            mStack.stackBitmap(canvas, sIsTypingAnimation[mCurrentTypingAnimationFrame]);
        }

        mStack.switchDirection();

        if (!mNetworkConnected) {
            mStack.stackText(canvas, NO_NETWORK_CONNECTION, mNoNetworkConnectionTextWidth);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken from the spec whatever its mode. The height is always sHeight and
        // ignores the spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), sHeight);

        // Must follow setMeasuredDimension, because requestMeasure reads the measured width and
        // height.
        mStack.requestMeasure();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The last-seen refresh reschedules itself, so it is stopped with the view.
        mHandler.removeCallbacks(mUpdateRunnable);
    }

    private final Runnable mUpdateRunnable = new Runnable() {

        @Override
        public void run() {
            setLastSeenTime(mLastSeenTime);

            // The last-seen text is reformatted every 6 seconds only while offline.
            if (!mOnline) mHandler.postDelayed(mUpdateRunnable, 6000L);
        }
    };

    /**
     * 150 ms per frame over 3 frames gives a 450 ms cycle.
     */
    private static final int ANIMATION_FRAME_TIME = 150;

    private static final int NUM_TYPING_ANIMATION_FRAMES = 3;
    private int mCurrentTypingAnimationFrame = 0;

    private final Runnable mAnimateTypingRunnable = new Runnable() {

        @Override
        public void run() {
            mCurrentTypingAnimationFrame++;

            // Frames cycle 0, 1, 2, 0.
            if (mCurrentTypingAnimationFrame >= NUM_TYPING_ANIMATION_FRAMES) {
                mCurrentTypingAnimationFrame = 0;
            }
            invalidate();

            if (mIsTyping) {
                mHandler.postDelayed(this, ANIMATION_FRAME_TIME);
            }
        }
    };

    /**
     * A drawing cursor that lays items out from either edge, with mPadding between items.
     */
    private class DrawingStack {
        private boolean mFromLeft = true;
        private int     mPadding = 0;
        private int     mPosition = 0;
        private int     mWidth;
        private int     mPaddingTop;

        // text values
        private int mTextPos;

        public DrawingStack(int padding, int paddingTop) {
            mPadding = padding;
            mPaddingTop = paddingTop;
        }

        public void requestMeasure() {
            mWidth = getMeasuredWidth();
            // The text baseline sits 3.5 dp above the bottom padding.
            mTextPos = getMeasuredHeight() - getPaddingBottom() - DisplayUtils.dipToPixels(3.5f);
        }

        public void stackFromLeft() {
            mFromLeft = true;
            reset();
        }

        public void stackFromRight() {
            mFromLeft = false;
            reset();
        }

        public void switchDirection() {
            mFromLeft = !mFromLeft;
            reset();
        }

        public void reset() {
            if (mFromLeft) {
                mPosition = mPadding;
            } else {
                // Example: width 300 and padding 10 start the cursor at 290.
                mPosition = mWidth - mPadding;
            }
        }

        public void stackBitmap(Canvas canvas, Bitmap bitmap) {
            if (bitmap != null) {
                if (mFromLeft) {
                    canvas.drawBitmap(bitmap, mPosition, mPaddingTop, null);

                    mPosition += bitmap.getWidth() + mPadding;
                } else {
                    // From the right the cursor moves left by the width before drawing. With the
                    // cursor at 290, an 80-pixel item is drawn at 210 and the cursor ends at 200.
                    mPosition -= bitmap.getWidth();
                    canvas.drawBitmap(bitmap, mPosition, mPaddingTop, null);

                    mPosition -= mPadding;
                }
            }

        }

        public void stackText(Canvas canvas, String text, int textWidth) {
            if (text != null) {
                if (mFromLeft) {
                    canvas.drawText(text, mPosition, mTextPos, mLastSeenTextPaint);

                    mPosition += mPadding + textWidth;
                } else {
                    mPosition -= textWidth;
                    canvas.drawText(text, mPosition, mTextPos, mLastSeenTextPaint);

                    mPosition -= mPadding;
                }
            }
        }
    }

    /**
     * A way to update the presence status of the user.
     *
     * @param status
     *          The new 'Status' of the user.
     */
    public void updatePresenceStatus(Status status) {
        // A null status throws NullPointerException from the enum switch.
        switch (status) {
            case TYPING:
                setIsTyping(true);
                setOnline(true);

                // Each TYPING restarts the 15-second timeout instead of adding another one.
                typingChecker.removeCallbacksAndMessages(null);

                // Wait for 15 seconds before treating the conversation as no longer typing
                long millisecodsWaitTime = 1000 * 15;

                typingChecker.postDelayed(new TypingCheckerRunnable(), millisecodsWaitTime);

                // also update the inChat presence to be true. (because the one sending is obviously in chat)
                updatePresenceStatus(Status.IN_CHAT);
                break;

            case NOT_TYPING:
                // Only the flag is cleared. Online state and the in-chat timeout are kept.
                clearTyping();
                typingChecker.removeCallbacksAndMessages(null);
                break;

            case IN_CHAT:
                setOnline(true);

                inChatChecker.removeCallbacksAndMessages(null);

                // Wait for 1 minute to say the inChat presence is no longer in chat.
                long wait = 1000 * 60;

                // Without another IN_CHAT or TYPING within a minute, the user is shown as offline.
                inChatChecker.postDelayed(new InChatCheckerRunnable(), wait);
                break;

            case NOT_IN_CHAT:
                setOnline(false);
                setIsTyping(false);

                clearTyping();

                // Both timeouts are cancelled so that no stale timer fires after going offline.
                inChatChecker.removeCallbacksAndMessages(null);
                typingChecker.removeCallbacksAndMessages(null);
                break;
        }
    }

    /**
     * Runnable to say the user is not in chat anymore
     *
     */
    private class InChatCheckerRunnable implements Runnable {
        @Override
        public void run() {
            // Going offline this way also stops typing and cancels both timers.
            updatePresenceStatus(Status.NOT_IN_CHAT);
        }
    }

    /**
     * Runnable to say the conversation is no longer typing
     *
     */
    private class TypingCheckerRunnable implements Runnable {
        @Override
        public void run() {
            pauseTyping();
        }
    }

    /**
     * Stops the typing status and cancels the pending typing timeout.
     *
     */
    private void pauseTyping() {
        setIsTyping(false);
        typingChecker.removeCallbacksAndMessages(null);
    }
}
