package ru.obbeto.chat;

import android.hardware.Camera;

/**
 * AutoFocusListener final class to take a picture after focusing
 */
final class AutoFocusListener implements Camera.AutoFocusCallback {
    /**
     * Activity that takes the picture
     */
    private final iloeImg context;

    /**
     * Auto focus listener
     * @param context Activity context
     */
    AutoFocusListener(iloeImg context) {
        this.context = context;
    }

    /**
     * On auto - focus
     * @param success true/false
     * @param camera instance of Camera
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // The picture is taken whether or not focusing succeeded.
        context.takePicture();
    }

}
