/*
 * Runs when the camera preview is ready: shows the recording screen's controls and makes the flash
 * button match the camera. The button is hidden when video.flashModes is empty. Otherwise its icon
 * is picked from the mode at the static iloeVideo.flashModeIndex, which must be a valid index into
 * that list.
 */
package ru.obbeto.chat;

import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

final class FlashIconUpdater2 implements CameraPreview.ReadyListener {
    private final iloeVideo video;

    FlashIconUpdater2(iloeVideo video) {
        this.video = video;
    }

    @Override
    public void onReady() {
        video.showControls();
        View flashBtn = video.findViewById(R.id.btn_flash);
        // A layout without the flash button skips all of this, including the icon.
        if (flashBtn != null) {
            if (video.flashModes.size() > 0) {
                flashBtn.setVisibility(View.VISIBLE);
                ImageView imageView = video.findViewById(R.id.ic_flash);
                String fModeS = video.flashModes.get(iloeVideo.flashModeIndex);
                // Modes other than these four leave the icon as it was.
                switch (fModeS) {
                    case Camera.Parameters.FLASH_MODE_TORCH:
                        imageView.setImageResource(R.drawable.ic_flash_torch);
                        break;
                    case Camera.Parameters.FLASH_MODE_OFF:
                        imageView.setImageResource(R.drawable.ic_flash_off);
                        break;
                    case Camera.Parameters.FLASH_MODE_ON:
                        imageView.setImageResource(R.drawable.ic_flash_on);
                        break;
                    case Camera.Parameters.FLASH_MODE_AUTO:
                        imageView.setImageResource(R.drawable.ic_flash_auto);
                        break;
                }
            } else {
                flashBtn.setVisibility(View.GONE);
            }
        }
    }
}
