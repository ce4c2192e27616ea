package ru.obbeto.chat;

import android.media.MediaPlayer;

/**
 * PlaybackPreparedListener class to start the video playback
 * @see MediaPlayer
 *
 */
final class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {
    private final iloePlay context;

    PlaybackPreparedListener(iloePlay context) {
        this.context = context;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback starts only once the player is prepared.
        context.videoView.start();
    }

}
