/*
 * Routes each click on the iloeCast call screen to one action, chosen by the clicked view's id:
 * toggling the header, sending a chat message, leaving fullscreen, hanging up, and toggling the
 * speaker, microphone, camera and quality panel. The state lives in the activity's fields
 * (callReady, closed, speakerOn, micOn, expandShown, qualityShown). Each branch reads and flips
 * these fields together with the matching connection call and icon. Clicks on any other id fall
 * through the switch and do nothing.
 */
package ru.obbeto.chat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

final class CastButtonListener implements View.OnClickListener {
    private final iloeCast activity;
    
    CastButtonListener(final iloeCast ilc) { this.activity = ilc; }
    
    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            // The message area and the message list both toggle the header in the same way.
            case R.id.preMessageLayout : {
                activity.toggleHeader();
            } break;
            case R.id.fastContent : {
                activity.toggleHeader();
            } break;
            case R.id.iloeSend : {
                // Sending needs a ready call that is not closed. The same two checks guard the
                // speaker, flip, mute and tune buttons, while hang-up and the header actions work
                // at any time.
                if (!activity.callReady) { return; }
                if (activity.closed) { return; }
                final EditText sms = activity.findViewById(R.id.iloeMsg);
                if (sms != null) {
                    final String msgData = sms.getText().toString().trim();
                    // Empty or whitespace-only input is not sent, and the field keeps its text.
                    if (msgData.length() > 0) {
                        // The text is encoded with ChatHelper.getSessionKey() and packed with fields s=1
                        // and m=<encoded>. The trimmed plain text is then added locally with flag
                        // false.
                        final String enc = ChatHelper.encrypt(ChatHelper.getSessionKey(), msgData);
                        final String ms = ChatHelper.buildQuery(new String[]{"s", "m"}, new String[]{"1", enc});
                        activity.connection.sendData(ms);
                        // The field is cleared and the message is shown only after sendData
                        // returns, so if sendData throws, the typed text stays in the field.
                        sms.setText("");
                        activity.postMessage(msgData, false);
                    }
                }
            } break;
            case R.id.ic_expand : {
                // Acts only while the expand button is shown. It leaves fullscreen, hides the
                // button, marks the header as shown and brings back the header and message panels.
                if (activity.expandShown) {
                    activity.expandShown = false;
                    activity.headerShown = true;
                    v.setVisibility(View.GONE);

                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    // videoLayoutSet moves the local inset's top offset in CastRefreshRunnable (3 vs
                    // 12). It is cleared here only while remote video is active.
                    if (activity.hasVideo) {
                        activity.videoLayoutSet = false;
                    }
                    // Runs after videoLayoutSet has been updated, so the layout is applied using
                    // the new value.
                    activity.applyVideoLayout();
                    
                    final View hp = activity.findViewById(R.id.headerPanel);
                    if (hp != null) {
                        hp.setVisibility(View.VISIBLE);
                    }
                    final View ml = activity.findViewById(R.id.messageLayout);
                    if (ml != null) {
                        ml.setVisibility(View.VISIBLE);
                    }
                }
            } break;
            case R.id.btn_bye : {
                // The cancelled result is set before close is called.
                activity.setResult(Activity.RESULT_CANCELED);
                activity.close(true, true);
            } break;
            case R.id.btn_volume : {
                if (!activity.callReady) { return; }
                if (activity.closed) { return; }
                final ImageView volume = activity.findViewById(R.id.ic_volume);
                if (volume != null) {
                    // speakerOn holds the current state. Each click flips remote audio, the icon,
                    // its tint and the flag together. If the ic_volume view is missing, the click
                    // changes nothing, not even the audio.
                    if (activity.speakerOn) {
                        activity.connection.setRemoteAudioEnabled(false);
                        volume.setImageResource(R.drawable.ic_volume_off);
                        volume.setColorFilter(ContextCompat.getColor(activity, R.color.colorDecline));
                        activity.speakerOn = false;
                    } else {
                        activity.connection.setRemoteAudioEnabled(true);
                        volume.setImageResource(R.drawable.ic_volume_on);
                        volume.setColorFilter(ContextCompat.getColor(activity, R.color.colorWhite));
                        activity.speakerOn = true;
                    }
                }
            } break;
            case R.id.btn_flip : {
                if (!activity.callReady) { return; }
                if (activity.closed) { return; }
                activity.connection.switchCamera();
            } break;
            case R.id.btn_mute : {
                if (!activity.callReady) { return; }
                if (activity.closed) { return; }
                final ImageView mute = activity.findViewById(R.id.ic_mute);
                if (mute != null) {
                    // Follows the same toggle pattern as the speaker, but drives the local
                    // microphone through setAudioEnabled and the micOn flag.
                    if (activity.micOn) {
                        activity.connection.setAudioEnabled(false);
                        mute.setImageResource(R.drawable.ic_mute);
                        mute.setColorFilter(ContextCompat.getColor(activity, R.color.colorDecline));
                        activity.micOn = false;
                    } else {
                        activity.connection.setAudioEnabled(true);
                        mute.setImageResource(R.drawable.ic_unmute);
                        mute.setColorFilter(ContextCompat.getColor(activity, R.color.colorWhite));
                        activity.micOn = true;
                    }
                }
            } break;
            case R.id.btn_tune : {
                if (!activity.callReady) { return; }
                if (activity.closed) { return; }
                // Closing the quality panel saves the activity's camWidth and camHeight under the
                // keys camWidth and camHeight, and apply writes them in the background. Opening
                // the panel saves nothing.
                if (activity.qualityShown) {
                    final View temp = activity.findViewById(R.id.video_quality);
                    if (temp != null) {
                        temp.setVisibility(View.GONE);
                    }
                    activity.qualityShown = false;
                    
                    final SharedPreferences.Editor editor = activity.prefs.edit();
                    editor.putInt("camWidth", activity.camWidth);
                    editor.putInt("camHeight", activity.camHeight);
                    editor.apply();
                } else {
                    final View temp = activity.findViewById(R.id.video_quality);
                    if (temp != null) {
                        temp.setVisibility(View.VISIBLE);
                    }
                    activity.qualityShown = true;
                }
            } break;
        }
    }
}
