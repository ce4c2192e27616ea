package ru.obbeto.chat;

final class ResetStateTask implements Runnable {
    private final iloeApp app;

    ResetStateTask(iloeApp app) {
        this.app = app;
    }

    @Override
    public final void run() {
        app.dismissDialogs();
        // Finishes the activity started for the current wait state (3 is the photo capture, 4 the video capture) before
        // resetting it to 0.
        if (app.waitState == 3) {
            app.finishActivity(iloeApp.CAPTURE_PHOTO_CALLBACK);
        } else if (app.waitState == 4) {
            app.finishActivity(iloeApp.CAPTURE_VIDEO_CALLBACK);
        }
        app.idleTimer.cancel();
        app.waitState = 0;
        app.showStatusMessage("");
        app.hideKeyboard();
    }
}
