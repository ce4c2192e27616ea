/*
 * Sends the captcha answer typed in the spam-check dialog, if its input view exists. The text is
 * trimmed, and empty input sends nothing. Otherwise the field is cleared and a query is sent with
 * the second value "2", the text and the style index.
 */
package ru.obbeto.chat;

import android.os.Build;

final class SendTextRunnable implements Runnable {

    private final iloeApp app;

    SendTextRunnable(iloeApp activity) {

        this.app = activity;
    }

    @Override
    public final void run() {

        if (app.captchaInput != null) {

            // " AB12 " is trimmed to "AB12"; input of only spaces becomes empty and stops here.
            String str = app.captchaInput.getText().toString().trim();

            if (!str.equals("")) {
                app.captchaInput.setText("");

                int colo = 0;

                if (app.nightMode) {
                    if (app.sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                        colo = 3;
                    }
                    else {
                        colo = 2;
                    }
                }
                else if (app.sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                    // Day mode below Lollipop gives 1; from Lollipop on, day mode stays 0.
                    colo = 1;
                }

                String[] g1 = new String[]{"l", "s", "r", "g"};

                String[] g2 = new String[]{"6", "2", str, String.valueOf(colo)};

                ChatHelper.send(ChatHelper.buildQuery(g1, g2));
            }
        }
    }
}
