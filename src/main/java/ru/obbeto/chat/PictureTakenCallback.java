/*
 * Turns captured image bytes into a bitmap sized to the screen, rotates it by an angle picked from
 * the activity's rotation value and the static frontCamera flag, and saves it through the
 * activity. The result is OK only when saving succeeds; null data or a failed save gives a
 * cancelled result, and the activity finishes in every case.
 */
package ru.obbeto.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.DisplayMetrics;

/**
 * PictureTakenCallback final class to decode and rotate the taken picture and pass it to the activity
 */
final class PictureTakenCallback implements Camera.PictureCallback {
    /**
     * Activity that receives the picture
     */
    private final iloeImg context;

    /**
     * Picture Callback class
     * @param context Activity context
     */
    PictureTakenCallback(iloeImg context) {
        this.context = context;
    }

    /**
     * on taken picture
     * @param data byte data of the image
     * @param camera camera that took the picture
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        if (data != null) {
            // The angle stays 0 for any orientation value outside 1 to 4, and for value 3 on the
            // back camera.
            int rotation = 0;
            int orientation = context.rotation;
            if (iloeImg.frontCamera) {
                // Values 1 and 2 map to opposite angles for the two cameras (front 270 and 90,
                // back 90 and 270), while 4 gives 180 for both.
                switch (orientation) {
                    case 1:
                        rotation = 270;
                        break;
                    case 2:
                        rotation = 90;
                        break;
                    case 3:
                        rotation = 0;
                        break;
                    case 4:
                        rotation = 180;
                        break;
                }
            } else {
                switch (orientation) {
                    case 1:
                        rotation = 90;
                        break;
                    case 2:
                        rotation = 270;
                        break;
                    case 4:
                        rotation = 180;
                        break;
                }
            }
            DisplayMetrics dm = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The shorter screen side bounds both dimensions; for example, a 1080×2340 screen
            // gives a maxSize of 1080.
            int maxSize = Math.min(dm.widthPixels, dm.heightPixels);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode only fills in the image's width and height without allocating
            // pixels; calculateInSampleSize then picks a subsampling factor from them, and the
            // second decode, with bounds-only off, builds the reduced bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = ChatHelper.calculateInSampleSize(options, maxSize, maxSize);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            bitmap = iloeImg.rotateBitmap(iloeImg.frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK, rotation, bitmap);
            if (context.saveBitmap(bitmap)) {
                context.setResult(Activity.RESULT_OK);
            } else {
                context.setResult(Activity.RESULT_CANCELED);
            }
        } else {
            context.setResult(Activity.RESULT_CANCELED);
        }
        // finish runs on every path, so the screen closes after a single picture whatever the
        // result.
        context.finish();
    }

}
