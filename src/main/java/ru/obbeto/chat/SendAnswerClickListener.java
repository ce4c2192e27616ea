package ru.obbeto.chat;

import android.view.View;

final class SendAnswerClickListener implements View.OnClickListener {

    private final iloeApp app;

    SendAnswerClickListener(iloeApp activity) {

        this.app = activity;
    }

    @Override
    public final void onClick(View v) {

        // Runs SendTextRunnable on the UI thread; it reads and clears captchaInput.
        app.runOnUiThread(new SendTextRunnable(app));
    }
}
