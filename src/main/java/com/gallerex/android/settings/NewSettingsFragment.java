/*
 * Settings screen fragment that shows the user's name, normalized phone number, cover photo and
 * round thumbnail, and routes taps to photo pickers, new chat or group screens, email feedback and
 * store rating. Name and number are read once in onCreate and bound in onCreateView. Photos are
 * loaded through InviPicasso when the view is built, after a picker returns RESULT_OK, and on each
 * ACCOUNT_PHOTOS_SYNCED broadcast, with each successful load notifying the hosting
 * MainNavigationActivity. New chat and group navigation goes through a ReplaceFragmentListener the
 * host supplies via registerFragmentListener; without one, those taps only log analytics.
 */
package com.gallerex.android.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.activities.SetChatPhotoActivity;
import com.gallerex.android.activities.SetCoverPhotoActivity;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.Settings;
import com.gallerex.android.settings.fragments.ReplaceFragmentListener;
import com.gallerex.android.transformations.CircleTransformation;
import com.gallerex.android.utils.Analytics;
import com.gallerex.android.utils.IntentUtils;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.view.SwipeableFrameLayout;
import com.squareup.picasso.Callback;

public class NewSettingsFragment extends Fragment implements View.OnClickListener{

	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; they differ
	 * so each picker's result refreshes only its own photo.
	 */
	private static final int SETTINGS_CHANGE_COVER_PHOTO = 2;
	private static final int SETTINGS_CHANGE_USER_PHOTO = 3;

	private ImageView mUserPhoto,mUserCoverPhotoButton;
	private TextView mNewGroupButton;
	private TextView mNewChatButton;
	private TextView mUserName;
	private TextView mUserPhoneNumber;
	private String mPhoneNumber;
	private String mUserDisplayName;
	private ReplaceFragmentListener mListener;
	private ViewGroup mContactUs;
	private ViewGroup mRateUs;
	private boolean mVisibileFragment=false;
	/**
	 * Kept in a field so onDestroy unregisters the same instance that onCreate registered.
	 */
	private BroadcastReceiver photoSyncReceiver = null;
	private TextView tvVersion;
	public void hideFragment(boolean isHidden)
	{
		mVisibileFragment=!isHidden;
	}


