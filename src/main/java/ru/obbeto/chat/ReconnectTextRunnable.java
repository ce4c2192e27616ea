/*
 * Writes a reconnect status with the attempt number into the same ready view that ReadyTextUpdater
 * uses, doing nothing if that view is missing. The attempt is fixed at construction, so each
 * attempt posts its own runnable.
 */
package ru.obbeto.chat;

import android.widget.TextView;

final class ReconnectTextRunnable implements Runnable {

    private final ReconnectTask holder;
    private final int    attempt;

    ReconnectTextRunnable(ReconnectTask holder, int attempt) {

        this.holder = holder;

        this.attempt = attempt;
    }

    @Override
    public final void run() {

        TextView retry = holder.app.findViewById(R.id.ready);

        if (retry != null) {

            // reConnectSearch holds one %s placeholder, which gets the attempt number.
            retry.setText(String.format(holder.app.resolveText(R.string.reConnectSearch), this.attempt));
        }
    }
}
