/*
 * Finishes the iloePlay activity with RESULT_OK as soon as media playback reaches its end, so a
 * video that plays through reports success to the caller.
 */
package ru.obbeto.chat;

import android.app.Activity;
import android.media.MediaPlayer;

/**
 * PlaybackCompletionListener class to finish video playback
 * @see MediaPlayer
 *
 */
final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    private final iloePlay context;

    PlaybackCompletionListener(iloePlay context) {
        this.context = context;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        context.setResult(Activity.RESULT_OK);
        context.finish();
    }

}
