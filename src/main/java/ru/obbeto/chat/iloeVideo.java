/*
 * Runs a full-screen camera screen that records one video into a file the caller passes in, writes
 * a JPEG thumbnail of it, and returns a result to the caller. onResume picks and opens a camera,
 * builds the list of flash modes and creates the preview. startRecording hands the unlocked camera
 * to a MediaRecorder, and stopRecording finishes the file and makes the thumbnail. onPause
 * releases the recorder, then the camera, and cancels the screen if a recording was under way. The
 * choices of camera, flash mode and sound are kept in static fields and saved to shared
 * preferences, so they carry over to the next launch.
 */
package ru.obbeto.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class iloeVideo extends AppCompatActivity
{
    /**
     * A new instance is built on every onResume, and releaseCamera detaches the old camera from
     * it. Flash changes and the recorder's video size and surface all go through it.
     */
    private CameraPreview preview;
    /**
     * Null while no camera is open. Only one is held at a time, so switchCamera releases it before
     * opening another.
     */
    private Camera camera = null;

    /**
     * Cancelled in onPause when recordState shows a recording in progress.
     */
    Timer recordTimer = null;
    /**
     * Cancelled and cleared by cancelStopButtonTimer, which onDestroy calls.
     */
    Timer stopButtonTimer = null;

    private MediaRecorder recorder;
    /**
     * Makes a nested call return at once while a release is under way. The flag is cleared again
     * at the end, so later calls still work.
     */
    private boolean releasingRecorder = false;
    private boolean releasingCamera = false;

    SharedPreferences prefs;
    /**
     * Static, so the choice outlives the activity within the process. The "viFront" preference
     * restores it after a restart. The camera finders and switchCamera overwrite it with the
     * facing they actually opened.
     */
    private static boolean isFrontCamera = false;
    /**
     * Position in flashModes, not a mode constant, so the same number can mean a different mode on
     * another camera. It is clamped or reset to 0 wherever the list is rebuilt.
     */
    static int flashModeIndex = 0;
    /**
     * True means audio is recorded. It is loaded from the "viMute" preference despite that key's
     * name.
     */
    static boolean recordSound = false;

    private ImageView changeCamButton;
    private ImageView flashButton;
    private ImageView videoButton;
    private ImageView recordButton;
    private ImageView muteButton;
    private ImageView closeButton;
    private ImageView doneButton;

    /**
     * Both files come from the launching intent; startRecording writes the video and stopRecording
     * the thumbnail.
     */
    private File thumbnailFile = null;
    private File videoFile = null;

    boolean recording = false;
    /**
     * onPause and onResume treat any value above 0 as a recording in progress. The record timeout
     * task sets 2.
     */
    int recordState = 0;
    /**
     * Code set by orientationListener: -1 until the first reading, then 1 to 4. startRecording
     * turns it into a rotation hint for the recording.
     */
    int orientation = -1;
    /**
     * Rebuilt from the open camera's supported modes. Only off and torch are ever added, in that
     * order, so it holds zero, one or two entries.
     */
    List<String> flashModes = new ArrayList<>();
    OrientationEventListener orientationListener;
    /**
     * Degrees the icons are turned to, derived from orientation.
     */
    int rotation = 0;

    /**
     * Turns all seven icons together over 100 ms, so they stay upright as the device rotates while
     * the layout itself does not turn.
     */
    private void rotateIcons(final float angle)
    {
        changeCamButton.animate().rotation(angle).setDuration(100);
        flashButton.animate().rotation(angle).setDuration(100);
        muteButton.animate().rotation(angle).setDuration(100);
        videoButton.animate().rotation(angle).setDuration(100);
        recordButton.animate().rotation(angle).setDuration(100);
        closeButton.animate().rotation(angle).setDuration(100);
        doneButton.animate().rotation(angle).setDuration(100);
    }
    
    /**
     * Helper function to initialize flash modes for the camera in use
     * and to show or hide the flash toggle accordingly
     *
     * @param camera the camera whose flash modes are read
     */
    private void initFlash(Camera camera)
    {
        // Cleared first, so a missing camera or view leaves an empty list, and cycleFlash then
        // does nothing.
        flashModes.clear();
        View toggle = findViewById(R.id.btn_flash);
        
        if (camera == null || toggle == null)
        {
            return;
        }
        
        Camera.Parameters params = camera.getParameters();
        PackageManager pm = getPackageManager();

        // With no flash hardware, or a camera that reports no flash modes, the toggle is hidden
        // and the list stays empty.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) || params.getSupportedFlashModes() == null)
        {
            toggle.setVisibility(View.GONE);
            return;
        }

        toggle.setVisibility(View.VISIBLE);
        List<String> modes = params.getSupportedFlashModes();
        
        if (modes.contains(Camera.Parameters.FLASH_MODE_OFF))
            flashModes.add(Camera.Parameters.FLASH_MODE_OFF);
        if (modes.contains(Camera.Parameters.FLASH_MODE_TORCH))
            flashModes.add(Camera.Parameters.FLASH_MODE_TORCH);
              
        // With save false, this only applies the stored index (reset to 0 if out of range) to the
        // preview and icon. It neither advances the index nor saves it.
        cycleFlash(false);
    }

    /**
     * Returns true on failure, not success. Any exception from Camera.open counts as a failure,
     * and so does a null camera. On success the camera field holds the opened camera.
     */
    private boolean openCamera(final int cameraIndex)
    {
        boolean failed = false;
        try
        {
            camera = Camera.open(cameraIndex);
            failed = (camera == null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            failed = true;
        }

        return failed;
    }
    
    /**
     * Returns the first front-facing index, or -1. On a hit it also sets isFrontCamera and saves
     * "viFront", so a fallback in onResume records the facing it actually got.
     */
    private int findFrontCamera()
    {
        for (int cameraIndex = 0, n = Camera.getNumberOfCameras(); cameraIndex < n; ++cameraIndex)
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIndex, info);
            
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                isFrontCamera = true;
                
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("viFront", isFrontCamera);
                editor.apply();
                
                return cameraIndex;
            }
        }
        
        return -1;
    }
    
    /**
     * Mirror of findFrontCamera for the back-facing camera. It sets isFrontCamera to false and
     * saves it on a hit.
     */
    private int findBackCamera()
    {
        for (int cameraIndex = 0, n = Camera.getNumberOfCameras(); cameraIndex < n; ++cameraIndex)
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIndex, info);
            
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                isFrontCamera = false;
                
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("viFront", isFrontCamera);
                editor.apply();
                
                return cameraIndex;
            }
        }
        
        return -1;
    }

    private void releaseRecorder()
    {
        if (releasingRecorder)
        {
            return;
        }
        
        releasingRecorder = true;
        
        // reset and then release free the recorder. Locking the camera afterwards takes back the
        // control that startRecording gave up with unlock, which the camera needs before preview
        // changes or release.
        if (recorder != null)
        {
            recorder.reset();
            recorder.release();
            recorder = null;
            
            if (camera != null)
            {
                camera.lock();
            }
        }
        
        releasingRecorder = false;
    }

    final String getResourceString(int id)
    {
        return getResources().getString(id);
    }

    /**
     * With save true, it advances to the next mode, wraps and saves the index. Example: list [off,
     * torch] at index 1 goes to 2, wraps to 0 and applies off. The mode is pushed to the preview
     * at once only when save is true; otherwise the preview gets only the stored mode, and the
     * icon is updated either way.
     */
    final void cycleFlash(final boolean save)
    {
        ImageView button = findViewById(R.id.ic_flash);
        
        if (camera == null || button == null)
        {
            return;
        }
        
        if (flashModes.size() > 0)
        {
            if (save)
                ++flashModeIndex;
            
            if (flashModeIndex >= flashModes.size())
                flashModeIndex = 0;
            
            if (save)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("viFlash", flashModeIndex);
                editor.apply();
            }
            
            // A failing lookup or preview call is swallowed, leaving the flash as it was.
            try
            {
                String mode = flashModes.get(flashModeIndex);
                
                switch (mode)
                {
                    case Camera.Parameters.FLASH_MODE_AUTO:
                        preview.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        if (save)
                            preview.applyFlashMode();
                        button.setImageResource(R.drawable.ic_flash_auto);
                        break;
                        
                    case Camera.Parameters.FLASH_MODE_ON:
                        preview.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        if (save)
                            preview.applyFlashMode();
                        button.setImageResource(R.drawable.ic_flash_on);
                        break;
                        
                    case Camera.Parameters.FLASH_MODE_OFF:
                        preview.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        if (save)
                            preview.applyFlashMode();
                        button.setImageResource(R.drawable.ic_flash_off);
                        break;
                        
                    case Camera.Parameters.FLASH_MODE_TORCH:
                        preview.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        if (save)
                            preview.applyFlashMode();
                        button.setImageResource(R.drawable.ic_flash_torch);
                        break;
                }
            }
            catch (Exception ignored)
            {
            }
        }
    }

    /**
     * Both views are null-checked, so this also works on a layout without them.
     */
    final void hideControls()
    {
        RelativeLayout startButton = findViewById(R.id.btn_start);
        if (startButton != null)
            startButton.setVisibility(View.GONE);
        
        LinearLayout panel = findViewById(R.id.panel);
        if (panel != null)
            panel.setVisibility(View.GONE);
    }

    final void showControls()
    {
        RelativeLayout startButton = findViewById(R.id.btn_start);
        if (startButton != null)
            startButton.setVisibility(View.VISIBLE);
        
        LinearLayout panel = findViewById(R.id.panel);
        if (panel != null)
            panel.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the preview and detaches the camera from it before releasing, so the preview no longer
     * refers to a released camera. The flag guards against a nested call during the release.
     */
    final void releaseCamera()
    {
        if (releasingCamera)
            return;
        
        releasingCamera = true;
        
        if (camera != null)
        {
            preview.stopPreview();
            preview.setCamera(null);

            camera.release();
            camera = null;
        }
        
        releasingCamera = false;
    }

    /**
     * Opens the first camera whose facing is the opposite of the current one. The flash index is
     * reset to 0 because the new camera's mode list may differ, and both choices are saved.
     * Controls stay hidden until the new camera is in the preview. If it fails to open, the screen
     * shows a message and finishes as cancelled.
     */
    final void switchCamera()
    {
        hideControls();
        releaseCamera();
        
        // A single CameraInfo is reused, because getCameraInfo fills in every field on each pass.
        Camera.CameraInfo info = new Camera.CameraInfo();
        
        for (int cameraIndex = 0, n = Camera.getNumberOfCameras(); cameraIndex < n; ++cameraIndex)
        {
            Camera.getCameraInfo(cameraIndex, info);
            
            if (isFrontCamera)
            {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                {
                    boolean failed = openCamera(cameraIndex);
                    if (failed)
                    {
                        Toast.makeText(this, getResourceString(R.string.failOpenCam), Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }
                    else
                    {
                        isFrontCamera = false;
                        flashModeIndex = 0;
                        
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("viFront", isFrontCamera);
                        editor.putInt("viFlash", flashModeIndex);
                        editor.apply();
                        
                        initFlash(camera);
                        preview.changeCamera(camera);
                        showControls();
                        break;
                    }
                }
            }
            else
            {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    boolean failed = openCamera(cameraIndex);
                    if (failed)
                    {
                        Toast.makeText(this, getResourceString(R.string.failOpenCam), Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }
                    else
                    {
                        isFrontCamera = true;
                        flashModeIndex = 0;
                        
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("viFront", isFrontCamera);
                        editor.putInt("viFlash", flashModeIndex);
                        editor.apply();
                        
                        initFlash(camera);
                        preview.changeCamera(camera);
                        showControls();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no stop-button timer is set.
     */
    final void cancelStopButtonTimer()
    {
        if (stopButtonTimer != null)
        {
            stopButtonTimer.cancel();
            stopButtonTimer = null;
        }
    }

    final boolean startRecording()
    {
        // The camera must be unlocked before MediaRecorder.setCamera can use it. releaseRecorder
        // locks it again.
        camera.unlock();
        
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        
        // MediaRecorder needs its sources set before the output format, and its encoders and rates
        // after. Setting them out of that order throws IllegalStateException, which these calls do
        // not catch.
        if (recordSound)
        {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(128000);
        }
        else
        {
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        }

        // Video is H.264 at 1,500,000 bits per second in both branches.
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoEncodingBitRate(1500000);
        
        Camera.Size videoSize = preview.getVideoSize();
        // When the preview offers no size, the recorder's default size is used.
        if (videoSize != null)
        {
            recorder.setVideoSize(videoSize.width, videoSize.height);
        }
        
        // Orientation codes 1-4 are set by orientationListener; other codes need no rotation
        int videoOrientation = 0;
        // Front and back cameras have opposite rotation hints for codes 1 and 2. Example: code 1
        // with the back camera gives 90, and with the front camera 270. Code 3 and the initial -1
        // both leave 0.
        if (isFrontCamera)
        {
            switch (orientation)
            {
                case 1:
                    videoOrientation = 270;
                    break;
                case 2:
                    videoOrientation = 90;
                    break;
                case 4:
                    videoOrientation = 180;
                    break;
            }
        }
        else
        {
            switch (orientation)
            {
                case 1:
                    videoOrientation = 90;
                    break;
                case 2:
                    videoOrientation = 270;
                    break;
                case 4:
                    videoOrientation = 180;
                    break;
            }
        }
        recorder.setOrientationHint(videoOrientation);
        
        // The file comes from the intent and was checked for null in onCreate.
        recorder.setOutputFile(videoFile.getAbsolutePath());
        recorder.setPreviewDisplay(preview.getSurface());
        // Caps the file at 11534336 bytes (11 × 1024 × 1024). The recorder reports reaching the
        // cap through the info listener set next.
        recorder.setMaxFileSize(11534336);
        recorder.setOnInfoListener(new RecorderInfoListener(this));
        
        // Only prepare and start are guarded. On failure this returns false with the camera still
        // unlocked and the recorder not released.
        try
        {
            recorder.prepare();
            recorder.start();
            return true;
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Also called from the record timeout task on a Timer thread, so UI work is posted to the UI
     * thread.
     */
    final void stopRecording()
    {
        // Posted first, so the UI update is queued before the stop and the thumbnail work, which
        // may be slow.
        runOnUiThread(new ShowPanelRunnable(this));
        
        if (recorder != null)
        {
            try
            {
                // stop throws a RuntimeException when no valid data was recorded, for example when
                // it is called right after start. The exception is caught so the recorder is still
                // released and the thumbnail step still runs.
                recorder.stop();
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }
            releaseRecorder();
        }
        
        // Reads a frame back from the finished file. If none can be extracted, the bitmap is null
        // and no thumbnail file is written.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
        if (bitmap != null)
        {
            // Written as JPEG at quality 65. Try-with-resources closes the stream even when
            // compress or flush fails.
            try (FileOutputStream thumbnailStream = new FileOutputStream(thumbnailFile))
            {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 65, thumbnailStream);
                thumbnailStream.flush();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The bitmap is recycled in finally, so its pixels are freed on every path once
                // the file is written or has failed.
                if (!bitmap.isRecycled())
                    bitmap.recycle();
            }
        }
        
        // Turns orientation tracking back on, only where the sensor can report it.
        if (orientationListener.canDetectOrientation())
        {
            orientationListener.enable();
        }
    }

    /**
     * One listener handles all seven buttons wired in onCreate.
     */
    final View.OnClickListener clickListener = new VideoClickListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The window features are requested before setContentView, where Android requires them.
        // FLAG_SECURE blocks screenshots and screen recording of the preview.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        Intent sender = getIntent();
        // The thumbnail file comes in under extra "t" and the video file under "v". Without
        // either, the screen returns cancelled before any layout or camera work.
        thumbnailFile = (File) sender.getSerializableExtra("t");
        videoFile = (File) sender.getSerializableExtra("v");
        
        if (thumbnailFile == null || videoFile == null)
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        
        setContentView(R.layout.iloevideo);

        prefs = getSharedPreferences("iloeSettings", Context.MODE_PRIVATE);
        
        // Each preference is read only if it exists. Otherwise the static field keeps its current
        // value, which may come from an earlier instance in the same process.
        if (prefs.contains("viMute"))
            recordSound = prefs.getBoolean("viMute", false);
        
        if (prefs.contains("viFlash"))
            flashModeIndex = prefs.getInt("viFlash", 0);
        
        if (prefs.contains("viFront"))
            isFrontCamera = prefs.getBoolean("viFront", false);

        changeCamButton = findViewById(R.id.ic_changecam);
        flashButton = findViewById(R.id.ic_flash);
        muteButton = findViewById(R.id.ic_mute);
        videoButton = findViewById(R.id.ic_video);
        recordButton = findViewById(R.id.ic_record);
        closeButton = findViewById(R.id.ic_close);
        doneButton = findViewById(R.id.ic_done);

        // All seven click targets share clickListener, which tells them apart by view.
        int[] buttons = { R.id.btn_start, R.id.btn_stop, R.id.btn_flipCam, R.id.btn_mute, R.id.btn_flash, R.id.btn_ok,
            R.id.btn_cancel };

        for (int id : buttons)
        {
            findViewById(id).setOnClickListener(clickListener);
        }

        // ic_unmute is the icon shown while sound is recorded.
        if (recordSound)
            muteButton.setImageResource(R.drawable.ic_unmute);
        // With a single camera there is nothing to switch to, so the flip button is hidden.
        if (Camera.getNumberOfCameras() == 1)
            findViewById(R.id.btn_flipCam).setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancelled here so the timer cannot act on this activity after it is destroyed.
        cancelStopButtonTimer();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stops sensor callbacks while paused. They are enabled again in onResume.
        orientationListener.disable();
        
        // The recorder is released before the camera because it is using the camera;
        // releaseRecorder also locks the camera, which must happen before camera.release.
        releaseRecorder();
        hideControls();

        releaseCamera();
        
        // A recording cannot be resumed after the camera is gone, so the pending timer is
        // cancelled and the screen returns cancelled.
        if (recordState > 0)
        {
            if (recordTimer != null)
            {
                recordTimer.cancel();
            }
            
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Returning to a screen whose recording was cut off ends it at once instead of reopening
        // the camera.
        if (recordState > 0)
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Created once per activity and reused on later resumes. onPause and stopRecording depend
        // on it existing.
        if (orientationListener == null)
        {
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL)
            {
                @Override
                public void onOrientationChanged(int degrees)
                {
                    // The old code is kept so icons are animated only when the orientation code
                    // actually changes.
                    final int oldOrientation = orientation;
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    
                    Display display = null;
                    if (wm != null)
                    {
                        display = wm.getDefaultDisplay();
                    }
                    
                    if (display != null)
                    {
                        Point sz = new Point();
                        display.getSize(sz);
                        
                        // The degree bands map to codes differently by screen shape, so the same
                        // code names the same device pose. Example: on a tall display, 10° gives
                        // code 1 and 100° gives code 4. On a wide display, 10° gives code 3 and
                        // 100° gives code 1. Exactly 45° matches no band and keeps the previous
                        // code.
                        if (sz.x > sz.y) // Display wider than tall
                        {
                            if (degrees >= 315 || degrees < 45)
                            {
                                if (orientation != 3)
                                {
                                    orientation = 3;
                                }
                            }
                            else
                            {
                                if (degrees >= 225)
                                {
                                    if (orientation != 2)
                                    {
                                        orientation = 2;
                                    }
                                }
                                else if (degrees >= 135)
                                {
                                    if (orientation != 4)
                                    {
                                        orientation = 4;
                                    }
                                }
                                else if (degrees > 45)
                                {
                                    if (orientation != 1)
                                    {
                                        orientation = 1;
                                    }
                                }
                            }
                        }
                        else // Display taller than wide
                        {
                            if (degrees >= 315 || degrees < 45)
                            {
                                if (orientation != 1)
                                {
                                    orientation = 1;
                                }
                            }
                            else
                            {
                                if (degrees >= 225)
                                {
                                    if (orientation != 3)
                                    {
                                        orientation = 3;
                                    }
                                }
                                else if (degrees >= 135)
                                {
                                    if (orientation != 2)
                                    {
                                        orientation = 2;
                                    }
                                }
                                else if (degrees > 45)
                                {
                                    if (orientation != 4)
                                    {
                                        orientation = 4;
                                    }
                                }
                            }
                        }
                        
                        // Codes map to icon angles: 1→0, 2→180, 3→90 and 4→-90 degrees.
                        if (oldOrientation != orientation)
                        {
                            switch (orientation)
                            {
                                case 1:
                                    rotation = 0;
                                    rotateIcons(rotation);
                                    break;
                                    
                                case 2:
                                    rotation = 180;
                                    rotateIcons(rotation);
                                    break;
                                    
                                case 3:
                                    rotation = 90;
                                    rotateIcons(rotation);
                                    break;
                                    
                                case 4:
                                    rotation = -90;
                                    rotateIcons(rotation);
                                    break;
                            }
                        }
                    }
                }
            };
        }
        
        if (orientationListener.canDetectOrientation())
        {
            orientationListener.enable();
        }

        int cameraIndex = -1;
        boolean failed = false;
        
        // Prefers the saved facing and falls back to the other one. The finder that succeeds
        // rewrites isFrontCamera to match. When neither finds a camera, the index stays -1 and the
        // open below fails.
        if (isFrontCamera)
        {
            cameraIndex = findFrontCamera();
            
            if (cameraIndex < 0)
                cameraIndex = findBackCamera();
        }
        else
        {
            cameraIndex = findBackCamera();
            
            if (cameraIndex < 0)
                cameraIndex = findFrontCamera();
        }
        
        failed = openCamera(cameraIndex);
        
        if (failed)
        {
            Toast.makeText(this, getResourceString(R.string.failOpenCam), Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        
        // Same list building as initFlash, but here the stored index is clamped and the chosen
        // mode string is handed to the new preview. The mode stays null when there is no flash or
        // no supported mode.
        flashModes.clear();
        Camera.Parameters params = camera.getParameters();
        PackageManager pm = getPackageManager();
        String mode = null;

        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && params.getSupportedFlashModes() != null)
        {
            List<String> modes = params.getSupportedFlashModes();
            
            if (modes.contains(Camera.Parameters.FLASH_MODE_OFF))
                flashModes.add(Camera.Parameters.FLASH_MODE_OFF);
            if (modes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                flashModes.add(Camera.Parameters.FLASH_MODE_TORCH);
                
            if (flashModeIndex >= flashModes.size())
                flashModeIndex = 0;
                
            if (flashModes.size() > 0)
                mode = flashModes.get(flashModeIndex);
        }
        
        RelativeLayout preview_layout = findViewById(R.id.camera_preview);
        
        // Old previews are removed first, because every resume builds a new CameraPreview around
        // the newly opened camera.
        preview_layout.removeAllViews();
        preview = new CameraPreview(this, camera, mode, true, new FlashIconUpdater2(this));
        preview_layout.addView(preview);
    }
}
