package ru.obbeto.chat;

final class AmplitudeTickRunnable implements Runnable {

    private final iloeApp.RecordingTickTask recorder;

    AmplitudeTickRunnable(iloeApp.RecordingTickTask recorder) {

        this.recorder = recorder;
    }

    @Override
    public final void run() {

        iloeApp.RecordingTickTask rs = this.recorder;

        if (rs.app.recorder != null) {

            rs.ticks++;

            // Scales the amplitude to 0..70: 6500 gives 35, and anything from 13000 up gives 70.
            int check = (rs.app.recorder.getMaxAmplitude() * 70) / 13000;

            if (check > 70) {
                check = 70;
            }

            if (rs.ticks % 10 == 0) {

                // Every tenth tick the label drops by one: tick 10 gives "00:09", tick 100 gives
                // "00:00".
                int s = 10 - (rs.ticks / 10);

                String mmss = "00:" + (s < 10 ? (s < 0 ? "00" : "0" + s) : s);

                if (rs.durationView != null) {
                    rs.durationView.setText(String.valueOf(mmss));
                }
            }

            float sc;

            // Level 35 gives scale 1.5; the full level of 70 gives 2.0.
            if (check < 70) {
                sc = (((float) check / 70.0f) + 1.0f);
            }
            else {
                sc = 2.0f;
            }

            rs.levelView.animate().scaleX(sc).setDuration(100);

            rs.levelView.animate().scaleY(sc).setDuration(100);

            rs.app.amplitudes.add(check);

            // Recording stops on the hundredth tick.
            if (rs.ticks >= 100) {

                rs.app.finishRecording();
            }
        }
    }
}
