/*
 * Shows a bitmap scaled to fit the view, lets the user pinch-zoom and drag it, and animates it
 * back into bounds once the touch ends. Touch handlers set gesture flags and change the shared
 * zoom and center fields. Every change marks the drawing dimensions dirty and invalidates, so
 * onDraw rebuilds the matrix in updateDrawingDimensions. When no gesture or animation is active,
 * that method picks target zoom and center values and starts the reposition animation. The
 * animation reposts itself each frame, writes interpolated values into the same fields and
 * invalidates again.
 */
package com.gallerex.android.view.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.gallerex.android.utils.DisplayUtils;

/**
 * A view for exploring an image with multi-touch zooming, pan and automatic bounds correction
 */
public class ImageExplorerView extends View {
    private static final String TAG = ImageExplorerView.class.getSimpleName();

    /**
     * Lower clamp applied live during a pinch; any zoom below 1 is still animated back to 1 after
     * the gesture.
     */
    private static final float MIN_ZOOM_FACTOR = 0.5f;

    /**
     * Not enforced during a pinch; a larger zoom is only animated back down after the gesture
     * ends.
     */
    private static final float MAX_ZOOM_FACTOR = 4.0f;

    private Bitmap mBitmap = null;

    private float mBitmapWidth;

    private float mBitmapHeight;

    /**
     * User zoom relative to mBaseZoom; 1 means the whole bitmap just fits the view.
     */
    private float mZoom = 1.0f;

    /**
     * Scale at which the bitmap fits the view along its tighter axis; recomputed on the first draw
     * after a new image or size.
     */
    private float mBaseZoom;

    /**
     * Center of the drawn image in view pixels, together with mCenterY; pans, pinches and the
     * animation all write here.
     */
    private float mCenterX;

    private float mCenterY;

    private float mViewWidth;

    private float mViewHeight;

    private Matrix mMatrix = new Matrix();

    /**
     * False makes the next onDraw recompute mBaseZoom and reset mZoom.
     */
    private boolean mDrawingDimensionsSet = false;

    /**
     * True makes the next onDraw rebuild mMatrix and re-check bounds.
     */
    private boolean mDrawingDimensionsDirty = true;

    private ScaleGestureDetector mScaleGestureDetector;

    private GestureDetector mPanGestureDetector;

    private ImageRepositionAnimation mImageRespositionAnimation;

    private boolean mScaleGestureActive = false;

    private boolean mPanGestureActive = false;

    /**
     * True when width is the limiting axis, so at zoom 1 the image fills the width and may leave
     * vertical space.
     */
    private boolean mHorizontalBounds = true;

    public ImageExplorerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageExplorerView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        mPanGestureDetector = new GestureDetector(context, new PanListener());

