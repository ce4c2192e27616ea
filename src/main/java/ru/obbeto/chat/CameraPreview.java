/*
 * Shows a live camera preview on a SurfaceView and sets up the camera for either video or still
 * capture. When the surface is created, surfaceCreated stops any running preview. startPreview
 * then picks a preview size for the screen with the static size choosers, resizes the view to that
 * size's ratio, sets focus, picture and flash parameters, and starts the preview, after which the
 * ReadyListener is told. The camera reference and flash mode are shared state that changeCamera,
 * setCamera, setFlashMode and applyFlashMode replace or reapply. getVideoSize exposes the size
 * startPreview picked.
 */
package ru.obbeto.chat;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.List;

public final class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera = null;
    /**
     * Requested flash mode; it reaches the camera, in startPreview or applyFlashMode, only if the
     * camera lists it among its supported modes.
     */
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    /**
     * Size passed to setPreviewSize by the last startPreview; null before the first run or when no
     * size could be chosen, and getVideoSize returns it.
     */
    private Camera.Size videoSize = null;
    /**
     * Set to true when startPreview applied a continuous-video or auto focus mode, so stopPreview
     * knows to call cancelAutoFocus first.
     */
    boolean autoFocusSet = false;
    private boolean video;
    private Context context;
    private ReadyListener readyListener;

    // Picks a non-square size matching the screen aspect whose height is closest to h,
    // falling back to the closest height regardless of aspect.
    private static Camera.Size chooseOptimalSize(
            final List<Camera.Size> sizes, int w, int h
    ) {
        // Both the screen ratio and each size's ratio are taken as long side over short side, so
        // orientation does not matter: a 1080x1920 screen gives 1.778, which a 1920x1080 size
        // matches and a 1600x1200 size (1.333) misses by more than 0.1.
        final double ASPECT_TOLERANCE = 0.1;
        double inAspect = (double) h / w;
        if (w > h) inAspect = (double) w / h;
        // A null list yields null, which startPreview treats as no size to configure.
        if (sizes == null)
            return null;
        Camera.Size choice = null;
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double aspect = (double) size.width / size.height;
            if (size.height >= size.width) aspect = (double) size.height / size.width;
            if (Math.abs(aspect - inAspect) > ASPECT_TOLERANCE)
                continue;
            if (size.height == size.width)
                continue;
            // Only a strictly smaller height gap replaces the choice, so among equal gaps the
            // first in list order wins; with h 1920, a 1920x1080 size (gap 840) beats 1280x720
            // (gap 1200).
            if (Math.abs(size.height - h) < minDiff) {
                choice = size;
                minDiff = Math.abs(size.height - h);
            }
        }
        // Reached when no non-square size is within the ratio tolerance; heights are then compared
        // alone, and the result stays null only if every size is square or the list is empty.
        if (choice == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - h) < minDiff && size.height != size.width) {
                    choice = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }
        return choice;
    }

    // Like chooseOptimalSize, but only accepts sizes that are also supported as preview sizes.
    private static Camera.Size chooseVideoSize(
            final List<Camera.Size> videoSizes, final List<Camera.Size> previewSizes,
            int w, int h
    ) {
        final double ASPECT_TOLERANCE = 0.1;
        // Unlike chooseOptimalSize, the ratio is not normalised to long over short: a 1080x1920
        // screen gives 0.5625, so a 1920x1080 size (1.778) fails the tolerance test and can be
        // picked only by the fallback loop.
        double inAspect = w / (double) h;
        // Without a video size list the preview sizes are the candidates, so every candidate also
        // passes the preview-support check below.
        List<Camera.Size> fromSizes = videoSizes;
        if (fromSizes == null)
            fromSizes = previewSizes;
        Camera.Size choice = null;
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : fromSizes) {
            double aspect = (double) size.width / size.height;
            if (Math.abs(aspect - inAspect) > ASPECT_TOLERANCE)
                continue;
            if (size.height == size.width)
                continue;
            // contains relies on Camera.Size equality by width and height, keeping only sizes that
            // startPreview can also set as the preview size.
            if (Math.abs(size.height - h) < minDiff && previewSizes.contains(size)) {
                choice = size;
                minDiff = Math.abs(size.height - h);
            }
        }
        if (choice == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : fromSizes) {
                if (Math.abs(size.height - h) < minDiff && previewSizes.contains(size) && size.height != size.width) {
                    choice = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }
        return choice;
    }

    // Picks the smallest picture size not below the target area, else the largest one below it.
    private static Camera.Size choosePictureSize(
            final List<Camera.Size> sizes, int w, int h
    ) {
        // The target is the screen ratio scaled so its long side is 1200: a 1080x1920 screen gives
        // 675x1200, an area of 810000, and a 0 in either screen side returns null.
        final int LIM_SIZE = 1200;
        if (sizes == null || w * h == 0) {
            return null;
        }
        int limX, limY;
        if (w > h) {
            limX = LIM_SIZE;
            limY = h * LIM_SIZE / w;
        } else {
            limX = w * LIM_SIZE / h;
            limY = LIM_SIZE;
        }
        int needS = limX * limY;
        Camera.Size choiceU = null;
        int minDiff = Integer.MAX_VALUE;
        Camera.Size choiceD = null;
        // Sizes below the target have negative differences, so the one closest to zero from below
        // wins; starting at minus Integer.MAX_VALUE lets any real difference replace it, and ties
        // keep the first.
        int minDiffD = -Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            if (size.width == size.height)
                continue;
            int diff = size.width * size.height - needS;
            if (diff >= 0) {
                // With >=, the last listed of several sizes of equal area above the target wins;
                // against 810000, 1280x720 (921600) is preferred to 1600x1200, and 800x600 is kept
                // only as the fallback below.
                if (minDiff >= diff) {
                    choiceU = size;
                    minDiff = diff;
                }
            } else {
                if (minDiffD < diff) {
                    choiceD = size;
                    minDiffD = diff;
                }
            }
        }
        // The size below the target is used only when none reaches it; an empty or all-square list
        // gives null, and startPreview then leaves the picture size at the camera's setting.
        if (choiceU == null)
            return choiceD;
        return choiceU;
    }

    public CameraPreview(
            Context context, Camera camera, String flashMode,
            boolean video, ReadyListener readyListener
    ) {
        super(context);
        this.camera = camera;
        this.video = video;
        this.context = context;
        this.readyListener = readyListener;
        this.flashMode = flashMode;
        // Registering as the holder's callback is what makes surfaceCreated, and so the first
        // startPreview, run once the surface exists.
        getHolder().addCallback(this);
    }

    private void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            // stopPreview removes this callback, and both surfaceCreated and changeCamera call
            // stopPreview just before this, so it is added back here.
            getHolder().addCallback(this);
            // In portrait the preview image is turned by 90 degrees; in landscape the display
            // orientation is left untouched.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                camera.setDisplayOrientation(90);
            }
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = null;
            if (wm != null) {
                display = wm.getDefaultDisplay();
            }
            // Without a window manager or display the screen is assumed to be 240x320.
            int sw = 240;
            if (display != null) {
                sw = display.getWidth();
            }
            int sh = 320;
            if (display != null) {
                sh = display.getHeight();
            }
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> vSizes = parameters.getSupportedVideoSizes();
            List<Camera.Size> pvSizes = parameters.getSupportedPreviewSizes();
            List<Camera.Size> pSizes = parameters.getSupportedPictureSizes();
            // Video mode uses 640x480 when ChatHelper.useFixedVideoSize() says so or when the
            // camera reports no video sizes, otherwise chooseVideoSize picks one; photo mode uses
            // chooseOptimalSize over the preview sizes.
            if (video) {
                if (ChatHelper.useFixedVideoSize()) {
                    videoSize = camera.new Size(640, 480);
                } else {
                    if (vSizes != null)
                        videoSize = chooseVideoSize(vSizes, pvSizes, sw, sh);
                    else
                        videoSize = camera.new Size(640, 480);
                }
            } else {
                videoSize = chooseOptimalSize(pvSizes, sw, sh);
            }
            // If no size was found, none of the parameters below are applied and the preview
            // starts with the camera's current settings and the view's existing layout.
            if (videoSize != null) {
                float rs;
                float cs;
                if (videoSize.height >= videoSize.width) {
                    rs = (float)videoSize.height;
                    cs = (float)videoSize.width;
                } else {
                    rs = (float)videoSize.width;
                    cs = (float)videoSize.height;
                }
                // Both ratios are long side over short side, so 640x480 gives 1.333 and a
                // 1080x1920 screen 1.778, whatever the orientation.
                float ccSize = rs / cs;
                if (sh >= sw) {
                    rs = (float)sh;
                    cs = (float)sw;
                } else {
                    rs = (float)sw;
                    cs = (float)sh;
                }
                float srcSize = rs / cs;
                ViewGroup.LayoutParams imageParams = getLayoutParams();
                // The view keeps the camera's ratio. If the camera is relatively longer than the
                // screen, the long side fills the screen's; otherwise the short side does. With
                // 1.333 against 1.778 a 1080x1920 screen gets 1080x1440, and a 1920x1080 one, where
                // the preview is not rotated, 1440x1080.
                if (sw > sh) {
                    if (srcSize < ccSize) {
                        int newHeight = (int)(sw / ccSize);
                        imageParams.width = sw;
                        imageParams.height = newHeight;
                        setMeasuredDimension(sw, newHeight);
                    } else {
                        int newWidth = (int)(sh * ccSize);
                        imageParams.width = newWidth;
                        imageParams.height = sh;
                        setMeasuredDimension(newWidth, sh);
                    }
                } else if (srcSize < ccSize) {
                    int newWidth = (int)(sh / ccSize);
                    imageParams.width = newWidth;
                    imageParams.height = sh;
                    setMeasuredDimension(newWidth, sh);
                } else {
                    int newHeight = (int)(sw * ccSize);
                    imageParams.width = sw;
                    imageParams.height = newHeight;
                    setMeasuredDimension(sw, newHeight);
                }
                setLayoutParams(imageParams);
                parameters.setPreviewSize(videoSize.width, videoSize.height);
                // Video uses continuous video focus and photo uses auto focus, each only if
                // supported, and either one sets autoFocusSet.
                if (video) {
                    if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        autoFocusSet = true;
                    }
                } else {
                    if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        autoFocusSet = true;
                    }
                    // Photo mode also fixes JPEG output at quality 70 and a picture size from
                    // choosePictureSize, kept at the camera default when that returns null.
                    parameters.setPictureFormat(ImageFormat.JPEG);
                    Camera.Size realS = choosePictureSize(pSizes, sw, sh);
                    if (realS != null) {
                        parameters.setPictureSize(realS.width, realS.height);
                    }
                    parameters.setJpegQuality(70);
                }
                if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(flashMode)) {
                    parameters.setFlashMode(flashMode);
                }
                // All the parameter changes reach the camera in this single setParameters call.
                camera.setParameters(parameters);
            }
            // Any exception here or above is printed and swallowed, so a failed setup leaves the
            // preview unstarted without telling the caller, and surfaceCreated still calls
            // onReady.
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Stopping first lets this run even while a preview is active; the listener must be
        // non-null, as it is called without a check.
        stopPreview();
        startPreview();
        readyListener.onReady();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

    }

    public void stopPreview() {
        if (camera == null) {
            return;
        }
        try {
            // Removing the callback stops holder notifications until startPreview adds it back.
            getHolder().removeCallback(this);
            if (autoFocusSet) {
                camera.cancelAutoFocus();
            }
            camera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void changeCamera(Camera camera) {
        this.camera = camera;
        // The new camera is stored even when the preview cannot restart; with no surface, the next
        // surfaceCreated starts it.
        if (getHolder().getSurface() == null) {
            return;
        }
        stopPreview();
        startPreview();
    }

    /**
     * Reapplies the stored flash mode to the current camera; an unsupported mode leaves the
     * parameters untouched.
     */
    public void applyFlashMode() {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(flashMode)) {
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        }
    }

    /**
     * Only stores the mode; it reaches the camera on the next applyFlashMode or startPreview.
     */
    public void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
    }

    public Surface getSurface() {
        return getHolder().getSurface();
    }

    /**
     * Replaces the camera without stopping or restarting the preview, unlike changeCamera.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public Camera.Size getVideoSize() {
        return videoSize;
    }
    
    /**
     * Callback that surfaceCreated invokes after each preview start attempt.
     */
    interface ReadyListener {
        void onReady();
    }
}
