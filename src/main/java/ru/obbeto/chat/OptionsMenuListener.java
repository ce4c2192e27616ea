/*
 * Handles three items of the options popup menu and stores whichever dialog it builds in the
 * activity's captchaDialog field. Spam opens a cancelable captcha dialog from the layout
 * BotDialogRunnable uses, wires SendAnswerClickListener and TextChangeListener2, and then sends a
 * query whose second value is "1". Mitm shows the session key in upper case. Color shows a grid of
 * swatches tinted from their tags, marks the one equal to themeColor, and offers
 * RandomColorClickListener on the negative button. Handled items return true and anything else
 * returns false.
 */
package ru.obbeto.chat;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

final class OptionsMenuListener implements android.support.v7.widget.PopupMenu.OnMenuItemClickListener {

    private final iloeApp mainApp;

    OptionsMenuListener(iloeApp activity) {

        this.mainApp = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_spam: {

                // Same style choice as BotDialogRunnable: below Lollipop by night mode, otherwise
                // a single style.
                AlertDialog.Builder builder;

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

                builder.setTitle(mainApp.resolveText(R.string.findBot));

                builder.setPositiveButton(mainApp.resolveText(R.string.accept), NoOpClickListener.instance);

                // A null listener still closes the dialog on Cancel and sends nothing.
                builder.setNegativeButton(mainApp.resolveText(R.string.cancel), null);

                // If the activity is finishing no dialog is built, but the query after this block
                // is still sent.
                if (!mainApp.isFinishing()) {

                    mainApp.captchaDialog = builder.create();

                    View resultLayout = mainApp.getLayoutInflater().inflate(R.layout.iloebot,
                            (ViewGroup) mainApp.findViewById(R.id.popup_2));

                    mainApp.captchaInput = resultLayout.findViewById(R.id.textCaptcha);

                    mainApp.statusText = resultLayout.findViewById(R.id.descCaptcha);

                    mainApp.captchaImage = resultLayout.findViewById(R.id.imageCaptcha);

                    mainApp.captchaDialog.setView(resultLayout);

                    mainApp.captchaDialog.show();

                    // Without the input view no button is rewired, so the positive button keeps
                    // the no-op listener and just closes the dialog.
                    if (mainApp.captchaInput != null) {

                        mainApp.captchaInput.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER |
                                                      InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS |
                                                      InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                        mainApp.captchaInput.addTextChangedListener(new TextChangeListener2(mainApp));

                        // Swapping the listener after show() stops the button closing the dialog,
                        // so the user can retry an answer.
                        mainApp.captchaDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                             .setOnClickListener(new SendAnswerClickListener(mainApp));
                    }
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

                // Differs from BotDialogRunnable's request only in the second value, "1" instead
                // of "3"; the last value is r.
                String[] g2 = new String[]{"6", "1", String.valueOf(r)};

                ChatHelper.send(ChatHelper.buildQuery(g1, g2));

                return true;
            }
            case R.id.menu_mitm: {

                AlertDialog.Builder builder;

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

                builder.setTitle(mainApp.resolveText(R.string.sessionKey));

                builder.setPositiveButton(mainApp.resolveText(R.string.ok), null);

                // Finishing here returns before building anything and, unlike spam, sends no
                // query.
                if (mainApp.isFinishing()) {
                    return true;
                }

                // Overwrites captchaDialog, so any earlier dialog stored there is no longer
                // referenced from the activity.
                mainApp.captchaDialog = builder.create();

                View popView = mainApp.getLayoutInflater().inflate(R.layout.iloemitm,
                        (ViewGroup) mainApp.findViewById(R.id.popup_1));

                TextView passView = popView.findViewById(R.id.session);

                if (passView != null) {
                    // toUpperCase() with no argument uses the device's default locale.
                    passView.setText(ChatHelper.getSessionKey().toUpperCase());
                }

                mainApp.captchaDialog.setView(popView);

                mainApp.captchaDialog.show();

                return true;
            }
            case R.id.menu_color: {

                AlertDialog.Builder builder;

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

                builder.setTitle(mainApp.resolveText(R.string.colorScheme));

                builder.setPositiveButton(mainApp.resolveText(R.string.ready), null);

                builder.setNegativeButton(mainApp.resolveText(R.string.random), new RandomColorClickListener(mainApp));

                if (mainApp.isFinishing()) {
                    return true;
                }

                mainApp.captchaDialog = builder.create();

                View colorLayout = mainApp.getLayoutInflater().inflate(R.layout.colorup,
                        (ViewGroup) mainApp.findViewById(R.id.popup_1));

                final GridLayout gl = colorLayout.findViewById(R.id.grid);

                int gc = gl.getChildCount();

                // Every grid child is cast to FrameLayout; its first child is the tinted swatch
                // and an optional second child is the selection mark.
                for (int i = 0; i < gc; i++) {

                    final FrameLayout c0 = (FrameLayout) gl.getChildAt(i);

                    // each swatch carries its color string in the tag
                    int tint = Color.parseColor(String.valueOf(c0.getTag()));

                    ImageView im = (ImageView) c0.getChildAt(0);

                    if (im == null) {
                        // A swatch without a first child returns at once, so the dialog is neither
                        // given its view nor shown.
                        return true;
                    }

                    im.setColorFilter(tint);

                    // Compares full ARGB ints: a tag of "#FF0000" parses to 0xFFFF0000, so
                    // themeColor matches only if it carries full alpha.
                    if (tint == mainApp.themeColor && c0.getChildCount() > 1) {

                        ImageView imc = (ImageView) c0.getChildAt(1);

                        // Skips only this swatch's mark; the loop goes on tinting the remaining
                        // swatches.
                        if (imc == null) continue;

                        imc.setVisibility(View.VISIBLE);
                    }
                }

                mainApp.captchaDialog.setView(colorLayout);

                mainApp.captchaDialog.show();

                return true;
            }
        }

        return false;
    }
}
