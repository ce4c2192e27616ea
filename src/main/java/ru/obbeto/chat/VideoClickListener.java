/*
 * Handles the video recording screen's buttons: sound toggle, camera flip, flash cycling, start,
 * stop, and the accept and cancel choices that end the activity. Starting sets recordState to 1.
 * On success it schedules a RecordTimeoutTask after 3000 ms, draws a progress bar that fills over
 * the same 3000 ms, and schedules ShowStopButtonTask after 1000 ms. Stopping, here or in
 * RecorderInfoListener, runs only while recordState is at most 1 and sets it to 2 first, so
 * recording stops and the camera is released once.
 */
package ru.obbeto.chat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Timer;

final class VideoClickListener implements View.OnClickListener {
    private final iloeVideo video;

    VideoClickListener(iloeVideo video) {
        this.video = video;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_mute:
                ImageView imageView = video.findViewById(R.id.ic_mute);
                if (imageView != null) {
                    // recordSound is static, so a new screen sees the last value. It changes only when
                    // the icon view exists.
                    if (iloeVideo.recordSound) {
                        imageView.setImageResource(R.drawable.ic_mute);
                        imageView.setColorFilter(ContextCompat.getColor(video, R.color.colorDecline));
                        iloeVideo.recordSound = false;
                    } else {
                        imageView.setImageResource(R.drawable.ic_unmute);
                        imageView.setColorFilter(ContextCompat.getColor(video, R.color.colorWhite));
                        iloeVideo.recordSound = true;
                    }
                    // The new value is saved under "viMute" with apply, which commits
                    // asynchronously.
                    SharedPreferences.Editor sPrefEdit = video.prefs.edit();
                    sPrefEdit.putBoolean("viMute", iloeVideo.recordSound);
                    sPrefEdit.apply();
                }
                break;
            case R.id.btn_flipCam:
                video.switchCamera();
                break;
            case R.id.btn_flash:
                video.cycleFlash(true);
                break;
            case R.id.btn_stop:
                // The record timer is cancelled before the state check, so the pending timeout
                // does not run after a manual stop.
                if (video.recordTimer != null) {
                    video.recordTimer.cancel();
                }
                if (video.recordState <= 1) {
                    video.recordState = 2;
                    video.stopRecording();
                    video.releaseCamera();
                }
                break;
            case R.id.btn_start:
                // The recording flag is set at once and not cleared here, so later taps on start
                // are ignored, including after a failed start that finishes the activity.
                if (!video.recording) {
                    video.recording = true;
                    video.hideControls();
                    video.recordState = 1;
                    video.orientationListener.disable();
                    if (video.startRecording()) {
                        video.recordTimer = new Timer();
                        video.recordTimer.schedule(new RecordTimeoutTask(video), 3000);
                        RelativeLayout mCamView = video.findViewById(R.id.iloePreview);
                        View progV = new View(video);
                        DisplayMetrics displayMetrics = video.getResources().getDisplayMetrics();
                        // The bar is 2 dp thick, converted to pixels: at a density of 3 that is 6
                        // px.
                        int w = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                                displayMetrics);
                        progV.setBackgroundColor(ContextCompat.getColor(video, R.color.holoRed));
                        progV.setId(R.id.progress);
                        // The progress bar runs along the edge that matches the current rotation
                        switch (video.rotation) {
                            // At 0 the bar lies along the bottom and grows rightward from the left
                            // edge; its 3000 ms duration matches the timeout, so it is full when
                            // RecordTimeoutTask is due.
                            case 0:
                                progV.setPivotX(0);
                                progV.setScaleX(0);
                                RelativeLayout.LayoutParams llp  =
                                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, w);
                                llp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                progV.setLayoutParams(llp);
                                mCamView.addView(progV);
                                progV.animate().scaleX(1).setDuration(3000).setInterpolator(new LinearInterpolator());
                                break;
                            // At 180 it lies along the top and grows leftward from the right edge,
                            // the pivot being the container's measured width.
                            case 180:
                                progV.setPivotX(mCamView.getMeasuredWidth());
                                progV.setScaleX(0);
                                llp  =
                                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, w);
                                llp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                progV.setLayoutParams(llp);
                                mCamView.addView(progV);
                                progV.animate().scaleX(1).setDuration(3000).setInterpolator(new LinearInterpolator());
                                break;
                            // At 90 it runs down the left edge from the top.
                            case 90:
                                progV.setPivotY(0);
                                progV.setScaleY(0);
                                llp  =
                                        new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.MATCH_PARENT);
                                llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                progV.setLayoutParams(llp);
                                mCamView.addView(progV);
                                progV.animate().scaleY(1).setDuration(3000).setInterpolator(new LinearInterpolator());
                                break;
                            // At -90 it runs up the right edge from the bottom; any other rotation
                            // value adds no bar.
                            case -90:
                                progV.setPivotY(mCamView.getMeasuredHeight());
                                progV.setScaleY(0);
                                llp  =
                                        new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.MATCH_PARENT);
                                llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                progV.setLayoutParams(llp);
                                mCamView.addView(progV);
                                progV.animate().scaleY(1).setDuration(3000).setInterpolator(new LinearInterpolator());
                                break;
                        }
                        // Its timer is kept in video.stopButtonTimer, which RecorderInfoListener
                        // cancels when the size limit stops recording.
                        video.stopButtonTimer = new Timer();
                        video.stopButtonTimer.schedule(new ShowStopButtonTask(video), 1000);
                    } else {
                        Toast.makeText(video, video.getResourceString(R.string.failCamRec),
                                Toast.LENGTH_SHORT).show();
                        video.setResult(Activity.RESULT_CANCELED);
                        video.finish();
                    }
                }
                break;
            case R.id.btn_ok:
            case R.id.camera_preview:
                // Disabling the tapped view keeps a second tap from finishing the activity again
                // while it closes.
                view.setEnabled(false);
                view.setClickable(false);
                video.setResult(Activity.RESULT_OK);
                video.finish();
                break;
            case R.id.btn_cancel:
                view.setEnabled(false);
                view.setClickable(false);
                video.setResult(Activity.RESULT_CANCELED);
                video.finish();
                break;
        }
    }
}
