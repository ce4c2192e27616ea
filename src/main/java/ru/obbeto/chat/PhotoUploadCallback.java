package ru.obbeto.chat;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Completion deletes the cache file and starts a one-photoPath ViewTimerTask, run at once and then
 * every second. Failure deletes the cache file. Both end the upload state.
 */
final class PhotoUploadCallback implements TransferListener.Callback {
    final iloeApp app;
    final String cacheFile;
    final String photoPath;
    final TextView timerView;

    PhotoUploadCallback(iloeApp app, String cacheFile, String photoPath, TextView timerView) {
        this.app = app;
        this.cacheFile = cacheFile;
        this.photoPath = photoPath;
        this.timerView = timerView;
    }

    @Override
    public final void onComplete() {
        // The upload state (9) set when the message was added ends here.
        this.app.setWaitState(0);
        ChatHelper.deleteFile(this.cacheFile);
        List<String> list = new ArrayList<>();
        list.add(this.photoPath);
        iloeApp.ViewTimerTask viewTimerTask = this.app.new ViewTimerTask(this.timerView, list, 1);
        this.app.timerTasks.add(viewTimerTask);
        new Timer().schedule(viewTimerTask, 0, 1000);
    }

    @Override
    public final void onProgress(int progress) {
    }

    @Override
    public final void onFailed() {
        this.app.setWaitState(0);
        ChatHelper.deleteFile(this.cacheFile);
    }
}
