/*
 * Plays an audio attachment inline with a play/pause checkbox and a seek bar read as a percentage.
 * Checking the box creates a MediaPlayer when none exists and prepares it asynchronously. Once the
 * player is prepared, playback starts from the seek bar's position, and a posted runnable moves
 * the bar every 50 ms while it plays. Dragging the bar pauses playback, which resumes from the new
 * point on release. Finishing, rebinding or detaching releases the player and resets the controls,
 * and every action-bar hook is empty, false or null because this preview shows no action bar.
 */
package com.gallerex.android.chat.model.previews;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.gallerex.android.R;
import com.gallerex.android.model.descriptors.AttachmentDescriptor;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.ToastUtils;

public class AudioPreview extends AbstractPreview<AttachmentDescriptor> implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "AudioPreview";

    private static final long SEEKBAR_UPDATE_INTERVAL = 50l;

    private CheckBox mPlayButton;
    private SeekBar mSeekBar;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Remembers whether playback was running when a drag began, so only a drag that interrupted
     * playback resumes it.
     */
    private boolean mIsPlayingOnManualSeek = false;

    public AudioPreview(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.chat_preview_audio, this);
        mPlayButton = (CheckBox) findViewById(R.id.play_button);
        mPlayButton.setOnCheckedChangeListener(this);
        mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void set(AttachmentDescriptor item, int position) {
        super.set(item, position);
        resetControls();
    }

    @Override
    public void transformToGroupMessage() {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            play();
        } else {
            pause();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // During a drag started while playing, the player has just been paused, so this seek is
        // skipped; startOrResumePlayback applies the new position on release.
        if (fromUser && (mMediaPlayer != null) && mMediaPlayer.isPlaying()) {
            mMediaPlayer.seekTo(getMediaSeekPositionBySeekBar());
        }
    }

    private int getMediaSeekPositionBySeekBar() {
        // With a 60 000 ms clip and the bar at 25, this gives 15 000 ms.
        return mMediaPlayer.getDuration() * mSeekBar.getProgress() / 100;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mIsPlayingOnManualSeek = ((mMediaPlayer != null) && mMediaPlayer.isPlaying());
        if (mIsPlayingOnManualSeek) {
            pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mIsPlayingOnManualSeek) {
            startOrResumePlayback();
        }
    }

    private void play() {
        try {
            if (mMediaPlayer == null) {
                // The button stays disabled while the player prepares and is enabled again in
                // startOrResumePlayback, so it can't be toggled mid-preparation.
                mPlayButton.setEnabled(false);
                initMediaPlayer();
            } else {
                startOrResumePlayback();
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
            // Any failure while setting up or starting drops the player and unchecks the button,
            // so the next tap starts from scratch.
            resetControls();
            ToastUtils.show(getContext(), "Can't play attachment", Toast.LENGTH_LONG);
        }
    }

    private void initMediaPlayer() throws Exception {
        Uri mediaUri = Uri.parse(mModel.getLocalUri());

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setDataSource(getContext(), mediaUri);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                startOrResumePlayback();
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                resetControls();
            }
        });

        mMediaPlayer.prepareAsync();
    }

    private void startOrResumePlayback() {
        try {
            mMediaPlayer.start();
            // Seeking right after start means a resume or first start picks up wherever the bar
            // was left, including a drag made while paused.
            mMediaPlayer.seekTo(getMediaSeekPositionBySeekBar());
            mPlayButton.setEnabled(true);
            Handler handler = getHandler();
            if (handler != null) {
                handler.post(mUpdateSeekBar);
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    private void resetControls() {
        // Unchecking first fires onCheckedChanged, which pauses the still-live player before it is
        // released and dropped.
        mPlayButton.setChecked(false);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPlayButton.setEnabled(true);
        mSeekBar.setProgress(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releasing on detach keeps a row that has left the window from holding a player.
        resetControls();
    }

    private void pause() {
        if ((mMediaPlayer != null) && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    private Runnable mUpdateSeekBar = new Runnable() {
        @Override
        public void run() {
            Handler handler = getHandler();
            MediaPlayer mp = mMediaPlayer;
            if ((handler != null) && (mp != null) && mp.isPlaying()) {
                // This reverses the seek mapping: at 15 000 ms of a 60 000 ms clip the bar is set
                // to 25. The loop stops itself once the player stops playing or the view has no
                // handler.
                int progress = mp.getCurrentPosition() * 100 / mp.getDuration();
                mSeekBar.setProgress(progress);
                handler.postDelayed(this, SEEKBAR_UPDATE_INTERVAL);
            }
        }
    };

    @Override
    protected String getShareText() {
        return null;
    }

    @Override
    protected MessageDescriptor getForwardMessage() {
        return null;
    }

    @Override
    protected String getFacebookShareMessage() {
        return null;
    }

    @Override
    protected String getFacebookShareLink() {
        return null;
    }

    @Override
    public boolean canShowActionBar() {
        return false;
    }

    @Override
    public boolean hasActionBarButton() {
        return false;
    }

    @Override
    protected void onActionDelete() {
    }

}
