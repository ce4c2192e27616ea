/*
 * Handles the call screen's buttons: one toggles remote audio, one toggles the local microphone,
 * and one ends the call. The two toggles do nothing until talk.connected is set, and nothing once
 * talk.finished is. They change talk.callController, the icon and the flag together, and only when
 * the icon view exists, so state and icon stay in step. The off state is drawn in the decline
 * colour and the on state in white.
 */
package ru.obbeto.chat;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

final class TalkClickListener implements View.OnClickListener {
    private final iloeTalk talk;

    TalkClickListener(iloeTalk talk) {
        this.talk = talk;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_voice:
                if (!talk.connected)
                    break;
                if (talk.finished)
                    break;
                ImageView imageView = talk.findViewById(R.id.ic_volume);
                if (imageView != null) {
                    // speakerOn holds the current state and each tap flips it, so a first tap
                    // while it is true silences the other side.
                    if (talk.speakerOn) {
                        talk.callController.setRemoteAudioEnabled(false);
                        imageView.setImageResource(R.drawable.ic_volume_off);
                        imageView.setColorFilter(ContextCompat.getColor(talk, R.color.colorDecline));
                        talk.speakerOn = false;
                    } else {
                        talk.callController.setRemoteAudioEnabled(true);
                        imageView.setImageResource(R.drawable.ic_volume_on);
                        imageView.setColorFilter(ContextCompat.getColor(talk, R.color.colorWhite));
                        talk.speakerOn = true;
                    }
                }
                break;
            case R.id.btn_audio:
                if (!talk.connected)
                    break;
                if (talk.finished)
                    break;
                imageView = talk.findViewById(R.id.ic_mute);
                if (imageView != null) {
                    // Same pattern for the microphone, with audioEnabled as the current state.
                    if (talk.audioEnabled) {
                        talk.callController.setAudioEnabled(false);
                        imageView.setImageResource(R.drawable.ic_mute);
                        imageView.setColorFilter(ContextCompat.getColor(talk, R.color.colorDecline));
                        talk.audioEnabled = false;
                    } else {
                        talk.callController.setAudioEnabled(true);
                        imageView.setImageResource(R.drawable.ic_unmute);
                        imageView.setColorFilter(ContextCompat.getColor(talk, R.color.colorWhite));
                        talk.audioEnabled = true;
                    }
                }
                break;
            case R.id.btn_bye:
                // Hanging up always reports RESULT_CANCELED and works even before the call
                // connects or after it finished.
                talk.setResult(Activity.RESULT_CANCELED);
                talk.endCall(true, true);
                break;
        }

    }
}
