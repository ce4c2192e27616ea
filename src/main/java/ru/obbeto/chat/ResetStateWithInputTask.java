/*
 * Returns iloeApp to idle. It closes dialogs and finishes the capture or player activity the
 * current waitState started. It then cancels the idle timer, clears the status text, hides the
 * keyboard and clears playback. Finally it empties the recorded-audio area and re-enables the
 * message input.
 */
package ru.obbeto.chat;

import android.widget.EditText;
import android.widget.RelativeLayout;

/**
 * Like ResetStateTask, but also covers waitState 6, the video player. It clears playback and
 * the recorded-audio views.
 */
final class ResetStateWithInputTask implements Runnable {
    private final iloeApp app;

    ResetStateWithInputTask(iloeApp app) {
        this.app = app;
    }

    @Override
    public final void run() {
        app.dismissDialogs();
        int state = app.waitState;
        // States other than 3, 4 and 6 finish no activity but still get the full reset below.
        if (state != 6) {
            switch (state) {
                case 3:
                    app.finishActivity(iloeApp.CAPTURE_PHOTO_CALLBACK);
                    break;
                case 4:
                    app.finishActivity(iloeApp.CAPTURE_VIDEO_CALLBACK);
                    break;
            }
        } else {
            app.finishActivity(iloeApp.VIDEOPLAYER_CALLBACK);
        }
        app.idleTimer.cancel();
        app.waitState = 0;
        app.showStatusMessage("");
        app.hideKeyboard();
        app.clearPlayback();
        // Each view lookup tolerates a missing view, so the reset still completes on screens
        // without the audio area or the input.
        RelativeLayout audioRec = app.findViewById(R.id.audioRec);
        if (audioRec != null) {
            audioRec.removeAllViews();
        }
        EditText dialogInput = app.findViewById(R.id.msgText);
        if (dialogInput != null) {
            dialogInput.setEnabled(true);
        }
    }
}
