package ru.obbeto.chat;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Completion deletes the cache file and starts a one-label ViewTimerTask, run at once and then
 * every second. Failure only deletes the cache file.
 */
final class PhotoUploadCallback implements TransferListener.Callback {
    final iloeApp app;
    final String cacheFile;
    final String label;
    final TextView timerView;

    PhotoUploadCallback(iloeApp app, String cacheFile, String label, TextView timerView) {
        this.app = app;
        this.cacheFile = cacheFile;
        this.label = label;
        this.timerView = timerView;
    }

    @Override
    public final void onComplete() {
        ChatHelper.deleteFile(this.cacheFile);
        List<String> list = new ArrayList<>();
        list.add(this.label);
        iloeApp.ViewTimerTask viewTimerTask = this.app.new ViewTimerTask(this.timerView, list, 1);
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