	public static NewSettingsFragment newInstance() {
		NewSettingsFragment fragment = new NewSettingsFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPhoneNumber = Settings.getUserNormalizedPhoneNumber();
		mUserDisplayName = Settings.getUserFirstName();
		
		// Registered on the activity once per fragment instance and paired with the unregister in
		// onDestroy; each sync broadcast reloads both photos into the image views bound in
		// onCreateView.
		getActivity().registerReceiver(photoSyncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setUserCoverPhoto();
                setUserThumbPhoto();
            }
        }, new IntentFilter(IntentConsts.ACCOUNT_PHOTOS_SYNCED));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.settings_view, container, false);
		Analytics.trackScreen("screen_settings");
		mUserPhoneNumber = (TextView) v.findViewById(R.id.phone_number);
		mUserPhoneNumber.setText(mPhoneNumber);
		
		
		mUserName = (TextView) v.findViewById(R.id.name);
		mUserName.setText(mUserDisplayName);

		mNewGroupButton = (TextView) v.findViewById(R.id.new_group_button);
		mNewChatButton = (TextView) v.findViewById(R.id.new_chat_button);
		mUserCoverPhotoButton = (ImageView) v.findViewById(R.id.user_cover_photo);
		mUserPhoto= (ImageView) v.findViewById(R.id.round_user_photo);
		mContactUs = (ViewGroup) v.findViewById(R.id.contact_us_button);
		mRateUs = (ViewGroup) v.findViewById(R.id.rate_us_button);
		tvVersion = (TextView)v.findViewById(R.id.tv_version);

		mNewGroupButton.setOnClickListener(this);
		mNewChatButton.setOnClickListener(this);
		mUserCoverPhotoButton.setOnClickListener(this);
		
		// Photos load only after their views are bound, because both loaders write into
		// mUserCoverPhotoButton and mUserPhoto.
		setUserCoverPhoto();
		
		mUserPhoto.setOnClickListener(this);
		setUserThumbPhoto();
		mContactUs.setOnClickListener(this);
		mRateUs.setOnClickListener(this);
		
		

		return v;
	}

	@Override
    public void onViewCreated(final View view, Bundle savedInstanceState) 
	{
	    super.onViewCreated(view, savedInstanceState);
	    
	    // The swipe container is found by tag, not id; it swipes the fragment view's parent, and
	    // when the swipe closes that view the fragment removes itself from the fragment manager.
	    SwipeableFrameLayout swipeableFramelayout = (SwipeableFrameLayout)view.findViewWithTag(R.id.TAG_SWIPEABLE_FRAMELAYOUT);
	    swipeableFramelayout.init(new SwipeableFrameLayout.SwipeableListener() 
	    {
			@Override
			public ViewGroup getViewToSwipe() 
			{
				return (ViewGroup)view.getParent();
			}
			
			@Override
			public void onViewClosed() 
			{
				getFragmentManager().beginTransaction().remove(NewSettingsFragment.this).commit();
			}
		});	
		tvVersion.setText(getString(R.string.invi_version_text,Const.getAppVersion()));
    }
	
	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(photoSyncReceiver);
		super.onDestroy();
	}
	
	

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each branch performs its action before logging its analytics event, so the event is
		// logged even when mListener is null and no navigation happens.
		switch (id) {
		case R.id.user_cover_photo:
			changeUserCoverPhoto();
			Analytics.trackEvent("settings_pressed_cover_photo");
			break;
		case R.id.new_chat_button:
			if(mListener!=null)
				mListener.setNewChatFragment();
			Analytics.trackEvent("settings_pressed_new_chat");
			break;
		case R.id.new_group_button:
			if(mListener!=null)
				mListener.setGroupFragment();
			Analytics.trackEvent("settings_pressed_new_group");
			break;
		case R.id.round_user_photo:
			changeUserChatPhoto();
			Analytics.trackEvent("settings_pressed_chat_photo");
			break;
		case R.id.contact_us_button:
			doContactUs();
			Analytics.trackEvent("settings_pressed_send_feedback");
			break;
		case R.id.rate_us_button:
			doRateUs();
			Analytics.trackEvent("settings_pressed_rate_us");
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any resultCode other than RESULT_OK leaves the current image unchanged; the two checks
		// are independent and each request code matches at most one of them.
		if(requestCode==SETTINGS_CHANGE_COVER_PHOTO && resultCode == Activity.RESULT_OK)
		{
			setUserCoverPhoto();
		}
		if(requestCode==SETTINGS_CHANGE_USER_PHOTO && resultCode == Activity.RESULT_OK)
		{
			setUserThumbPhoto();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * onClick re-checks this listener on every tap, so it can be set or replaced at any time after
	 * creation.
	 */
	public void registerFragmentListener(ReplaceFragmentListener obj)
	{
		mListener=obj;
	}

	
	private void setUserCoverPhoto()
	{
		// skipMemoryCache makes Picasso reload from the source instead of its memory cache, so a
		// cover changed in the picker is not shown from an earlier cached copy; fit and centerCrop
		// fill the view. The load is asynchronous, so isAdded is checked before getActivity is
		// used, since the fragment may be detached by the time it completes.
		InviPicasso.load(InviApplication.getInstance().getCoverPhoto())
				.fit()
				.centerCrop()
				.noFade()
				.skipMemoryCache()
				.into(mUserCoverPhotoButton, new Callback() {
					@Override
					public void onSuccess() {
						if (isAdded()) {
							((MainNavigationActivity) getActivity()).notifyCoverPhotoChaged();
						}
					}

					@Override
					public void onError() {
					}
				});

	}

	private void setUserThumbPhoto()
	{
		// Same loading pipeline as the cover photo, plus CircleTransformation to crop the
		// thumbnail to a circle for the round avatar view.
		InviPicasso.load(InviApplication.getInstance().getThumbPhoto())
				.fit()
				.centerCrop()
				.noFade()
				.skipMemoryCache()
				.transform(new CircleTransformation())
				.into(mUserPhoto, new Callback() {
					@Override
					public void onSuccess() {
						if (isAdded()) {
							((MainNavigationActivity) getActivity()).notifyThumbPhotoChanged();
						}
					}

					@Override
					public void onError() {
					}
				});

	}

	private void changeUserCoverPhoto()
	{
		Intent intent = new Intent(getActivity(), SetCoverPhotoActivity.class);

		// The result comes back to onActivityResult under SETTINGS_CHANGE_COVER_PHOTO.
		startActivityForResult(intent, SETTINGS_CHANGE_COVER_PHOTO);

		
	}
	private void changeUserChatPhoto()
	{
		Intent intent = new Intent(getActivity(), SetChatPhotoActivity.class);

		startActivityForResult(intent, SETTINGS_CHANGE_USER_PHOTO);

		
	}
	
	private void doContactUs() {
		// The email intent is built by IntentUtils with a localized subject and a body filled in
		// with the app version from Const.
		startActivity(IntentUtils.newEmailIntent(getActivity(),
				"support@mail.example",
				getString(R.string.contact_us_mail_subject),
				getString(R.string.contact_us_mail_body, Const.getAppVersion()),
				null));
	}

	private void doRateUs() {
		Activity activity = getActivity();
		
		final String appPackageName = activity.getPackageName();
		
		// The market URI opens the store app; if no activity can handle it, the
		// ActivityNotFoundException falls back to the store's web page for the same package name.
		try {
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (android.content.ActivityNotFoundException anfe) {
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}
}
