/*
 * One countdown tick: while the anchor view is shown, it lowers the task's delay by one and either
 * redraws the number with an animation or, at zero, hides the countdown and captures a photo; once
 * the anchor is no longer shown, it hides the countdown and finishes the owner as cancelled.
 */
package ru.obbeto.chat;

import android.app.Activity;
import android.widget.TextView;

/**
 * CountdownTask runs one countdown step: shows the next number,
 * or takes the photo when the countdown reaches zero
 */
final class CountdownTask implements Runnable {

    private final iloeImg.HideViewTask task;

    CountdownTask(iloeImg.HideViewTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.anchor.isShown()) {
            task.visible = true;
            task.delay -= 1;
            // For example, a delay of 3 shows "2" and then "1", and the third tick reaches 0 and
            // captures; the <= also catches a delay that started at one or below.
            if (task.delay <= 0) {
                task.hide();
                task.owner.capturePhoto();
            } else {
                if (task.anchor != null) {
                    TextView tv = (TextView)task.anchor;
                    // The view is reset to no rotation, full scale and zero alpha before the text
                    // changes, so each tick's animation starts from the same state, then turned to
                    // the owner's iconAngle.
                    tv.setAlpha(0);
                    tv.setScaleX(1);
                    tv.setScaleY(1);
                    tv.setRotation(0);
                    tv.setText(String.valueOf(task.delay));
                    tv.setRotation(task.owner.iconAngle);
                    tv.setAlpha(1);
                    // Over 600 ms the number fades out while growing to 1.7 times its size.
                    tv.animate().alpha(0).scaleX(1.7f).scaleY(1.7f).setDuration(600);
                }
            }
        } else {
            task.hide();
            task.owner.setResult(Activity.RESULT_CANCELED);
            task.owner.finish();
        }
    }

}
