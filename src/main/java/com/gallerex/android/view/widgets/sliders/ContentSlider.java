/*
 * Overlay whose first child slides in from, or out to, one of four edges, chosen by the animation
 * type given at construction. animate measures the child at this view's layout size, builds the
 * matching translation in getAnimation, and starts it on the child for 900 ms.
 */
package com.gallerex.android.view.widgets.sliders;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class ContentSlider extends ContentAnimator {

    public final static int BOTTOM_UP = 0;
    public final static int TOP_DOWN = 1;
    public final static int LEFT_TO_RIGHT = 2;
    public final static int RIGHT_TO_LEFT = 3;

    private int mAnimationType = BOTTOM_UP;

    public ContentSlider(Context context, int animationType) {
        super(context);

        mAnimationType = animationType;
    }

    @Override
    public Animation animate(boolean in) {
        View child = getChildAt(0);

        // Measuring first gives the child a size even before it has been laid out; the translation
        // distance is that full width or height.
        child.measure(
                MeasureSpec.makeMeasureSpec(getLayoutParams().width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getLayoutParams().height, MeasureSpec.EXACTLY)
        );

        Animation animation = getAnimation(child.getMeasuredWidth(), child.getMeasuredHeight(), in);
        animation.setDuration(900);

        child.startAnimation(animation);

        return animation;
    }

    /**
     * Distances are in pixels, relative to the child's resting place. For BOTTOM_UP with a height
     * of 300, entering runs from 300 px below to 0, and leaving runs from 0 to 300 px below. The
     * horizontal types use the width the same way, with negative values for the left side.
     */
    private Animation getAnimation(int width, int height, boolean in) {
        TranslateAnimation animation = null;

        switch (mAnimationType) {
            case BOTTOM_UP:
                if (in) {
                    animation = new TranslateAnimation(0, 0, height, 0);
                } else {
                    animation = new TranslateAnimation(0, 0, 0, height);
                }
                break;
            case TOP_DOWN:
                if (in) {
                    animation = new TranslateAnimation(0, 0, -height, 0);
                } else {
                    animation = new TranslateAnimation(0, 0, 0, -height);
                }
                break;

            case LEFT_TO_RIGHT:
                if (in) {
                    animation = new TranslateAnimation(-width, 0, 0, 0);
                } else {
                    animation = new TranslateAnimation(0, -width, 0, 0);
                }
                break;

            case RIGHT_TO_LEFT:
                if (in) {
                    animation = new TranslateAnimation(width, 0, 0, 0);
                } else {
                    animation = new TranslateAnimation(0, width, 0, 0);
                }
                break;

            default:
                // Only the four type constants are accepted; any other value fails when an
                // animation is first requested.
                throw new IllegalArgumentException("Invalid animation type");
        }

        return animation;
    }
}
