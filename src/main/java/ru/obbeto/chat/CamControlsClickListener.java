/*
 * Dispatches clicks from the call screen's control buttons, by view id, against the iloeCam
 * activity's shared flags and its connection. Every button except hang-up is ignored until
 * callReady is true and closing is false. The audio, mic and camera buttons each flip one boolean
 * on the activity, call the matching enable method on the connection and recolor the icon (decline
 * color for off, white for on). The quality button shows or hides the quality panel and saves the
 * chosen size when hiding. Hang-up sets RESULT_CANCELED and closes the activity, and ids not
 * listed do nothing.
 */
package ru.obbeto.chat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

final class CamControlsClickListener implements View.OnClickListener {

    private final iloeCam cam;

    CamControlsClickListener(iloeCam activity) {

        this.cam = activity;
    }

    @Override
    public final void onClick(View v) {

        // Local alias; every case reads and writes state on the same activity.
        iloeCam a = this.cam;

        switch (v.getId()) {
            case R.id.btn_toggleTune: {

                if (a.callReady) {

                    if (a.closing) return;

                    // A second tap hides the panel and persists camWidth and camHeight, so a size
                    // chosen while the panel was open is saved only when it closes.
                    if (a.qualityShown) {

                        View optLayout = a.findViewById(R.id.video_quality);

                        if (optLayout != null) {
                            optLayout.setVisibility(View.GONE);
                        }

                        a.qualityShown = false;

                        SharedPreferences.Editor edit = a.prefs.edit();

                        edit.putInt("camWidth", a.camWidth);

                        edit.putInt("camHeight", a.camHeight);

                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background.
                        edit.apply();

                        // Returns so the show branch below does not reopen the panel.
                        return;
                    }

                    View optLayout = a.findViewById(R.id.video_quality);

                    // The flag is set even when the panel view is missing, so the next tap takes
                    // the hide-and-save path.
                    a.qualityShown = true;

                    if (optLayout != null) {
                        optLayout.setVisibility(View.VISIBLE);
                    }
                }

                return;
            }
            case R.id.btn_voice: {

                if (a.callReady) {

                    if (a.closing) return;

                    ImageView icon = a.findViewById(R.id.ic_volume);

                    // Returning before any change keeps the speaker flag, the connection and the
                    // icon in step.
                    if (icon == null) return;

                    // speakerOn governs remote audio, what the user hears; micOn below governs the
                    // outgoing microphone.
                    if (a.speakerOn) {

                        a.connection.setRemoteAudioEnabled(false);

                        icon.setImageResource(R.drawable.ic_volume_off);

                        icon.setColorFilter(android.support.v4.content.ContextCompat.getColor(a,
                                R.color.colorDecline));

                        // The flag changes only after the connection call returns, so a throwing
                        // call leaves it unchanged.
                        a.speakerOn = false;
                    }
                    else {

                        a.connection.setRemoteAudioEnabled(true);

                        icon.setImageResource(R.drawable.ic_volume_on);

                        icon.setColorFilter(android.support.v4.content.ContextCompat.getColor(a, R.color.colorWhite));

                        a.speakerOn = true;
                    }
                }

                return;
            }
            case R.id.btn_audio: {

                if (a.callReady) {

                    if (a.closing) return;

                    ImageView icon = a.findViewById(R.id.ic_mute);

                    if (icon == null) return;

                    if (a.micOn) {

                        // setAudioEnabled mutes the local microphone, unlike setRemoteAudioEnabled
                        // in the speaker case.
                        a.connection.setAudioEnabled(false);

                        icon.setImageResource(R.drawable.ic_mute);

                        icon.setColorFilter(android.support.v4.content.ContextCompat.getColor(a,
                                R.color.colorDecline));

                        a.micOn = false;
                    }
                    else {

                        a.connection.setAudioEnabled(true);

                        icon.setImageResource(R.drawable.ic_unmute);

                        icon.setColorFilter(android.support.v4.content.ContextCompat.getColor(a,
                                R.color.colorWhite));

                        a.micOn = true;
                    }
                }

                return;
            }
            case R.id.btn_toggleVideo: {

                if (a.callReady) {

                    if (a.closing) return;

                    ImageView icon = a.findViewById(R.id.ic_webcam);

                    if (icon == null) return;

                    if (a.cameraOn) {

                        // Stops sending local video; the icon and cameraOn track the state for the
                        // next tap.
                        a.connection.setVideoEnabled(false);

                        icon.setImageResource(R.drawable.ic_webcam_off);

                        icon.setColorFilter(android.support.v4.content.ContextCompat.getColor(a,
                                R.color.colorDecline));

                        a.cameraOn = false;
                    }
                    else {

                        a.connection.setVideoEnabled(true);

                        icon.setImageResource(R.drawable.ic_webcam_on);

                        icon.setColorFilter(android.support.v4.content.ContextCompat.getColor(a, R.color.colorWhite));

                        a.cameraOn = true;
                    }
                }

                return;
            }
            case R.id.btn_bye: {

                // Bye works even when not connected.
                a.setResult(Activity.RESULT_CANCELED);

                a.close(true, true);

                return;
            }
            case R.id.btn_flipCam: {

                if (a.callReady) {

                    if (a.closing) return;

                    // Keeps no flag and changes no icon here; switching cameras is left wholly to
                    // the connection.
                    a.connection.switchCamera();
                }

                return;
            }
        }
    }
}
