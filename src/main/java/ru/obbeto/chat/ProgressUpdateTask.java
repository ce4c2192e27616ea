package ru.obbeto.chat;

import android.widget.ProgressBar;

/**
 * Shows the download progress of an incoming photo on the chat screen's bar.
 */
final class ProgressUpdateTask implements Runnable {
    private final iloeApp app;
    private final int percent;

    ProgressUpdateTask(iloeApp app, int percent) {
        this.app = app;
        this.percent = percent;
    }

    @Override
    public final void run() {
        ProgressBar bar = app.findViewById(R.id.progressBar);
        if (bar != null) {
            bar.setProgress(percent);
        }
    }
}
