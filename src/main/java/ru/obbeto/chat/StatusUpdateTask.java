package ru.obbeto.chat;

import android.widget.TextView;

/**
 * Sets the chat screen's status line, which shows what the peer is doing.
 */
final class StatusUpdateTask implements Runnable {
    private final iloeApp app;
    private final String msg;

    StatusUpdateTask(iloeApp app, String msg) {
        this.app = app;
        this.msg = msg;
    }

    @Override
    public final void run() {
        TextView status = app.findViewById(R.id.chatStatus);
        if (status != null) {
            status.setText(msg);
        }
    }
}