        mImageRespositionAnimation = new ImageRepositionAnimation();
    }

    public void setImage(Bitmap image) {
        if (image == null) {
            throw new IllegalArgumentException("null image");
        }
        // The center is left as it is; only the fit scale and zoom are redone on the next draw.
        mBitmap = image;
        mBitmapWidth = image.getWidth();
        mBitmapHeight = image.getHeight();
        mDrawingDimensionsSet = false;
        mDrawingDimensionsDirty = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            // Runs at draw time because the fit needs both the bitmap size and the view size from
            // onSizeChanged.
            if (!mDrawingDimensionsSet) {
                mDrawingDimensionsSet = true;
                initDrawingDimensions();
            }

            if (mDrawingDimensionsDirty) {
                mDrawingDimensionsDirty = false;
                updateDrawingDimensions();
            }

            canvas.setMatrix(mMatrix);
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }

    private void initDrawingDimensions() {
        // Example: view 1080x1920, bitmap 2000x1000 gives 0.54 and 1.92; the smaller 0.54 wins, so
        // the image draws 1080x540 and mHorizontalBounds is true.
        float horizontalAspectRatio = (float) mViewWidth / mBitmapWidth;
        float verticalAspectRatio = (float) mViewHeight / mBitmapHeight;
        if (horizontalAspectRatio < verticalAspectRatio) {
            mHorizontalBounds = true;
            mBaseZoom = horizontalAspectRatio;
        } else {
            mHorizontalBounds = false;
            mBaseZoom = verticalAspectRatio;
        }
        mZoom = 1.0f;
    }

    private void updateDrawingDimensions() {
        // Example: base 0.54 at zoom 2 gives scale 1.08, so the 2000-wide bitmap spans 2160
        // pixels.
        float scale = mBaseZoom * mZoom;

        float scaledImageWidth = mBitmapWidth * scale;
        float scaledImageHeight = mBitmapHeight * scale;

        // Scaling first and translating after keeps the offset in view pixels, so the image's
        // top-left lands at (left, top) and its middle at the center fields.
        mMatrix.setScale(scale, scale);

        float left = mCenterX - (scaledImageWidth / 2);
        float top = mCenterY - (scaledImageHeight / 2);
        mMatrix.postTranslate(left, top);

        // animate drawing dims when the gesture is finished

        if (!mImageRespositionAnimation.isActive() && !mScaleGestureActive && !mPanGestureActive) {

            // imageRespositionAnimation reference is stored with a member variable so that we can cancel
            // it if the user starts a new gesture before it finishes.
            if (mZoom < 1.0f) {

                // bounce back to the default zoom and center when zoomed out too much

                mImageRespositionAnimation.setZoomAnimation(mZoom, 1.0f);
                // Zoom below 1 recenters both axes along with the zoom; the setters ignore equal
                // endpoints, so an axis already centered stays still.
                mImageRespositionAnimation.setXAnimation(mCenterX, mViewWidth / 2f);
                mImageRespositionAnimation.setYAnimation(mCenterY, mViewHeight / 2f);
            } else {
                // zoomed in too much?
                if (mZoom > MAX_ZOOM_FACTOR) {
                    // Edges below are computed at the final maximum scale, so the position
                    // correction matches the size the image ends at.
                    mImageRespositionAnimation.setZoomAnimation(mZoom, MAX_ZOOM_FACTOR);

                    scale = mBaseZoom * MAX_ZOOM_FACTOR;
                    scaledImageWidth = mBitmapWidth * scale;
                    scaledImageHeight = mBitmapHeight * scale;
                    left = mCenterX - (scaledImageWidth / 2);
                    top = mCenterY - (scaledImageHeight / 2);
                }

                // Width-limited at zoom 1 or more means the scaled width is at least the view
                // width, so X only snaps edges while Y may need centering.
                if (mHorizontalBounds) {
                    // A gap at the left edge moves the target center left by that gap; center 700
                    // and width 1080 give left 160 and target 540.
                    if (left > 0) {
                        // bounce back to the left edge
                        mImageRespositionAnimation.setXAnimation(mCenterX, mCenterX - left);
                    } else {
                        float right = mCenterX + (scaledImageWidth / 2);
                        // A gap at the right edge moves the target center right by the gap so the
                        // right edge meets the view edge.
                        if ((mViewWidth - right) > 0) {
                            // bounce back to the right edge
                            mImageRespositionAnimation.setXAnimation(mCenterX, mCenterX - (right - mViewWidth));
                        }
                    }

                    // If the image is shorter than the view, it is centered vertically instead of
                    // edge-snapped.
                    if (scaledImageHeight < mViewHeight) {
                        // bounce back to the center if the image is smaller than the view
                        float centerY = mViewHeight / 2f;
                        if (mCenterY != centerY) {
                            mImageRespositionAnimation.setYAnimation(mCenterY, centerY);
                        }

                    } else if (top > 0) {
                        // bounce back
                        mImageRespositionAnimation.setYAnimation(mCenterY, mCenterY - top);
                    } else {
                        float bottom = mCenterY + (scaledImageHeight / 2);
                        if ((mViewHeight - bottom) > 0) {
                            // bounce back
                            mImageRespositionAnimation.setYAnimation(mCenterY, mCenterY - (bottom - mViewHeight));
                        }
                    }
                } else {
                    // Height-limited case mirrors the branch above with the axes swapped: Y snaps
                    // edges and X may center.
                    if (top > 0) {
                        // bounce back to the top edge
                        mImageRespositionAnimation.setYAnimation(mCenterY, mCenterY - top);
                    } else {
                        float bottom = mCenterY + (scaledImageHeight / 2);
                        if ((mViewHeight - bottom) > 0) {
                            // bounce back to the bottom edge
                            mImageRespositionAnimation.setYAnimation(mCenterY, mCenterY - (bottom - mViewHeight));
                        }
                    }

                    if (scaledImageWidth < mViewWidth) {
                        // bounce back to the center if the image is smaller than the view
                        float centerX = mViewWidth / 2f;
                        if (mCenterX != centerX) {
                            mImageRespositionAnimation.setXAnimation(mCenterX, centerX);
                        }

                    } else if (left > 0) {
                        // bounce back
                        mImageRespositionAnimation.setXAnimation(mCenterX, mCenterX - left);
                    } else {
                        float right = mCenterX + (scaledImageWidth / 2);
                        if ((mViewWidth - right) > 0) {
                            // bounce back
                            mImageRespositionAnimation.setXAnimation(mCenterX, mCenterX - (right - mViewWidth));
                        }
                    }

                }
            }

            // start posts nothing unless some setter flagged a change, so an in-bounds image stays
            // still. Later frames re-enter this method but skip target selection while the
            // animation is active.
            mImageRespositionAnimation.start(550);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        mViewWidth = width;
        mViewHeight = height;
        // Integer division happens before the float assignment, so an odd width of 1081 gives 540.
        mCenterX = width / 2;
        mCenterY = height / 2;
        mDrawingDimensionsSet = false;
        mDrawingDimensionsDirty = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unmasked action, so only the first finger down and the last finger up match the cases;
        // pointer events go only to the detectors.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mPanGestureActive = true;
                // Cancels any bounce in progress: its next queued run sees it inactive and stops
                // reposting.
                mImageRespositionAnimation.reset();
                updateUI();
                break;

            case MotionEvent.ACTION_UP:
                // Clearing the flag and redrawing lets updateDrawingDimensions start the bounce,
                // provided no scale gesture is still active.
                mPanGestureActive = false;
                updateUI();
                break;
        }
        // Both detectors see every event, and returning true keeps the whole stream coming to this
        // view.
        mScaleGestureDetector.onTouchEvent(event);
        mPanGestureDetector.onTouchEvent(event);
        return true;
    }

    private void updateUI() {
        mDrawingDimensionsDirty = true;
        invalidate();
    }

    /**
     * Zoom changes linearly with the change in finger span, not with the span ratio.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float mStartDistance;

        private float mStartZoom;

        private float mStartCenterX;

        private float mStartCenterY;

        private float mStartFocusX;

        private float mStartFocusY;

        // span change in pixels that changes the zoom by 1
        private float mZoomMultiplier = DisplayUtils.dipToPixelsExact(200.0f);

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Example: at 200dp = 400px, spreading the fingers 400px more than at the start raises
            // zoom from 1 to 2; shrinking the span clamps it at 0.5.
            float distanceDelta = (detector.getCurrentSpan() - mStartDistance);

            mZoom = mStartZoom + (distanceDelta / mZoomMultiplier);
            if (mZoom < MIN_ZOOM_FACTOR) {
                mZoom = MIN_ZOOM_FACTOR;
            }

            // Find the focus point deltas to adjust the center of the image as the image is being scaled
            float deltaFocusX = detector.getFocusX() - mStartFocusX;
            float deltaFocusY = detector.getFocusY() - mStartFocusY;

            // The center only follows the focus point's movement; scaling is about the image
            // center, not the focal point.
            mCenterX = mStartCenterX + deltaFocusX;
            mCenterY = mStartCenterY + deltaFocusY;

            updateUI();
            return super.onScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            // Cancels a running bounce before snapshotting, so the start values are not being
            // moved by the animation.
            mImageRespositionAnimation.reset();

            // Reset for this scale gesture

            mStartDistance = detector.getCurrentSpan();

            // Store the current zoom, center and focus point

            mStartZoom = mZoom;
            mStartCenterX = mCenterX;
            mStartCenterY = mCenterY;
            mStartFocusX = detector.getFocusX();
            mStartFocusY = detector.getFocusY();

            // suppresses the repositioning animation while the gesture is in progress

            mScaleGestureActive = true;

            mImageRespositionAnimation.reset();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Redraw may now start the bounce unless a finger is still down from the pan.
            mScaleGestureActive = false;
            updateUI();
        }
    }

    private class PanListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // onScroll distances are previous minus current position, so subtracting moves the
            // image with the finger.
            mCenterX -= distanceX;
            mCenterY -= distanceY;
            updateUI();
            return true;
        }
    }

    /**
     * Runnable posted to the view's queue once per frame; only the axes whose setter flagged a
     * change are written.
     */
    private class ImageRepositionAnimation implements Runnable {
        private boolean mIsActive = false;

        private boolean mAnimateX = false;

        private boolean mAnimateY = false;

        private boolean mAnimateZoom = false;

        private float mStartZoom;

        private float mEndZoom;

        private float mStartX;

        private float mEndX;

        private float mStartY;

        private float mEndY;

        private int mDuration;

        private long mStartTimeMillis;

        private long mEndTimeMillis;

        private Interpolator mInterpolator;

        public ImageRepositionAnimation() {
            mInterpolator = new DecelerateInterpolator();
        }

        public void start(int duration) {
            if (mAnimateX || mAnimateY || mAnimateZoom) {
                mStartTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                mEndTimeMillis = mStartTimeMillis + duration;
                mDuration = duration;
                mIsActive = true;
                ImageExplorerView.this.post(this);
            }
        }

        public boolean isActive() {
            return mIsActive;
        }

        /**
         * Clears all flags; a run already queued still fires once, finds it inactive and only
         * redraws.
         */
        public void reset() {
            mAnimateX = false;
            mAnimateY = false;
            mAnimateZoom = false;
            mIsActive = false;
        }

        /**
         * Equal endpoints leave the flag unset, so start may post nothing.
         */
        public void setZoomAnimation(float startZoom, float endZoom) {
            if (startZoom != endZoom) {
                mStartZoom = startZoom;
                mEndZoom = endZoom;
                mAnimateZoom = true;
            }
        }

        public void setXAnimation(float startX, float endX) {
            if (startX != endX) {
                mStartX = startX;
                mEndX = endX;
                mAnimateX = true;
            }
        }

        public void setYAnimation(float startY, float endY) {
            if (startY != endY) {
                mStartY = startY;
                mEndY = endY;
                mAnimateY = true;
            }
        }

        @Override
        public void run() {
            if (!mIsActive) {
                // must be canceled by a recent gesture so just update the drawing matrix
                // then don't queue any more animation runnables
                mDrawingDimensionsDirty = true;
                invalidate();
            } else {

                long currentTime = AnimationUtils.currentAnimationTimeMillis();

                // Snaps to the final values so the last frame lands exactly on the targets despite
                // timing.
                if (currentTime >= mEndTimeMillis) {
                    // time is up, jump to the final values
                    if (mAnimateX) {
                        mCenterX = mEndX;
                    }
                    if (mAnimateY) {
                        mCenterY = mEndY;
                    }
                    if (mAnimateZoom) {
                        mZoom = mEndZoom;
                    }
                    // The redraw below then checks bounds again with the animation inactive.
                    this.reset();
                } else {
                    // We must calculate the transfer progress % from one end to the other
                    float timeProgress = (currentTime - mStartTimeMillis);
                    // Example: 275ms into 550 gives 0.5; the decelerate curve maps that to 0.75,
                    // so the center is three quarters of the way to its target.
                    float percentComplete = timeProgress / mDuration;

                    float transferProportion = mInterpolator.getInterpolation(percentComplete);

                    if (mAnimateX) {
                        mCenterX = mStartX + (mEndX - mStartX) * transferProportion;
                    }
                    if (mAnimateY) {
                        mCenterY = mStartY + (mEndY - mStartY) * transferProportion;
                    }
                    if (mAnimateZoom) {
                        mZoom = mStartZoom + (mEndZoom - mStartZoom) * transferProportion;
                    }

                    // Reposted each frame until time is up or reset clears mIsActive.
                    ImageExplorerView.this.post(this);
                }

                // Each frame forces a matrix rebuild from the new center and zoom values.
                mDrawingDimensionsDirty = true;
                invalidate();
            }
        }
    }
}
