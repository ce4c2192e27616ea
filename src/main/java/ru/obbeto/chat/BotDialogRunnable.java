/*
 * Shows the "are you a bot" captcha dialog and sends a request. It picks a dialog style by API
 * level and night mode, then inflates the captcha layout. The layout's input, status text and
 * image views are stored on the activity, where CaptchaImageCallback and SendTextAltRunnable later
 * read them. After show() the positive button is rewired to SendCaptchaClickListener and Cancel
 * leaves via LeaveClickListener. Whether or not the dialog was built, it always ends by sending a
 * query built from two parallel string arrays whose last value is the style index r.
 */
package ru.obbeto.chat;

import android.app.AlertDialog;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

final class BotDialogRunnable implements Runnable {

    private final iloeApp mainApp;

    BotDialogRunnable(iloeApp activity) {

        this.mainApp = activity;
    }

    @Override
    public final void run() {

        AlertDialog.Builder builder;

        // Below Lollipop the style depends on night mode; from Lollipop on one style is used for
        // both modes.
        if (mainApp.sdkVersion < Build.VERSION_CODES.LOLLIPOP) {

            if (mainApp.nightMode) {
                builder = new AlertDialog.Builder(mainApp, R.style.iloeDialogDarkTheme21);
            }
            else {
                builder = new AlertDialog.Builder(mainApp, R.style.iloeDialogTheme21);
            }
        }
        else {
            builder = new AlertDialog.Builder(mainApp, R.style.iloeDialogTheme);
        }

        // Not cancelable, so back or an outside tap cannot close it; only the two buttons can.
        builder.setCancelable(false);

        builder.setTitle(mainApp.resolveText(R.string.areYouBot));

        builder.setPositiveButton(mainApp.resolveText(R.string.accepted), NoOpClickListener.instance);

        builder.setNegativeButton(mainApp.resolveText(R.string.cancel), new LeaveClickListener(mainApp));

        // When the activity is finishing no dialog is created, but the request at the end of run()
        // is still sent.
        if (!mainApp.isFinishing()) {

            mainApp.captchaDialog = builder.create();

            // The captcha views are looked up on the view that inflate returns, and each lookup
            // overwrites the activity's previous reference.
            View resultLayout = mainApp.getLayoutInflater().inflate(R.layout.iloebot,
                    (ViewGroup) mainApp.findViewById(R.id.popup_2));

            mainApp.captchaInput = resultLayout.findViewById(R.id.textCaptcha);

            mainApp.statusText = resultLayout.findViewById(R.id.descCaptcha);

            mainApp.captchaImage = resultLayout.findViewById(R.id.imageCaptcha);

            mainApp.captchaDialog.setView(resultLayout);

            if (mainApp.sdkVersion >= Build.VERSION_CODES.LOLLIPOP &&
                    mainApp.captchaDialog.getWindow() != null) {

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

                lp.copyFrom(mainApp.captchaDialog.getWindow().getAttributes());

                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                // Assigning rather than OR-ing drops every flag copied from the window, leaving
                // only FLAG_DIM_BEHIND.
                lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;

                lp.dimAmount = 0.7f;

                mainApp.captchaDialog.show();

                // The changed attributes are applied to the window after show(), with height
                // wrapped to content and a 0.7 dim.
                mainApp.captchaDialog.getWindow().setAttributes(lp);
            }
            else {
                mainApp.captchaDialog.show();
            }

            mainApp.captchaInput.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER |
                                          InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS |
                                          InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            mainApp.captchaInput.addTextChangedListener(new TextChangeListener(mainApp));

            // getButton is called after show(), when the button exists. Replacing its click
            // listener takes the place of the builder's handler, so a tap sends the answer without
            // closing the dialog.
            mainApp.captchaDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                 .setOnClickListener(new SendCaptchaClickListener(mainApp));
        }

        // style index: 0/1 day, 2/3 night; odd values for pre-Lollipop
        int r = 0;

        if (mainApp.nightMode) {
            if (mainApp.sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                r = 3;
            }
            else {
                r = 2;
            }
        }
        else if (mainApp.sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            r = 1;
        }

        String[] g1 = new String[]{"l", "s", "g"};

        // The second value here is "3"; the send runnables use "2" and "4", and the spam menu item
        // uses "1". Night mode below Lollipop makes the last value "3".
        String[] g2 = new String[]{"6", "3", String.valueOf(r)};

        ChatHelper.send(ChatHelper.buildQuery(g1, g2));
    }
}
