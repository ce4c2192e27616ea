package ru.obbeto.chat;

import android.widget.TextView;

final class ReconnectTextRunnable implements Runnable {

    private final ReconnectTask holder;
    private final int    seconds;

    ReconnectTextRunnable(ReconnectTask holder, int seconds) {

        this.holder = holder;

        this.seconds = seconds;
    }

    @Override
    public final void run() {

        ReconnectTask h = this.holder;

        int countdown = this.seconds;

        TextView retry = h.app.findViewById(R.id.ready);

        if (retry != null) {

            // reConnectSearch holds one %s placeholder, which gets the attempt number.
            retry.setText(String.format(h.app.resolveText(R.string.reConnectSearch), Integer.valueOf(countdown)));
        }
    }
}
