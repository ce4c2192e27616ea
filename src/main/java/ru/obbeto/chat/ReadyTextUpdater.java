/*
 * Sets the ready text view to the search string when mode is 1, and to the wait string for any
 * other mode. If the view is absent, nothing happens.
 */
package ru.obbeto.chat;

import android.widget.TextView;

final class ReadyTextUpdater implements Runnable {

    private final iloeApp app;
    private final int     mode;

    ReadyTextUpdater(iloeApp activity, int mode) {

        this.app = activity;

        this.mode = mode;
    }

    @Override
    public final void run() {

        TextView ready = app.findViewById(R.id.ready);

        if (ready != null) {

            ready.setText(app.resolveText((mode == 1) ? R.string.search : R.string.wait));
        }
    }
}
