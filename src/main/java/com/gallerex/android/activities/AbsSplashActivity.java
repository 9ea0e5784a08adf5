/*
 * Base for screens built around a SplashFragment, which the layout must contain as
 * R.id.splash_fragment. finish works in two steps: the first call starts the splash fade-out and
 * schedules a second finish 1500 ms later, which really closes the activity.
 */
package com.gallerex.android.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.gallerex.android.R;

public abstract class AbsSplashActivity extends FragmentActivity
{
    protected SplashFragment mSplash; // subclasses need access
    private Handler mHandler;
    /**
     * Set by the first finish call; once true, finish goes straight to the platform.
     */
    private boolean mFinishFlagged = false;
    
    protected abstract int getContentResId();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(getContentResId());
        
        mSplash = (SplashFragment)getSupportFragmentManager().findFragmentById(R.id.splash_fragment);
        if (mSplash == null)
            throw new IllegalStateException("An AbsSplashActivity layout must define a SplashFragment");
        
        // Created in onCreate, so postDelayed and finish rely on onCreate having run.
        mHandler = new Handler();
    }
    
    protected void postDelayed(Runnable r, long delay)
    {
        mHandler.postDelayed(r, delay);
    }
    
    @Override
    public void finish()
    {
        if (!mFinishFlagged)
        {
            mFinishFlagged = true;
            mHandler.postDelayed(new Runnable()
            {
                
                @Override
                public void run()
                {
                    AbsSplashActivity.this.finish();
                }
            }, 1500);
            mSplash.fadeOut();
        }
        else
            super.finish();
    }    
}
