/*
 * Shows the about screen as a splash that zooms the phone image in and out, fades in, and closes
 * when touched.
 */
package com.gallerex.android.activities;

import android.os.Bundle;

import com.gallerex.android.R;

public class AboutActivity extends AbsSplashActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mSplash.playPhoneZoonImOutAnimation();
        mSplash.fadeIn();
        mSplash.finishOnTouch();
    }
    
    @Override
    protected int getContentResId()
    {
        return R.layout.about_activity;
    }
}
