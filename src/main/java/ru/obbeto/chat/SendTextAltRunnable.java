/*
 * Sends the typed captcha answer from BotDialogRunnable's dialog. It trims the input, and only
 * non-empty text is sent. The field is cleared, then a query is sent with the text, the style
 * index and "4" as the second value. Whitespace-only input sends nothing and leaves the field as
 * typed.
 */
package ru.obbeto.chat;

import android.os.Build;

final class SendTextAltRunnable implements Runnable {

    private final iloeApp app;

    SendTextAltRunnable(iloeApp activity) {
        this.app = activity;
    }

    @Override
    public final void run() {
        // captchaInput must already be set by a dialog; unlike SendTextRunnable, nothing checks it for
        // null here.
        String str = app.captchaInput.getText().toString().trim();
        if (!str.equals("")) {
            // The field is cleared before sending, so the text is gone even if the send fails.
            app.captchaInput.setText("");
            int colo = 0;
            if (app.nightMode) {
                if (app.sdkVersion < Build.VERSION_CODES.LOLLIPOP ) {
                    colo = 3;
                } else {
                    colo = 2;
                }
            } else if (app.sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                // The same style index as the dialogs: day 0, night 2, and 1 or 3 below Lollipop.
                colo = 1;
            }
            String[] g1 = new String[]{ "l", "s", "r", "g" };
            String[] g2 = new String[]{ "6", "4", str, String.valueOf(colo) };
            ChatHelper.send(ChatHelper.buildQuery(g1, g2));
        }
    }
}
