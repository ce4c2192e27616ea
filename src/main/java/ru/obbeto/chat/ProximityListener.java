/*
 * Locks and dims the call screen by watching the proximity sensor during a call. A reading below
 * the sensor's maximum range counts as near, so at the ear: the talk panel is hidden, the wrapper
 * view is shown and, unless already locked, the owner switches to its locked look with the lock
 * icon, unlock prompt and lock screen. Any other reading counts as away and restores the talk
 * panel and hides the wrapper. The owner's awayFromEar flag is the shared state that makes each
 * transition happen once.
 */
package ru.obbeto.chat;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

final class ProximityListener implements SensorEventListener {
    final iloeTalk owner;
    float maxRange;

    ProximityListener(iloeTalk owner) {
        this.owner = owner;
        // Read once at construction; with a maximum of 5.0, a reading of 0.0 is near while 5.0 is
        // away, because the test is strictly less than.
        maxRange = owner.proximitySensor.getMaximumRange();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values[0] < maxRange) {
            // Each branch returns when the state is unchanged, so repeated readings do nothing.
            if (!owner.awayFromEar) {return;} else {
                owner.awayFromEar = false;
            }
            if (!owner.locked) {
                owner.locked = true;
                ImageView statusImg = owner.findViewById(R.id.imgStatus);
                if (statusImg != null) {
                    statusImg.setImageResource(R.drawable.ic_lock);
                }
                owner.showStatusRes(R.string.unlock);
                RelativeLayout lockScreen = owner.findViewById(R.id.lockScreen);
                if (lockScreen != null) {
                    lockScreen.setVisibility(View.VISIBLE);
                }
            }
            View talkPanel = owner.findViewById(R.id.talkPanelLayout);
            if (talkPanel != null) {
                talkPanel.setVisibility(View.GONE);
            }
            owner.wrapperView.setVisibility(View.VISIBLE);
        } else {
            if (owner.awayFromEar) {return;} else {
                owner.awayFromEar = true;
            }
            View talkPanel = owner.findViewById(R.id.talkPanelLayout);
            if (talkPanel != null) {
                talkPanel.setVisibility(View.VISIBLE);
            }
            owner.wrapperView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
