/*
 * Handles clicks on the capture screen's buttons by view id: it toggles and stores the timer
 * setting, starts a capture at once or through a repeating timer task, finishes the activity with
 * OK or cancelled, cycles the flash mode and switches the camera. It reads and writes the static
 * timerEnabled flag and the activity's settings, captureState and timer fields.
 */
package ru.obbeto.chat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ImageClickListener class for handling clicks
 */
final class ImageClickListener implements View.OnClickListener {
    /**
     * Activity whose buttons are handled
     */
    private final iloeImg context;

    /**
     * Image Click Listener
     * @param context Activity context
     */
    ImageClickListener(iloeImg context) {
        this.context = context;
    }

    /**
     * Click on the button handler
     * @param v view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_timer:
                ImageView icon = context.findViewById(R.id.ic_timer);
                if (icon != null) {
                    // timerEnabled is static on iloeImg, so the choice is shared by every instance
                    // rather than held per activity.
                    if (iloeImg.timerEnabled) {
                        icon.setImageResource(R.drawable.ic_timer_off);
                        iloeImg.timerEnabled = false;
                    } else {
                        icon.setImageResource(R.drawable.ic_timer_01);
                        iloeImg.timerEnabled = true;
                    }
                    // The new state is also written to the activity's preferences under the key
                    // imgTimer; apply commits in the background, so the click does not wait on
                    // storage.
                    SharedPreferences.Editor editor = context.settings.edit();
                    editor.putBoolean("imgTimer", iloeImg.timerEnabled);
                    editor.apply();
                }
                break;

            case R.id.btn_start:
                context.iloeHide();
                // captureState is set to 1 before either path runs, so it holds whether the
                // capture is immediate or delayed.
                context.captureState = 1;
                if (iloeImg.timerEnabled) {
                    View timerGo = context.findViewById(R.id.timer_go);
                    if (timerGo != null) {
                        timerGo.setVisibility(View.VISIBLE);
                    }
                    View timerText = context.findViewById(R.id.timer_text);
                    // Each start creates a new Timer kept on the activity; the task first runs at
                    // once, then every 1000 ms, and timerGo may be null here if the view is
                    // missing.
                    context.timer = new Timer();
                    TimerTask timerTask = context.new HideViewTask(timerGo, timerText);
                    context.timer.schedule(timerTask, 0, 1000);
                } else {
                    context.capturePhoto();
                }
                break;

            case R.id.btn_ok:
                // The button is disabled first, so a second tap cannot set a result again while
                // the activity is finishing.
                v.setEnabled(false);
                v.setClickable(false);
                context.setResult(Activity.RESULT_OK);
                context.finish();
                break;

            case R.id.btn_cancel:
                v.setEnabled(false);
                v.setClickable(false);
                context.setResult(Activity.RESULT_CANCELED);
                context.finish();
                break;
            case R.id.btn_flash:
                context.cycleFlashMode(true);
                break;
            case R.id.btn_flipCam:
                context.switchCamera();
                break;
            default:
                break;
        }
    }

}
