/*
 * Ticks a BlinkTask's seconds countdown, shared with the activity. Each run marks it finished and
 * writes secondsLeft as "00:SS". It calls stopIfDone at zero or below, then decrements, so
 * secondsLeft 5 shows "00:05" and leaves 4. A null view calls stopIfDone at once, and any
 * exception is swallowed.
 */
package ru.obbeto.chat;

final class TimerTickRunnable implements Runnable {

    private final iloeApp.BlinkTask timer;

    TimerTickRunnable(iloeApp.BlinkTask timer) {

        this.timer = timer;
    }

    @Override
    public final void run() {

        try {

            timer.finished = true;

            if (timer.timerView == null) {
                timer.stopIfDone();
                return;
            }

            int timerValue = timer.secondsLeft;

            // Negative values show "00:00"; values of 60 or more are not split into minutes, so 75
            // shows "00:75".
            String mmss = "00:" + (timerValue < 10 ? (timerValue < 0 ? "00" : "0" + timerValue) : timerValue);

            timer.timerView.setText(mmss);

            if (timer.secondsLeft <= 0) {
                timer.stopIfDone();
            }

            // Runs even after stopIfDone, so secondsLeft keeps going below zero on any further
            // tick.
            timer.secondsLeft = timer.secondsLeft - 1;
        }
        catch (Exception e1) {
        }
    }
}
