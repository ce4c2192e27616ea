/*
 * Runs a full-screen still-camera screen that captures one photo into the File passed in the
 * launching intent under key "p". onResume picks the front or back camera from the saved choice,
 * opens it, builds the flash-mode list and puts a new CameraPreview into the layout. onPause
 * cancels the timer and releases the camera. Once a capture has begun (captureState above 0), any
 * pause or resume ends the activity with RESULT_CANCELED. The camera choice, flash index and timer
 * flag live in static fields mirrored to the "iloeSettings" preferences, and the orientation
 * listener only turns the on-screen icons.
 */
package ru.obbeto.chat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class iloeImg extends AppCompatActivity {

    // ЗАДАЧА ТАЙМЕРА
    final class HideViewTask extends TimerTask {

        public void run() {
            // Timer callbacks run on a background thread, so run only hands a CountdownTask, built
            // with this task, to the UI thread.
            runOnUiThread(new CountdownTask(this));
        }

        final iloeImg owner = iloeImg.this;
        View anchor;
        private View view;
        int delay = 4;
        boolean visible;

        HideViewTask(View v, View a) {
            view = v;
            anchor = a;
        }

        /**
         * Acts only while visible is set, so repeated calls do nothing more; cancel() stops this
         * TimerTask alone, not the Timer it was scheduled on.
         */
        final void hide() {
            if (visible) {
                view.setVisibility(View.GONE);
                cancel();
                visible = false;
            }
        }
    }

    /**
     * Static, so the value survives into a new activity instance in the same process; onCreate
     * overwrites it only when the preference key exists.
     */
    static boolean frontCamera;
    /**
     * Index into flashModes, not a mode name; it is reset to 0 whenever it reaches the list size.
     */
    static int flashIndex;
    static boolean timerEnabled;
    private ImageView iconDone;
    private CameraPreview preview;
    SharedPreferences settings;
    private Camera camera;
    private OrientationEventListener orientationListener;
    private ImageView iconChangeCam;
    private ImageView iconFlash;
    private ImageView iconTimer;
    private ImageView iconPhoto;
    private ImageView iconClose;
    private File outputFile = null;
    /**
     * Capture progress: 0 before any capture, set to 2 by takePicture. Any value above 0 makes
     * onPause and onResume cancel the activity, and a value above 1 blocks another takePicture.
     */
    int captureState = 0;
    /**
     * Last direction code (1 to 4) from the orientation listener; -1 means none yet, so the first
     * reading that maps to a code counts as a change and turns the icons.
     */
    int rotation = -1;
    /**
     * Supported flash modes in the fixed order auto, torch, off, on, which is the order the flash
     * button cycles through.
     */
    List<String> flashModes = new ArrayList<>();
    float iconAngle = 0.0F;
    Timer timer = null;

    // СЛУШАТЕЛЬ В ИНТЕРФЕЙСЕ
    private final View.OnClickListener clickListener = new ImageClickListener(this);


    // ПОВОРОТ ИЗОБРАЖЕНИЯ И ЗЕРКАЛИРОВАНИЕ ДЛЯ ПЕРЕДНЕЙ КАМЕРЫ
    static Bitmap rotateBitmap(int camid, int orientation, Bitmap bitmap) {
        Bitmap rotated;
        // Returns the input untouched when it is null, or when a back-facing source needs no
        // rotation. A front-facing source is still processed at 0 degrees because it must be
        // mirrored.
        if (bitmap == null || orientation == 0 && camid != Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return bitmap;
        } else {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            // The rotation is applied first and the horizontal flip second, so the mirror acts on
            // the rotated image; createBitmap moves the transformed bounds back to the origin.
            if (camid == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                matrix.postScale(-1f, 1f);
            }
            try {
                // Example: a 640x480 frame with orientation 90 comes back as 480x640.
                rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap can return the same object when the matrix changes nothing, so the
                // original is recycled only if a new bitmap came back.
                if (bitmap != rotated) {
                    bitmap.recycle();
                    bitmap = rotated;
                }
                return bitmap;
            } catch (OutOfMemoryError ignored) {
                return bitmap;
            }
        }
    }

    // ВРАЩЕНИЕ ИКОНОК ВО ВРЕМЯ ПОВОРОТА
    private void rotateIcons(float a) {
        iconChangeCam.animate().rotation(a).setDuration(100);
        iconFlash.animate().rotation(a).setDuration(100);
        iconTimer.animate().rotation(a).setDuration(100);
        iconPhoto.animate().rotation(a).setDuration(100);
        iconClose.animate().rotation(a).setDuration(100);
        iconDone.animate().rotation(a).setDuration(100);
    }

    // ОТКРЫВАЕМ КАМЕРУ
    private boolean openCamera(int id) {
        // Returns true on failure and false on success. fail stays true when open throws or
        // returns null, and every caller treats true as "could not open".
        boolean fail = true;
        try {
            camera = Camera.open(id);
            if (camera != null) {
                fail = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fail;
    }

    // ПРОВЕРКА РЕЖИМОВ ВСПЫШКИ
    private void updateFlashModes() {
        // The list is cleared before the null checks, so modes from a previously opened camera
        // never survive an early return.
        flashModes.clear();
        View flash = findViewById(R.id.btn_flash);
        if (camera == null) return;
        if (flash == null) return;
        Camera.Parameters p = camera.getParameters();
        // The flash button is hidden when the device has no flash or the camera reports no modes;
        // flashModes then stays empty and cycleFlashMode does nothing.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && p.getSupportedFlashModes() != null) {
            flash.setVisibility(View.VISIBLE);
            List<String> f = p.getSupportedFlashModes();
            if (f.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                flashModes.add(Camera.Parameters.FLASH_MODE_AUTO);
            }
            if (f.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                flashModes.add(Camera.Parameters.FLASH_MODE_TORCH);
            }
            if (f.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                flashModes.add(Camera.Parameters.FLASH_MODE_OFF);
            }
            if (f.contains(Camera.Parameters.FLASH_MODE_ON)) {
                flashModes.add(Camera.Parameters.FLASH_MODE_ON);
            }
            // false keeps the current index (clamped if it is past the new list) and only updates
            // the preview's mode and the icon, without pushing the mode to the running camera.
            cycleFlashMode(false);
        } else {
            flash.setVisibility(View.GONE);
        }
    }

    // ПОИСК ПЕРЕДНЕЙ КАМЕРЫ
    private int findFrontCamera() {
        Camera.CameraInfo i = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        // Takes the first front-facing id. As a side effect it sets frontCamera to true in memory
        // and in preferences, so the fallback in onResume also rewrites the saved choice. Returns
        // -1 when there is none.
        for (int id = 0; id < count; id++) {
            Camera.getCameraInfo(id, i);
            if (i.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCamera = true;
                SharedPreferences.Editor ed = settings.edit();
                ed.putBoolean("imgFront", frontCamera);
                ed.apply();
                return id;
            }
        }
        return -1;
    }

    // ПОИСК ЗАДНЕЙ КАМЕРЫ
    private int findBackCamera() {
        Camera.CameraInfo i = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        // Mirror of findFrontCamera for the back camera: it saves frontCamera=false when it finds
        // one, and returns -1 otherwise.
        for (int id = 0; id < count; id++) {
            Camera.getCameraInfo(id, i);
            if (i.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                frontCamera = false;
                SharedPreferences.Editor ed = settings.edit();
                ed.putBoolean("imgFront", frontCamera);
                ed.apply();
                return id;
            }
        }
        return -1;
    }

    // ОТПУСКАЕТ КАМЕРУ
    private void releaseCamera() {
        // The preview is stopped and detached before release, so it holds no reference to a
        // released camera. camera is then nulled so the null checks elsewhere see no open camera.
        if (camera != null) {
            preview.stopPreview();
            preview.setCamera(null);
            camera.release();
            camera = null;
        }
    }


    // ПЕРЕКЛЮЧЕНИЕ РЕЖИМА ВСПЫШКИ
    final void cycleFlashMode(boolean changeMode) {
        ImageView icon = findViewById(R.id.ic_flash);
        if (camera == null) return;
        if (icon == null) return;
        // With no modes the call does nothing, and the icon and preview keep their previous state.
        if (flashModes.size() > 0) {
            if (changeMode) {
                // Example: with modes auto, off, on and index 2, a tap moves to 3, which wraps to
                // 0 (auto).
                flashIndex++;
            }
            // This clamp also runs when changeMode is false, which catches a saved index larger
            // than the current camera's list.
            if (flashIndex >= flashModes.size()) {
                flashIndex = 0;
            }
            // Only user-driven changes are saved and applied to the running camera; a call with
            // false only records the mode in the preview.
            if (changeMode) {
                SharedPreferences.Editor ed = settings.edit();
                ed.putInt("imgFlash", flashIndex);
                ed.apply();
            }
            try {
                // flashModes only ever holds these four constants, so one branch always matches.
                // Any exception from the preview is swallowed, and the icon then keeps its old
                // image.
                switch (flashModes.get(flashIndex)) {
                    case Camera.Parameters.FLASH_MODE_ON:
                        preview.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        if (changeMode) {
                            preview.applyFlashMode();
                        }
                        icon.setImageResource(R.drawable.ic_flash_on);
                        break;
                    case Camera.Parameters.FLASH_MODE_OFF:
                        preview.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        if (changeMode) {
                            preview.applyFlashMode();
                        }
                        icon.setImageResource(R.drawable.ic_flash_off);
                        break;
                    case Camera.Parameters.FLASH_MODE_AUTO:
                        preview.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        if (changeMode) {
                            preview.applyFlashMode();
                        }
                        icon.setImageResource(R.drawable.ic_flash_auto);
                        break;
                    case Camera.Parameters.FLASH_MODE_TORCH:
                        preview.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        if (changeMode) {
                            preview.applyFlashMode();
                        }
                        icon.setImageResource(R.drawable.ic_flash_torch);
                        break;
                }
            } catch (Exception ignored) {
            }
        }
    }


    // СОХРАНЯЕМ ИЗОБРАЖЕНИЕ В ФАЙЛ
    final boolean saveBitmap(Bitmap bitmap) {
        boolean result;
        // Writes a JPEG at quality 70 into outputFile; try-with-resources closes the stream even
        // when writing fails.
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            fos.flush();
            result = true;
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        } finally {
            // The bitmap is recycled in every outcome, so the caller must not use it after this
            // call.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        // The result is false only when an IOException was caught.
        return result;
    }


    // СКРЫВАЕМ НИЖНЮЮ ПАНЕЛЬ С КНОПКАМИ
    final void iloeHide() {
        View start = findViewById(R.id.btn_start);
        if (start != null) {
            start.setVisibility(View.GONE);
        }
        View panel = findViewById(R.id.panel);
        if (panel != null) {
            panel.setVisibility(View.GONE);
        }
    }

    // ОТОБРАЖАЕМ НИЖНЮЮ ПАНЕЛЬ С КНОПКАМИ
    final void iloeShow() {
        View start = findViewById(R.id.btn_start);
        if (start != null) {
            start.setVisibility(View.VISIBLE);
        }
        View panel = findViewById(R.id.panel);
        if (panel != null) {
            panel.setVisibility(View.VISIBLE);
        }
    }

    // СМЕНА КАМЕРЫ
    final void switchCamera() {
        // The panel is hidden and the current camera released before the other one is opened. This
        // keeps the buttons out of reach while camera is null and frees the device before the next
        // open.
        iloeHide();
        releaseCamera();
        Camera.CameraInfo i = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        // The target is chosen from the stored frontCamera flag: front switches to the first back
        // camera, otherwise to the first front camera.
        if (frontCamera) {
            // СМЕНА НА ЗАДНЮЮ КАМЕРУ
            for (int id = 0; id < count; id++) {
                Camera.getCameraInfo(id, i);
                if (i.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    // If the open fails, the activity ends with RESULT_CANCELED instead of staying
                    // on a screen with no camera.
                    if (openCamera(id)) {
                        Toast.makeText(iloeImg.this, getResources().getString(R.string.failOpenCam), Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }
                    frontCamera = false;
                    // The flash index resets to 0 because the new camera's mode list may differ;
                    // it is saved together with the new facing.
                    flashIndex = 0;
                    SharedPreferences.Editor ed = settings.edit();
                    ed.putBoolean("imgFront", frontCamera);
                    ed.putInt("imgFlash", flashIndex);
                    ed.apply();
                    // Flash modes are rebuilt before the preview gets the new camera, and the
                    // panel returns only after the new camera opened.
                    updateFlashModes();
                    preview.changeCamera(camera);
                    iloeShow();
                    return;
                }
            }
        } else {
            // СМЕНА НА ПЕРЕДНЮЮ КАМЕРУ
            for (int id = 0; id < count; id++) {
                Camera.getCameraInfo(id, i);
                if (i.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    if (openCamera(id)) {
                        Toast.makeText(iloeImg.this, getResources().getString(R.string.failOpenCam), Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }
                    frontCamera = true;
                    flashIndex = 0;
                    SharedPreferences.Editor ed = settings.edit();
                    ed.putBoolean("imgFront", frontCamera);
                    ed.putInt("imgFlash", flashIndex);
                    ed.apply();
                    updateFlashModes();
                    preview.changeCamera(camera);
                    iloeShow();
                    return;
                }
            }
        }
    }

    // СЪЕМКА ФОТО
    final void capturePhoto() {
        // АВТОФОКУС ПЕРЕД СЪЕМКОЙ, ЕСЛИ ОН ВКЛЮЧЕН
        if (preview.autoFocusSet) {
            // With autofocus enabled, focusing starts first with an AutoFocusListener; otherwise
            // the picture is taken at once.
            camera.autoFocus(new AutoFocusListener(this));
        } else {
            takePicture();
        }
    }

    // СЪЕМКА ФОТО
    final void takePicture() {
        // Guard against a second shot: once captureState is 2, further calls, such as a second
        // tap, return here.
        if (captureState > 1) {
            return;
        }
        // The capture is marked as started before the camera is asked, so from now on a pause
        // cancels the activity.
        captureState = 2;
        // The two nulls skip the shutter and raw callbacks; PictureTakenCallback receives only the
        // JPEG data.
        camera.takePicture(null, null, new PictureTakenCallback(this));
    }


    // СТАРТОВЫЙ ЭКРАН ПРИ ЗАПУСКЕ
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // УБИРАЕМ ШАПКУ
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // СКРЫВАЕМ КЛАВИАТУРУ
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // ПОЛНОЭКРАННЫЙ РЕЖИМ
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FLAG_SECURE keeps the camera screen out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // ФАЙЛ ДЛЯ СОХРАНЕНИЯ СНИМКА
        outputFile = (File) getIntent().getSerializableExtra("p");
        // ЕСЛИ ФАЙЛ НЕ ПЕРЕДАН, ТО ЗАВЕРШАЕМСЯ
        if (outputFile == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // ИНТЕРФЕЙС ФОТОАППАРАТА
        setContentView(R.layout.iloeimg);
        // НАСТРОЙКИ
        settings = getSharedPreferences("iloeSettings", Activity.MODE_PRIVATE);
        // Each static field is overwritten only when its key exists; otherwise the value from an
        // earlier instance in this process stays.
        if (settings.contains("imgFront")) {
            frontCamera = settings.getBoolean("imgFront", false);
        }
        if (settings.contains("imgFlash")) {
            flashIndex = settings.getInt("imgFlash", 0);
        }
        if (settings.contains("imgTimer")) {
            timerEnabled = settings.getBoolean("imgTimer", false);
        }
        // ИКОНКИ ИНТЕРФЕЙСА
        iconChangeCam = findViewById(R.id.ic_changecam);
        iconFlash = findViewById(R.id.ic_flash);
        iconTimer = findViewById(R.id.ic_timer);
        iconPhoto = findViewById(R.id.ic_photo_b);
        iconClose = findViewById(R.id.ic_close);
        iconDone = findViewById(R.id.ic_done);
        // НАЗНАЧАЕМ КНОПКАМ ОБРАБОТЧИКИ
        int[] buttons = new int[] {R.id.btn_start, R.id.btn_flipCam, R.id.btn_timer, R.id.btn_flash, R.id.btn_ok, R.id.btn_cancel};
        // Every id in the array must exist in the layout, because the findViewById results are
        // used without a null check.
        for (int i : buttons) {
            findViewById(i).setOnClickListener(clickListener);
        }
        // СТАРТОВЫЙ ВИД ИНТЕРФЕЙСА (ЕСЛИ ТАЙМЕР ВКЛЮЧЕН)
        if (timerEnabled) {
            iconTimer.setImageResource(R.drawable.ic_timer_01);
        }
        // ЕСЛИ КАМЕРА ТОЛЬКО ОДНА, ТО СКРЫВАЕМ КНОПКУ СМЕНЫ КАМЕРЫ
        if (Camera.getNumberOfCameras() == 1) {
            findViewById(R.id.btn_flipCam).setVisibility(View.GONE);
        }
    }

    // В ПАУЗЕ ОСТАНАВЛИВАЕМ КАМЕРУ
    @Override
    protected void onPause() {
        super.onPause();
        // Sensor updates stop while paused; onResume enables them again on the same listener.
        orientationListener.disable();
        // Cancelling the Timer discards any pending countdown task, so it cannot act on a paused
        // screen.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        iloeHide();
        // The camera is released on every pause, and onResume opens it again.
        releaseCamera();
        // A capture that began before the pause cannot continue, so the activity ends cancelled.
        if (captureState > 0) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    // ОТКРЫВАEM КАМЕРУ
    @Override
    protected void onResume() {
        super.onResume();
        // The same rule applies on resume: once a capture has begun, coming back ends the activity
        // instead of reopening the camera.
        if (captureState > 0) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The listener is created once and kept across pauses; later it is only enabled and
        // disabled.
        if (orientationListener == null) {
            // ОПРЕДЕЛЕНИЕ НАПРАВЛЕНИЯ ОРИЕНТАЦИИ НА 360 ГРАДУСОВ
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                public void onOrientationChanged(int orientation) {
                    int o = rotation;
                    // The display size is read on every sensor event; s.x > s.y selects the
                    // landscape mapping, otherwise the portrait one is used.
                    WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    Display d = w != null ? w.getDefaultDisplay() : null;
                    if (d != null) {
                        Point s = new Point();
                        d.getSize(s);
                        if (s.x > s.y) {
                            // Landscape mapping: readings 225-314 give code 2, 135-224 give 4,
                            // 46-134 give 1, and 315-359 or 0-44 give 3. A reading of exactly 45
                            // leaves the code unchanged.
                            if (orientation < 315 && orientation >= 45) {
                                if (orientation >= 225) {
                                    if (rotation != 2) {
                                        rotation = 2;
                                    }
                                } else if (orientation >= 135) {
                                    if (rotation != 4) {
                                        rotation = 4;
                                    }
                                } else if (orientation > 45) {
                                    if (rotation != 1) {
                                        rotation = 1;
                                    }
                                }
                            } else if (rotation != 3) {
                                rotation = 3;
                            }
                        } else {
                            // Portrait mapping: readings 315-359 or 0-44 give 1, 225-314 give 3,
                            // 135-224 give 2, 46-134 give 4, and exactly 45 changes nothing. The
                            // listener reports -1 when the device lies flat, which lands on 1 here
                            // and on 3 in landscape. Example: in portrait, a reading of 270 sets
                            // code 3 and turns the icons to 90 degrees.
                            if (orientation >= 315 || orientation < 45) {
                                if (rotation != 1) {
                                    rotation = 1;
                                }
                            } else if (orientation >= 225) {
                                if (rotation != 3) {
                                    rotation = 3;
                                }
                            } else if (orientation >= 135) {
                                if (rotation != 2) {
                                    rotation = 2;
                                }
                            } else if (orientation > 45) {
                                if (rotation != 4) {
                                    rotation = 4;
                                }
                            }
                        }
                        // ЕСЛИ НАПРАВЛЕНИЕ ИЗМЕНИЛОСЬ
                        if (o != rotation) {
                            switch (rotation) {
                                case 1:
                                    // ПОВОРОТ НА 0 ГРАДУСОВ
                                    iconAngle = 0;
                                    rotateIcons(iconAngle);
                                    break;
                                case 2:
                                    // ПОВОРОТ НА 180 ГРАДУСОВ
                                    iconAngle = 180;
                                    rotateIcons(iconAngle);
                                    break;
                                case 3:
                                    // ПОВОРОТ НА 90 ГРАДУСОВ
                                    iconAngle = 90;
                                    rotateIcons(iconAngle);
                                    break;
                                case 4:
                                    // ПОВОРОТ НА -90 ГРАДУСОВ
                                    iconAngle = -90;
                                    rotateIcons(iconAngle);
                                    break;
                            }
                        }
                    }
                }
            };
        }
        // On devices that cannot detect orientation the listener stays disabled and the icons keep
        // their angle.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
        // The preferred facing is tried first and the other one as fallback; the finders also save
        // whichever facing they find. If neither exists, id is -1 and is still passed to
        // openCamera.
        int id;
        // ИЩЕМ КАМЕРУ С УЧЕТОМ СОХРАНЕННОГО ВЫБОРА
        if (frontCamera) {
            // ЕСЛИ ВЫБРАНА ПЕРЕДНЯЯ КАМЕРА
            if ((id = findFrontCamera()) < 0) {
                // ЕСЛИ ПЕРЕДНЯЯ КАМЕРА НЕДОСТУПНА, ТО ПЕРЕКЛЮЧАЕМСЯ НА ЗАДНЮЮ
                id = findBackCamera();
            }
        } else {
            // ЕСЛИ ЗАДНЯЯ КАМЕРА
            if ((id = findBackCamera()) < 0) {
                // ЕСЛИ ЗАДНЯЯ КАМЕРА НЕДОСТУПНА, ТО ПЕРЕКЛЮЧАЕМСЯ НА ПЕРЕДНЮЮ
                id = findFrontCamera();
            }
        }
        // ОТКРЫВАЕМ НАЙДЕННУЮ КАМЕРУ
        if (openCamera(id)) {
            // Failure to open shows a short message and ends the activity cancelled.
            Toast.makeText(iloeImg.this, getResources().getString(R.string.failOpenCam), Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // ОБНОВЛЯЕМ СПИСОК РЕЖИМОВ ВСПЫШКИ
        flashModes.clear();
        Camera.Parameters p = camera.getParameters();
        String flashMode = null;
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && p.getSupportedFlashModes() != null) {
            List<String> f = p.getSupportedFlashModes();
            if (f.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                flashModes.add(Camera.Parameters.FLASH_MODE_AUTO);
            }
            if (f.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                flashModes.add(Camera.Parameters.FLASH_MODE_TORCH);
            }
            if (f.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                flashModes.add(Camera.Parameters.FLASH_MODE_OFF);
            }
            if (f.contains(Camera.Parameters.FLASH_MODE_ON)) {
                flashModes.add(Camera.Parameters.FLASH_MODE_ON);
            }
            // A saved index beyond this camera's list falls back to 0, for example index 3 when
            // only auto and off are supported.
            if (flashIndex >= flashModes.size()) {
                flashIndex = 0;
            }
            // flashMode stays null when the camera offers no flash modes.
            if (flashModes.size() > 0) {
                flashMode = flashModes.get(flashIndex);
            }
        }
        // СОЗДАЕМ ПОВЕРХНОСТЬ КАМЕРЫ
        RelativeLayout l = findViewById(R.id.camera_preview);
        // The preview from an earlier resume is removed, so the container holds only the preview
        // bound to the newly opened camera.
        l.removeAllViews();
        // ДОБАВЛЯЕМ НА ЭКРАН
        preview = new CameraPreview(this, camera, flashMode, false, new FlashIconUpdater(this));
        l.addView(preview);
    }
}
