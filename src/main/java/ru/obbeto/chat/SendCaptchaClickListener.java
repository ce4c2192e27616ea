/*
 * Positive-button handler of BotDialogRunnable's dialog. It hands off to SendTextAltRunnable
 * through runOnUiThread, which runs at once because clicks arrive on the UI thread.
 */
package ru.obbeto.chat;

import android.view.View;

final class SendCaptchaClickListener implements View.OnClickListener {

    private final iloeApp app;

    SendCaptchaClickListener(iloeApp activity) {
        this.app = activity;
    }

    @Override
    public final void onClick(View v) {

        app.runOnUiThread(new SendTextAltRunnable(app));
    }
}
