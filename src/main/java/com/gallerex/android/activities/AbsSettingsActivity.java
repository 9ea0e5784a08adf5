/*
 * Hosts a settings fragment supplied by the subclass inside a themed settings layout, shows the
 * app user's cover photo in the UserPhoto view, and closes with a fade-out transition.
 */
package com.gallerex.android.activities;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.gallerex.android.R;
import com.gallerex.android.model.Settings;
import com.gallerex.android.utils.images.ImageLoader;
import com.gallerex.android.view.widgets.UserPhoto;

public abstract class AbsSettingsActivity extends Activity
{
    private Fragment mSettingsFragment;
    private UserPhoto mUserPhoto; //User's cover photo on the settings form
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so the views inflated afterwards use it.
        setTheme(Settings.isWhiteTheme() ? R.style.Theme_Default_NoActionBar : R.style.Theme_Black_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        
        // Only a fresh start adds the fragment; after recreation the FragmentManager has restored
        // it, so it is looked up in the container instead of adding a second copy.
        if (savedInstanceState == null)
        {
            mSettingsFragment = createSettingsFragment();
            
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, mSettingsFragment)
                    .commit();
        }
        else
        {
            mSettingsFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        }

        mUserPhoto = (UserPhoto) findViewById(R.id.user_photo);
        ImageLoader.getInstance().loadAppUserCoverPhoto(
                mUserPhoto);
    }
    
    @Override
    public void finish()
    {
        super.finish();
        
        overridePendingTransition(R.anim.hold, R.anim.fade_out_fast);
    }

    protected abstract Fragment createSettingsFragment();
}
