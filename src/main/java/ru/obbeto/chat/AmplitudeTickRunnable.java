/*
 * Drives the voice-recording level meter and its limit, using a RecordingTickTask shared with the
 * activity that holds the tick counter and the views. Each tick reads the recorder's peak
 * amplitude, scales it to a 0..70 level, and animates the level view. The level is appended to the
 * app's amplitudes list, and every tenth tick refreshes a seconds countdown. At 100 ticks it calls
 * finishRecording. Nothing happens once the recorder is null.
 */
package ru.obbeto.chat;

final class AmplitudeTickRunnable implements Runnable {

    private final iloeApp.RecordingTickTask tickTask;

    AmplitudeTickRunnable(iloeApp.RecordingTickTask tickTask) {

        this.tickTask = tickTask;
    }

    @Override
    public final void run() {

        if (tickTask.app.recorder != null) {

            tickTask.ticks++;

            // Integer math, e.g. an amplitude of 6500 gives 6500*70/13000 = 35; anything above
            // 13000 exceeds 70 and is clamped below.
            int check = (tickTask.app.recorder.getMaxAmplitude() * 70) / 13000;

            if (check > 70) {
                check = 70;
            }

            if (tickTask.ticks % 10 == 0) {

                // Counts down from 10: tick 30 gives s = 7, shown as "00:07"; tick 100 gives
                // "00:00", and a negative s also shows "00:00".
                int s = 10 - (tickTask.ticks / 10);

                String mmss = "00:" + (s < 10 ? (s < 0 ? "00" : "0" + s) : s);

                if (tickTask.durationView != null) {
                    tickTask.durationView.setText(mmss);
                }
            }

            float sc;

            if (check < 70) {
                // Level 35 gives scale 1.5; the meter grows from 1x at silence to 2x at the clamp.
                sc = (((float) check / 70.0f) + 1.0f);
            }
            else {
                sc = 2.0f;
            }

            tickTask.levelView.animate().scaleX(sc).setDuration(100);

            tickTask.levelView.animate().scaleY(sc).setDuration(100);

            tickTask.app.amplitudes.add(check);

            if (tickTask.ticks >= 100) {

                tickTask.app.finishRecording();
            }
        }
    }
}
