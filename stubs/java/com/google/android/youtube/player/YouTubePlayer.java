/*
 * Stand-in for the YouTube Android Player API (not served; the player is the device's YouTube
 * app, which no host here has): the members the app calls.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {
	int FULLSCREEN_FLAG_CONTROL_SYSTEM_UI = 2;

	void setShowFullscreenButton(boolean show);

	void setFullscreenControlFlags(int flags);

	void cueVideo(String videoId);

	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}
}
