/*
 * Applies offsets, opacity and height changes to views through the android.view.animation
 * framework. The static setters pass an animation whose start and end values match to
 * applyAnimationResults, so the result holds without visible motion. translateX, translateY,
 * collapse and bounce start timed animations, and all but bounce return them so callers can attach
 * listeners. fadeIn and fadeOut pair visibility changes with alpha animations whose end listener
 * clears the animation. CollapseAnimation writes into the view's layout params on every frame, so
 * the view needs params before collapse is called.
 */
package com.gallerex.android.utils;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.gallerex.android.utils.simplifiers.SimpleAnimationListener;

public class AnimationUtils {

    /**
     * Zero duration with fill before and after makes the animation jump to its end transform and
     * keep it, while the view's real layout position and alpha stay unchanged.
     */
    private static void applyAnimationResults(View view, Animation translateAnimation) {
        translateAnimation.setDuration(0);
        translateAnimation.setFillBefore(true);
        translateAnimation.setFillAfter(true);
        view.startAnimation(translateAnimation);
    }

    public static void setAlpha(View view, float alpha) {
        // Start and end alpha are equal, so the view is drawn at that constant opacity, from 0 to
        // 1.
        applyAnimationResults(view, new AlphaAnimation(alpha, alpha));
    }

    /**
     * Alpha here is 0 to 255 and changes only the text, hint and link color lists, leaving
     * backgrounds and drawables as they are.
     */
    public static void setTextViewAlpha(TextView textView, int alpha) {
        textView.setTextColor(textView.getTextColors().withAlpha(alpha));
        textView.setHintTextColor(textView.getHintTextColors().withAlpha(alpha));
        textView.setLinkTextColor(textView.getLinkTextColors().withAlpha(alpha));
    }

    public static void setTranslateX(View view, int x) {
        // A view holds one animation at a time, so any later startAnimation on it drops this
        // offset.
        applyAnimationResults(view, new TranslateAnimation(x, x, 0, 0));
    }

    public static void setTranslateXY(View view, int x, int y) {
        applyAnimationResults(view, new TranslateAnimation(x, x, y, y));
    }

    /**
     * Without fill-after, the view snaps back to its layout position when the animation ends.
     */
    public static Animation translateX(View view, int fromX, int toX, long duration) {
        Animation translateAnimation = new TranslateAnimation(fromX, toX, 0, 0);
        translateAnimation.setDuration(duration);

        view.startAnimation(translateAnimation);

        return translateAnimation;
    }

    public static Animation translateY(View view, int fromY, int toY, long duration) {
        Animation translateAnimation = new TranslateAnimation(0, 0, fromY, toY);
        translateAnimation.setDuration(duration);
        view.startAnimation(translateAnimation);
        return translateAnimation;
    }


    /**
     * The view slides 100 pixels right with deceleration, and the reversed repeat brings it back,
     * so the whole bounce takes 400 ms.
     */
    public static void bounce(View view) {
        Animation translateAnimation = new TranslateAnimation(0, 100, 0, 0);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.setRepeatCount(1);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        translateAnimation.setDuration(200);

        view.startAnimation(translateAnimation);
    }

    /**
     * May not be best, but convenient
     */
    public static Animation collapse(View view, long animationTime) {
        // The constructor reads the starting height now, so a height change made after this call
        // is not picked up.
        Animation collapseAnimation = new CollapseAnimation(view);

        collapseAnimation.setDuration(animationTime);

        view.startAnimation(collapseAnimation);

        return collapseAnimation;
    }

    public static void fadeIn(final View view, boolean showAnimation, long animationTime) {
        // Visibility is set first, so the view shows even when showAnimation is false and no fade
        // runs.
        view.setVisibility(View.VISIBLE);

        if (showAnimation) {
            if (Build.VERSION.SDK_INT >= 12) {
            }
            fadeIn_GB(view, animationTime);
        }
    }

    public static void fadeIn_GB(final View view, long animationTime) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(animationTime);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Fill-after keeps full opacity until this point, and clearing leaves the view at
                // its real alpha.
                view.clearAnimation();
            }
        });
        view.startAnimation(alphaAnimation);
    }

    public static void fadeOut(final View view, boolean showAnimation, long animationTime) {
        // Without animation the view is hidden at once; with it, visibility changes only in the
        // end listener.
        if (!showAnimation) {
            view.setVisibility(View.GONE);
        } else {
            if (Build.VERSION.SDK_INT >= 12) {
            }
            fadeOut_GB(view, animationTime);
        }
    }

    private static void fadeOut_GB(final View view, long animationTime) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(animationTime);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is hidden before clearAnimation, so dropping the faded fill-after
                // result never shows it at full opacity.
                view.setVisibility(View.GONE);
                view.clearAnimation();
            }
        });
        view.startAnimation(alphaAnimation);
    }

    /**
     * Shrinks layout height and alpha together and never restores the height, so the view ends at
     * zero height.
     */
    private static class CollapseAnimation extends Animation {
        private float mInitialHeight;
        private View mView;

        /**
         * Shrinks the view's height to zero while fading it out
         */
        public CollapseAnimation(View view) {

            ViewGroup.LayoutParams params = view.getLayoutParams();

            if (params == null) {
                throw new IllegalStateException("View doesn't have layout params");
            }

            mInitialHeight = params.height;

            // A height of 0 or below, such as MATCH_PARENT or WRAP_CONTENT, falls back to the
            // measured height, which is 0 if the view has not been laid out.
            if (mInitialHeight <= 0) {
                mInitialHeight = view.getHeight();
            }

            mView = view;

        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // With an initial height of 300 and interpolatedTime 0.25, the factor is 0.75, so the
            // height becomes 225 and the alpha 0.75; requestLayout applies the new height.
            final float factor = 1 - interpolatedTime;

            mView.getLayoutParams().height = (int) (mInitialHeight * factor);
            t.setAlpha(factor);
            mView.requestLayout();

        }

    }
}
