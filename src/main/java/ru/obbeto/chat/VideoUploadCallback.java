package ru.obbeto.chat;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * On completion it hides progress, deletes both temp files, starts a ViewTimerTask over the two source files
 * and shows the play layout.
 */
final class VideoUploadCallback implements TransferListener.Callback {
    final iloeApp app;
    final ProgressBar progressBar;
    final String cacheFile;
    final String thumbCacheFile;
    final String videoPath;
    final String thumbPath;
    final TextView timerView;

    VideoUploadCallback(iloeApp app, ProgressBar progressBar, String cacheFile, String thumbCacheFile, String videoPath, String thumbPath, TextView timerView) {
        this.app = app;
        this.progressBar = progressBar;
        this.cacheFile = cacheFile;
        this.thumbCacheFile = thumbCacheFile;
        this.videoPath = videoPath;
        this.thumbPath = thumbPath;
        this.timerView = timerView;
    }

    @Override
    public final void onComplete() {
        // The upload state (9) set when the message was added ends here.
        this.app.setWaitState(0);
        this.app.runOnUiThread(new HideProgressBarRunnable(this.progressBar));
        ChatHelper.deleteFile(this.cacheFile);
        ChatHelper.deleteFile(this.thumbCacheFile);
        List<String> list = new ArrayList<>();
        list.add(this.videoPath);
        list.add(this.thumbPath);
        iloeApp.ViewTimerTask viewTimerTask = this.app.new ViewTimerTask(this.timerView, list, 2);
        this.app.timerTasks.add(viewTimerTask);
        // Each completion creates a new Timer with its own thread. The task runs at once and then
        // every 1000 ms.
        new Timer().schedule(viewTimerTask, 0, 1000);
        this.app.runOnUiThread(new ShowPlayLayoutRunnable(this.progressBar));
    }

    @Override
    public final void onProgress(int progress) {
        this.progressBar.setProgress(progress);
    }

    @Override
    public final void onFailed() {
        this.app.setWaitState(0);
        // A failure deletes the temp files; the progress bar is left as it is.
        ChatHelper.deleteFile(this.cacheFile);
        ChatHelper.deleteFile(this.thumbCacheFile);
    }
}
