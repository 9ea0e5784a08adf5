/*
 * Plays a video from a URI on its own surface with a MediaPlayer. Playback needs both a URI and a
 * ready surface. prepare returns early unless both are present, and surfaceChanged supplies the
 * holder and calls prepare again. prepare starts asynchronous preparation, onPrepared moves the
 * state to PREPARED and calls startPlaybackIfReady, and stop or a later prepare releases the
 * player.
 */
package com.gallerex.android.view.widgets;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gallerex.android.utils.Logger;

public class VideoPlayer extends SurfaceView implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {

	private static final String TAG = "VideoPlayer";

	private enum State {
		IDLE, PLAYING, PREPARING, PREPARED
	}

	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mSurfaceHolder;
	private String mVideoUri = null;
	private State mState = State.IDLE;
	/**
	 * True only between surfaceChanged and surfaceDestroyed; prepare and startPlaybackIfReady both
	 * check it.
	 */
	private boolean mSurfaceReady = false;

	public VideoPlayer(Context context) {
		super(context);
		this.init();
	}

	public VideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	private void init() {
		this.getHolder().addCallback(this);
		this.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	}

	public void setVideoUri(String uri) {
		mVideoUri = uri;
		prepare();
	}

	public void play(String uri) {
		setVideoUri(uri);
		prepare();
	}

	public void prepare() {
		if (mVideoUri == null) {
			// nothing to do here
			return;
		}

		// Without a surface the player has nowhere to draw, so setting the URI early only stores
		// it, and surfaceChanged starts preparation later.
		if (!mSurfaceReady) {
			// nothing to do here
			return;
		}

		try {
			// A new MediaPlayer is created each time this point is reached; any earlier one is
			// released first.
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
				setState(State.IDLE);
			}
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(mVideoUri);
			mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.prepareAsync();
			setState(State.PREPARING);
			// The state set just above is PREPARING, so playback here waits for onPrepared.
			startPlaybackIfReady();

		} catch (Exception e) {
			Logger.e(TAG, e);
		}

	}

	public void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			setState(State.IDLE);
		}
	}

	private void startPlaybackIfReady() {
		// Requiring the surface as well covers the surface being destroyed while preparation was
		// still running.
		if (mState == State.PREPARED && mSurfaceReady) {
			mMediaPlayer.start();
			setState(State.PLAYING);
			this.invalidate();
			this.requestLayout();
		}
	}

	private void setState(State state) {
		Logger.d(TAG, "setState: " + state.name());
		mState = state;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Logger.d(TAG, "Buffered: " + percent);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Logger.d(TAG, "onVideoSizeChanged: width=" + width + ", height=" + height);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setState(State.PREPARED);
		startPlaybackIfReady();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Logger.d(TAG, "surfaceChanged width=" + width + ", height=" + height);
		// surfaceChanged also runs on size changes, and each call rebuilds the player through
		// prepare.
		mSurfaceReady = true;
		mSurfaceHolder = holder;

		prepare();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.d(TAG, "surfaceCreated");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.d(TAG, "surfaceDestroyed");
		// Clearing the flag stops a later onPrepared from starting playback without a surface.
		mSurfaceReady = false;
		mSurfaceHolder = null;
	}

}
