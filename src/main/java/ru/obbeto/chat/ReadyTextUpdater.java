package ru.obbeto.chat;

import android.widget.TextView;

/**
 * Sets the ready label. Mode 1 shows the search text; any other value shows wait.
 */
final class ReadyTextUpdater implements Runnable {

    private final iloeApp activity;
    private final int     mode;

    ReadyTextUpdater(iloeApp activity, int mode) {

        this.activity = activity;

        this.mode = mode;
    }

    @Override
    public final void run() {

        iloeApp app = this.activity;

        final int mode = this.mode;

        TextView ready = app.findViewById(R.id.ready);

        // If the label is not on the current screen, nothing is changed.
        if (ready != null) {

            ready.setText(app.resolveText((mode == 1) ? R.string.search : R.string.wait));
        }
    }
}
