package ru.obbeto.chat;

import android.app.Activity;
import android.widget.TextView;

/**
 * CountdownTask runs one countdown step: shows the next number,
 * or takes the photo when the countdown reaches zero
 */
final class CountdownTask implements Runnable {

    private final iloeImg.HideViewTask context;

    CountdownTask(iloeImg.HideViewTask context) {
        this.context = context;
    }

    @Override
    public void run() {
        iloeImg.HideViewTask _this = this.context;
        // If the countdown view is no longer shown, the capture is abandoned and the activity
        // finishes cancelled.
        if (_this.anchor.isShown()) {
            _this.visible = true;
            _this.delay -= 1;
            // The delay drops by one per tick, so starting from 3 shows 2, then 1, then captures.
            if (_this.delay <= 0) {
                _this.hide();
                _this.owner.capturePhoto();
            } else {
                if (_this.anchor != null) {
                    TextView tv = (TextView)_this.anchor;
                    tv.setAlpha(0);
                    tv.setScaleX(1);
                    tv.setScaleY(1);
                    tv.setRotation(0);
                    tv.setText(String.valueOf(_this.delay));
                    // The number is turned to the icon angle. The 600 ms fade fits inside the
                    // one-second tick.
                    tv.setRotation(_this.owner.iconAngle);
                    tv.setAlpha(1);
                    tv.animate().alpha(0).scaleX(1.7f).scaleY(1.7f).setDuration(600);
                }
            }
        } else {
            _this.hide();
            _this.owner.setResult(Activity.RESULT_CANCELED);
            _this.owner.finish();
        }
    }

}
