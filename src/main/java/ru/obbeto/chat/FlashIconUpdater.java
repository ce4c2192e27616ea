package ru.obbeto.chat;

import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

/**
 * FlashIconUpdater shows the flash button with the icon of the current flash mode
 * once the camera is ready, or hides it when no flash modes are available.
 */
final class FlashIconUpdater implements CameraPreview.ReadyListener {
    /**
     * Activity whose flash button is updated
     */
    private final iloeImg context;

    /**
     * Flash icon updater
     * @param context Activity context
     */
    FlashIconUpdater(iloeImg context) {
        this.context = context;
    }

    /**
     * Called when the camera is ready
     */
    @Override
    public void onReady() {
        // Controls reappear whenever the camera reports ready, even when the flash button stays
        // hidden.
        context.iloeShow();
        View flashButton = context.findViewById(R.id.btn_flash);
        if (flashButton != null) {
            int flashModesSize = context.flashModes.size();
            // Without flash modes the button is removed from layout rather than left showing a
            // stale icon.
            if (flashModesSize > 0) {
                flashButton.setVisibility(View.VISIBLE);
                ImageView flashIcon = context.findViewById(R.id.ic_flash);
                // flashIndex is static and must be a valid index into flashModes. Modes other than
                // the four listed leave the icon unchanged.
                String mode = context.flashModes.get(iloeImg.flashIndex);
                switch (mode) {
                    case Camera.Parameters.FLASH_MODE_OFF:
                        flashIcon.setImageResource(R.drawable.ic_flash_off);
                        break;
                    case Camera.Parameters.FLASH_MODE_ON:
                        flashIcon.setImageResource(R.drawable.ic_flash_on);
                        break;
                    case Camera.Parameters.FLASH_MODE_AUTO:
                        flashIcon.setImageResource(R.drawable.ic_flash_auto);
                        break;
                    case Camera.Parameters.FLASH_MODE_TORCH:
                        flashIcon.setImageResource(R.drawable.ic_flash_torch);
                        break;
                }
            } else {
                flashButton.setVisibility(View.GONE);
            }
        }
    }

}
