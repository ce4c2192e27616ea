/*
 * Switches the recording screen to its review state: the progress bar and stop button are hidden,
 * the OK and cancel buttons are shown, and the preview becomes clickable with video.clickListener.
 */
package ru.obbeto.chat;

import android.view.View;

final class ShowPanelRunnable implements Runnable {
    private final iloeVideo video;

    ShowPanelRunnable(iloeVideo video) {
        this.video = video;
    }

    @Override
    public void run() {
        View prV = video.findViewById(R.id.progress);
        if (prV != null) {
            prV.setVisibility(View.GONE);
        }
        View stopBtn = video.findViewById(R.id.btn_stop);
        if (stopBtn != null) {
            stopBtn.setVisibility(View.GONE);
        }
        View okBtn = video.findViewById(R.id.btn_ok);
        if (okBtn != null) {
            okBtn.setVisibility(View.VISIBLE);
        }
        View cpV = video.findViewById(R.id.camera_preview);
        // In VideoClickListener a tap on camera_preview finishes with RESULT_OK, the same as
        // btn_ok.
        cpV.setClickable(true);
        cpV.setOnClickListener(video.clickListener);
        View cancBtn = video.findViewById(R.id.btn_cancel);
        if (cancBtn != null) {
            cancBtn.setVisibility(View.VISIBLE);
        }
    }
}
