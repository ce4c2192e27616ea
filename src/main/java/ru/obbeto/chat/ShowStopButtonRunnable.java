/*
 * Makes the stop button visible in the activity held by the given ShowStopButtonTask;
 * VideoClickListener schedules such a task 1000 ms after recording starts, and a layout without
 * the button is left alone.
 */
package ru.obbeto.chat;

import android.view.View;
import android.widget.RelativeLayout;

final class ShowStopButtonRunnable implements Runnable {
    private final ShowStopButtonTask task;

    ShowStopButtonRunnable(ShowStopButtonTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        RelativeLayout stopBtn = task.app.findViewById(R.id.btn_stop);
        if (stopBtn != null) {
            stopBtn.setVisibility(View.VISIBLE);
        }
    }
}
