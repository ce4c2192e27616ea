/*
 * Watches an input field and rewrites app.statusText on each change. It reads the current status
 * first, so the text and colour change only when the verdict flips. Its body matches
 * TextChangeListener line for line, so changing one without the other makes the two fields judge
 * input differently.
 */
package ru.obbeto.chat;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.regex.Pattern;

/**
 * Same rule as TextChangeListener: engLang while the whole input is Latin letters, and enterCaptcha
 * otherwise.
 */
final class TextChangeListener2 implements TextWatcher {
    private final Pattern pattern;
    final iloeApp app;

    private CharSequence lastText;

    TextChangeListener2(iloeApp app) {
        this.app = app;
        // The pattern is compiled once per watcher and used with matches(), which must consume the
        // whole input: "Hello" passes, while "Hello!" and "Hi there" fail.
        this.pattern = Pattern.compile("([a-zA-Z]+)");
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
        this.lastText = sequence.toString();
        CharSequence text = this.app.statusText.getText();
        // The length test gives the same answer the pattern would, because + needs at least one
        // letter, so an empty field also gets enterCaptcha.
        if (this.lastText.length() <= 0 || !this.pattern.matcher(this.lastText).matches()) {
            if (!text.equals(this.app.resolveText(R.string.enterCaptcha))) {
                int captchaColor = iloeApp.getCaptchaColor(this.app);
                this.app.statusText.setTextColor(captchaColor);
                this.app.statusText.setText(this.app.resolveText(R.string.enterCaptcha));
                return;
            }
            return;
        }
        if (!text.equals(this.app.resolveText(R.string.engLang))) {
            this.app.statusText.setTextColor(iloeApp.getEnglishColor(this.app));
            this.app.statusText.setText(this.app.resolveText(R.string.engLang));
        }
    }
}
