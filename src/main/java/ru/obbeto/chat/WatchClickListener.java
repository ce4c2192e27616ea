/*
 * Handles the watching screen's taps: microphone and speaker toggles, hanging up, showing or
 * hiding the header, sending a text message, and leaving fullscreen through the expand icon. The
 * toggles and sending act only once watch.remoteReady is set and not while watch.finishing is.
 * Each toggle changes watch.rtcClient, the icon and its flag together, drawing off in the decline
 * colour and on in white.
 */
package ru.obbeto.chat;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

final class WatchClickListener implements View.OnClickListener {
    private final iloeWatch watch;

    WatchClickListener(iloeWatch watch) {
        this.watch = watch;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_mute:
                if (watch.remoteReady) {
                    // break here leaves the whole switch, so a finishing screen ignores the tap.
                    if (watch.finishing)
                        break;
                    ImageView imageView = watch.findViewById(R.id.ic_mute);
                    if (imageView != null) {
                        if (watch.audioEnabled) {
                            watch.rtcClient.setAudioEnabled(false);
                            imageView.setImageResource(R.drawable.ic_mute);
                            imageView.setColorFilter(ContextCompat.getColor(watch, R.color.colorDecline));
                            watch.audioEnabled = false;
                        } else {
                            watch.rtcClient.setAudioEnabled(true);
                            imageView.setImageResource(R.drawable.ic_unmute);
                            imageView.setColorFilter(ContextCompat.getColor(watch, R.color.colorWhite));
                            watch.audioEnabled = true;
                        }
                    }
                }
                break;
            case R.id.btn_volume:
                if (watch.remoteReady) {
                    if (watch.finishing)
                        break;
                    ImageView imageView = watch.findViewById(R.id.ic_volume);
                    if (imageView != null) {
                        if (watch.speakerOn) {
                            watch.rtcClient.setRemoteAudioEnabled(false);
                            imageView.setImageResource(R.drawable.ic_volume_off);
                            imageView.setColorFilter(ContextCompat.getColor(watch, R.color.colorDecline));
                            watch.speakerOn = false;
                        } else {
                            watch.rtcClient.setRemoteAudioEnabled(true);
                            imageView.setImageResource(R.drawable.ic_volume_on);
                            imageView.setColorFilter(ContextCompat.getColor(watch, R.color.colorWhite));
                            watch.speakerOn = true;
                        }
                    }
                }
                break;
            case R.id.btn_bye:
                // Hanging up always reports RESULT_CANCELED and works regardless of remoteReady.
                watch.setResult(Activity.RESULT_CANCELED);
                watch.shutdown(true, true);
                break;
            case R.id.preMessageLayout:
            case R.id.fastContent:
                // Both the pre-message area and the fast content toggle the header through the
                // same call.
                watch.toggleHeader();
                break;
            case R.id.iloeSend:
                if (watch.remoteReady) {
                    if (watch.finishing)
                        break;
                    EditText edT = watch.findViewById(R.id.iloeMsg);
                    if (edT != null) {
                        // Surrounding whitespace is trimmed, and an empty result sends nothing and
                        // leaves the field as it was.
                        String msg = edT.getText().toString().trim();
                        if (msg.length() > 0) {
                            // The text is encrypted with the session key and sent as a query whose
                            // "s" is "1" and "m" is the ciphertext; after the field is cleared,
                            // postMessage receives the plain text.
                            String dd = ChatHelper.getSessionKey();
                            String encMsg = ChatHelper.encrypt(dd, msg);
                            String params = ChatHelper.buildQuery(
                                    new String[] {"s", "m"},
                                    new String[] {"1", encMsg}
                            );
                            watch.rtcClient.sendData(params);
                            edT.setText("");
                            watch.postMessage(msg, false);
                        }
                    }
                }
                break;
            case R.id.ic_expand:
                // The expand icon acts once: it clears expandIconShown and hides itself, so a
                // second tap does nothing until expandIconShown is true again.
                if (watch.expandIconShown) {
                    watch.expandIconShown = false;
                    watch.headerVisible = true;
                    view.setVisibility(View.GONE);
                    // The window leaves fullscreen before updateRemoteView runs, and then the
                    // header and message panels are shown when present.
                    watch.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    watch.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    watch.updateRemoteView();
                    View view1 = watch.findViewById(R.id.headerPanel);
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    view1 = watch.findViewById(R.id.messageLayout);
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }
}
