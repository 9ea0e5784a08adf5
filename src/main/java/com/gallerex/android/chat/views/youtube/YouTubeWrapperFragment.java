/*
 * Hosts a native YouTube player as a child fragment for one video id passed in the arguments. If
 * the view is created while the media viewer is still animating, loading is postponed until the
 * viewer-opened broadcast reaches a receiver registered in onCreate; otherwise it loads at once.
 * Loading adds a YouTubePlayerSupportFragment and initializes it. On success the player hides its
 * fullscreen button and cues the video unless its state was restored, and the receiver stays
 * registered from onCreate until onDestroy.
 */
package com.gallerex.android.chat.views.youtube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.gallerex.android.R;
import com.gallerex.android.chat.MediaController;
import com.gallerex.android.model.IntentConsts;

public class YouTubeWrapperFragment extends Fragment {
	private BroadcastReceiver mediaViewOpenReceiver;
	/**
	 * Set when the view appears during the open animation and cleared once performLoad runs, so
	 * the receiver loads at most once per pending request.
	 */
	private boolean pendingLoad;
	public static final String EXTRA_VIDEO_ID = "EXTRA_VIDEO_ID";
	private YouTubePlayerSupportFragment youtubeFragment;
	private YouTubePlayer player;
	private String videoId;

	public static YouTubeWrapperFragment newInstance(Context context,
			String videoId) {
		Bundle args = new Bundle();
		args.putString(EXTRA_VIDEO_ID, videoId);

		// Fragment.instantiate builds the fragment by class name with the id bundle as its
		// arguments, the same path used when the fragment is recreated.
		return (YouTubeWrapperFragment) instantiate(context,
				YouTubeWrapperFragment.class.getName(), args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.videoId = getArguments().getString(EXTRA_VIDEO_ID);

		mediaViewOpenReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts that arrive with no load pending are ignored, so later opens do not
				// add extra player fragments.
				if (pendingLoad) {
					performLoad();
					pendingLoad = false;
				}
			}
		};

		getActivity().registerReceiver(
				mediaViewOpenReceiver,
				new IntentFilter(IntentConsts.ACTION_MEDIA_VIEWER_OPENED));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_youtube_wrapper, container,
				false);
		// A listener returning false makes the view long-clickable but leaves each long press
		// unconsumed.
		v.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// defer loading the player until the media viewer has finished animating open
		if (MediaController.isAnimating()) {
			pendingLoad = true;
		} else {
			performLoad();
			pendingLoad = false;
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters from the activity the receiver was registered with in onCreate.
		getActivity().unregisterReceiver(mediaViewOpenReceiver);
		super.onDestroy();
	}

	private void performLoad() {
		youtubeFragment = YouTubePlayerSupportFragment.newInstance();

		// The player fragment is added through the child manager into the youtube_wrapper
		// container, tagged with this class's name.
		getChildFragmentManager()
				.beginTransaction()
				.add(R.id.youtube_wrapper, youtubeFragment,
						YouTubeWrapperFragment.class.getName()).commit();
		youtubeFragment.initialize(
				"YOUR_YOUTUBE_API_KEY",
				new YouTubePlayer.OnInitializedListener() {
					@Override
					public void onInitializationSuccess(
							YouTubePlayer.Provider provider,
							YouTubePlayer player, boolean wasRestored) {
						YouTubeWrapperFragment.this.player = player;

						player.setShowFullscreenButton(false);
						// Lets the player control system UI visibility when it is fullscreen,
						// while the button for entering fullscreen stays hidden.
						player.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);

						// A restored player keeps its earlier video, so cueing happens only on a
						// fresh start.
						if (!wasRestored) {
							loadVideo();
						}
					}

					@Override
					public void onInitializationFailure(
							YouTubePlayer.Provider provider,
							YouTubeInitializationResult youTubeInitializationResult) {

					}
				});
	}

	private void loadVideo() {
		// cueVideo loads the video's thumbnail and metadata without starting playback, so playback
		// waits for the user.
		player.cueVideo(videoId);
	}
}
