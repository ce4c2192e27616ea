/*
 * Receives the result of an audio message upload. Either result deletes the cached copy of the
 * recording. On completion the layout also starts taking clicks, and a ViewTimerTask over the
 * recording path is added to app.timerTasks and run at once, then every second.
 */
package ru.obbeto.chat;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Like PhotoUploadCallback, but the timer drives a LinearLayout. The layout is made clickable only after a
 * completed transfer.
 */
final class AudioUploadCallback implements TransferListener.Callback {
    final iloeApp app;
    final String cacheFile;
    final LinearLayout layout;
    final String recordingPath;

    AudioUploadCallback(iloeApp app, String cacheFile, LinearLayout layout, String recordingPath) {
        this.app = app;
        this.cacheFile = cacheFile;
        this.layout = layout;
        this.recordingPath = recordingPath;
    }

    @Override
    public final void onComplete() {
        ChatHelper.deleteFile(this.cacheFile);
        this.layout.setClickable(true);
        List<String> list = new ArrayList<>();
        list.add(this.recordingPath);
        // Kind 3 with a one-item list; the photo callback passes kind 1 and the video callback
        // kind 2 with two paths.
        iloeApp.ViewTimerTask viewTimerTask = this.app.new ViewTimerTask(this.layout, list, 3);
        this.app.timerTasks.add(viewTimerTask);
        new Timer().schedule(viewTimerTask, 0, 1000);
    }

    @Override
    public final void onProgress(int progress) {
    }

    @Override
    public final void onFailed() {
        ChatHelper.deleteFile(this.cacheFile);
    }
}
