/*
 * Stops recording once the recorder reports that the maximum file size was reached; other info
 * events are ignored. The record timer is cancelled in either state. The stop steps run only while
 * recordState is 1 or less, and setting it to 2 first keeps the stop button from repeating them.
 */
package ru.obbeto.chat;

import android.media.MediaRecorder;

final class RecorderInfoListener implements MediaRecorder.OnInfoListener {
    private final iloeVideo video;

    RecorderInfoListener(iloeVideo video) {
        this.video = video;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            if (video.recordTimer != null) {
                video.recordTimer.cancel();
            }
            if (video.recordState <= 1) {
                video.recordState = 2;
                video.cancelStopButtonTimer();
                video.stopRecording();
                video.releaseCamera();
            }
        }
    }
}
