package ru.obbeto.chat;

import android.graphics.Bitmap;

final class CaptchaImageCallbackAlt implements BitmapLoadTask.BitmapCallback {

    private final iloeApp app;

    CaptchaImageCallbackAlt(iloeApp activity) {
        this.app = activity;
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap) {

        // captchaImage stays null until a dialog has inflated its captcha image view.
        if (app.captchaImage != null) {
            app.captchaImage.setImageBitmap(bitmap);
        }
    }
}
