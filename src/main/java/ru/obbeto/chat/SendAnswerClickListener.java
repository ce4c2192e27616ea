package ru.obbeto.chat;

import android.view.View;

final class SendAnswerClickListener implements View.OnClickListener {

    private final iloeApp activity;

    SendAnswerClickListener(iloeApp activity) {

        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {

        iloeApp app = this.activity;

        // Runs SendTextRunnable on the UI thread; it reads and clears msgInput.
        app.runOnUiThread(new SendTextRunnable(app));
    }
}
