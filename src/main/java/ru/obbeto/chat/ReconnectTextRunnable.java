package ru.obbeto.chat;

import android.widget.TextView;

final class ReconnectTextRunnable implements Runnable {

    private final iloeApp.ReconnectTask holder;
    private final int    seconds;

    ReconnectTextRunnable(iloeApp.ReconnectTask holder, int seconds) {

        this.holder = holder;

        this.seconds = seconds;
    }

    @Override
    public final void run() {

        iloeApp.ReconnectTask h = this.holder;

        int countdown = this.seconds;

        TextView retry = h.app.findViewById(R.id.ready);

        if (retry != null) {

            // reConnectSearch must hold one integer placeholder, which gets the remaining seconds.
            retry.setText(String.format(h.app.resolveText(R.string.reConnectSearch), Integer.valueOf(countdown)));
        }
    }
}
