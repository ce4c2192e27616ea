package ru.obbeto.chat;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;

/**
 * Starts a prepared audio message and counts its length down once a second. A message from the
 * peer also tells the peer it is being listened to (state 8).
 */
final class AudioPreparedListener implements MediaPlayer.OnPreparedListener {
    private final iloeApp app;
    private final boolean remote;
    private final View item;
    private final int lengthSec;
    private final TextView lengthView;

    AudioPreparedListener(iloeApp app, boolean remote, View item, int lengthSec, TextView lengthView) {
        this.app = app;
        this.remote = remote;
        this.item = item;
        this.lengthSec = lengthSec;
        this.lengthView = lengthView;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        mp.start();
        if (remote) {
            app.setWaitState(8);
        }
        app.recordTimer = new Timer();
        app.recordTimer.schedule(app.new BlinkTask(lengthView, lengthSec), 0, 1000);
    }
}
