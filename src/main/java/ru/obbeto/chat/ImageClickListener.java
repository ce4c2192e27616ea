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
        iloeImg _this = this.context;
        switch (v.getId()) {
            case R.id.btn_timer:
                ImageView icon = (ImageView) _this.findViewById(R.id.ic_timer);
                if (icon != null) {
                    // timerEnabled is static, so the choice is shared across instances, and it is
                    // also persisted as "imgTimer".
                    if (iloeImg.timerEnabled) {
                        icon.setImageResource(R.drawable.ic_timer_off);
                        iloeImg.timerEnabled = false;
                    } else {
                        icon.setImageResource(R.drawable.ic_timer_01);
                        iloeImg.timerEnabled = true;
                    }
                    SharedPreferences.Editor editor = _this.settings.edit();
                    editor.putBoolean("imgTimer", iloeImg.timerEnabled);
                    editor.apply();
                }
                break;

            case R.id.btn_start:
                _this.iloeHide();
                // captureState is set before either path starts capturing.
                _this.captureState = 1;
                if (iloeImg.timerEnabled) {
                    View timerGo = _this.findViewById(R.id.timer_go);
                    if (timerGo != null) {
                        timerGo.setVisibility(View.VISIBLE);
                    }
                    View timerText = _this.findViewById(R.id.timer_text);
                    _this.timer = new Timer();
                    // The task runs immediately and then every 1000 ms; each tick posts one
                    // countdown step.
                    TimerTask timerTask = _this.new HideViewTask(timerGo, timerText);
                    _this.timer.schedule(timerTask, 0, 1000);
                } else {
                    _this.capturePhoto();
                }
                break;

            case R.id.btn_ok:
                // The button is disabled before finishing so a second tap cannot set the result
                // twice.
                v.setEnabled(false);
                v.setClickable(false);
                _this.setResult(Activity.RESULT_OK);
                _this.finish();
                break;

            case R.id.btn_cancel:
                // Same guard as btn_ok, for the cancelled result.
                v.setEnabled(false);
                v.setClickable(false);
                _this.setResult(Activity.RESULT_CANCELED);
                _this.finish();
                break;
            case R.id.btn_flash:
                _this.cycleFlashMode(true);
                break;
            case R.id.btn_flipCam:
                _this.switchCamera();
                break;
            default:
                break;
        }
    }

}
