package ru.obbeto.chat;

import android.graphics.Bitmap;

final class CaptchaImageCallbackAlt implements BitmapLoadTask.BitmapCallback {

    private final iloeApp activity;

    CaptchaImageCallbackAlt(iloeApp activity) {
        this.activity = activity;
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap) {


        iloeApp app = this.activity;

        // splashView stays null until a dialog has inflated its captcha image view.
        if (app.splashView != null) {
            app.splashView.setImageBitmap(bitmap);
        }
    }
}
