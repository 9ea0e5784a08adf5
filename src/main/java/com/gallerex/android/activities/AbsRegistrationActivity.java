/*
 * Base for registration screens that slide a secondary panel in from the right edge over the main
 * content. onPostCreate sizes the panel to the screen width and parks it one screen width to the
 * right through its left margin. toggleSecondaryView animates that margin to 0 or back to the
 * screen width while fading the panel. The view tag TAG_OPEN_OR_OPENING records that the panel is
 * shown or on its way in, and onBackPressed reads it to close the panel instead of leaving the
 * activity.
 */
package com.gallerex.android.activities;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.gallerex.android.R;
import com.gallerex.android.utils.Analytics;
import com.gallerex.android.utils.DisplayUtils;

public abstract class AbsRegistrationActivity extends BaseServiceActivity
{
    /**
     * Stored as the secondary view's tag from the start of a slide-in; cleared to null when a
     * slide-out starts.
     */
    protected static final String TAG_OPEN_OR_OPENING = "TAG_OPEN_OR_OPENING";
    
    /**
     * The running slide animation, kept so the next toggle can cancel it before starting another.
     */
    protected ValueAnimator slideAnim;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(this);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        Analytics.activityResume(this);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        Analytics.activityPause(this);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        Analytics.activityStop(this);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        Analytics.activityStart(this);
    }

    /**
     * The returned view's layout params must be MarginLayoutParams, because onPostCreate and
     * toggleSecondaryView cast them.
     */
    protected abstract View getSecondaryView();
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        
        // Set secondary view width to screen width and place it just off screen
        int screenWidth = DisplayUtils.getDisplayMetrics().widthPixels;
        View v = getSecondaryView();
        int w = screenWidth;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
        lp.width = w;
        // A left margin equal to the width puts the panel's left edge at the screen's right edge,
        // e.g. 1080 on a 1080-pixel screen, so it starts fully off screen.
        lp.leftMargin = w;
        v.requestLayout();
    }
    
    @Override
    public void onBackPressed()
    {
        // The tag decides, not the margin, so a panel still sliding in counts as open and one
        // sliding out does not.
        View v = getSecondaryView();
        // If secondary view showing, slide it off screen.
        if (v != null && TAG_OPEN_OR_OPENING.equals(v.getTag()))
        {
            toggleSecondaryView(false);
        }
        else
            super.onBackPressed();
    }
    
    /**
     * Override this to do some extra work when the secondary view is being displayed (like adjusting
     * ListViews or setting focus).
     */
    protected void doExtraWorkOnShowSecondaryView()
    {
    }

    /**
     * Slides from the current left margin rather than a fixed start, so reversing mid-slide
     * continues from where the panel is: on a 1080-pixel screen, hiding at margin 540 animates 540
     * to 1080. The running animation is cancelled first so two animators never write the same
     * margin.
     */
    protected void toggleSecondaryView(final boolean show)
    {        
        if (slideAnim != null)
        {
            slideAnim.cancel();
            slideAnim = null;
        }
        
        final View v = getSecondaryView();
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
                
        if (show)
        {
            // Hide the keyboard if needed.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            
            doExtraWorkOnShowSecondaryView();
            
            // Tagging at the start of the slide lets a back press during the slide-in already
            // close the panel.
            v.setTag(TAG_OPEN_OR_OPENING);
            slideAnim = ValueAnimator.ofInt(lp.leftMargin, 0);
        }
        else
        {
            v.setTag(null);
            slideAnim = ValueAnimator.ofInt(lp.leftMargin, DisplayUtils.getDisplayMetrics().widthPixels);
        }
        
        slideAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // Each frame writes the new margin into the shared layout params and requests a
                // layout so the panel moves.
                Integer value = (Integer)animation.getAnimatedValue();
                lp.leftMargin = value;
                v.requestLayout();
                
                // Fade the secondary view along with the slide
                float alpha = animation.getAnimatedFraction();
                // Alpha follows the animated fraction, 0 to 1 when showing and 1 to 0 when hiding,
                // whatever the starting margin.
                if (!show)
                    alpha = 1f - alpha;
                v.setAlpha(alpha);
            }
        });
        
        // The duration is read from an integer resource.
        slideAnim.setDuration(getResources().getInteger(R.integer.registration_slide_anim_duration));
        slideAnim.start();
    }
}
