/*
 * Robolectric tests for the photo screen (iloeImg) and the video screen (iloeVideo), each started
 * for a result from the chat's attach panel. Setup registers two shadow cameras, resets the saved
 * camera choices, pairs the app with a Peer and opens the attach panel. open() clicks a panel
 * button, keeps the started intent in shot and builds the screen from that intent. file() then
 * reads the capture paths from that same intent. handBack() waits for the screen to finish and
 * feeds its result code back to the chat, where tests check the new bubble, the deleted files or
 * the frame relayed to the peer.
 */
package ru.obbeto.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

/** The photo and video screens, opened from the chat screen and handed back to it. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * The chat-side app. Every test drives it through its chat activity, and close() shuts it
     * down.
     */
    App app;
    /**
     * Second user paired in setup. After a capture is sent, tests wait on it for the frame the
     * server relays.
     */
    Peer peer;
    SharedPreferences settings;
    /**
     * Intent of the screen most recently started through open(). file() reads it, so file paths
     * always belong to the last screen opened.
     */
    Intent shot;

    @Before
    public void chat() throws Exception {
        // Id 0 faces back and id 1 faces front. The tests expect 0 with the default settings and 1
        // once the front camera is chosen.
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Gives the data directory 1000 blocks, all free and available, for any free-space check
        // the screens make.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        // The camera screens keep their choices in statics, so each test starts from saved defaults.
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("iloeSettings", 0);
        settings.edit().putBoolean("imgFront", false).putBoolean("imgTimer", false).putInt("imgFlash", 0)
                .putBoolean("viFront", false).putInt("viFlash", 0).putBoolean("viMute", false).commit();
        App.serve();
        App.grantPermissions();
        // The steps run in this order because the attach button is clicked only after pairing has
        // finished.
        app = App.agreed();
        peer = app.pair(R.id.female);
        app.click(R.id.attachBtn);
    }

    @After
    public void close() throws Exception {
        // Both are null-checked because setup can fail before either one is assigned.
        if (app != null) app.close();
        if (peer != null) peer.close();
    }

    private static void camera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Fails unless the click started exactly the expected activity class for a result. Returns
     * that activity after Robolectric's setup() has taken it through creation to the resumed
     * state.
     */
    private <T extends Activity> T open(int button, Class<T> screen) {
        app.click(button);
        shot = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), shot.getComponent().getClassName());
        return Robolectric.buildActivity(screen, shot).setup().get();
    }

    /**
     * Runs App.idle() after the click, so callers check state only after pending work has run.
     */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        App.idle();
    }

    /**
     * Passes the screen's own launch intent and a null data intent to the chat's result handler.
     * The chat must therefore find the capture paths in the intent it built, not in any returned
     * data. Waiting for isFinishing first ensures the result code has already been set.
     */
    private void handBack(Activity screen) throws Exception {
        App.await(() -> screen.isFinishing());
        shadowOf(app.activity).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
        App.idle();
    }

    /**
     * The extras used are "p" (photo), "v" (video) and "t" (thumbnail). A missing extra gives
     * null, and the caller then fails on its first use.
     */
    private File file(String extra) {
        return (File) shot.getSerializableExtra(extra);
    }

    private View lastRow() {
        LinearLayout chat = app.activity.findViewById(R.id.chatcontent);
        // With no rows, the index is -1 and getChildAt returns null. cancelDeletesThePhoto relies
        // on this.
        return chat.getChildAt(chat.getChildCount() - 1);
    }

    private static int icon(Activity screen, int id) {
        // The resource id the ImageView's drawable was inflated from, so icons can be compared by
        // id.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void photoButtonOpensTheSavedCamera() throws Exception {
        iloeImg screen = open(R.id.photoMsg, iloeImg.class);
        // Setup saved imgFront as false, so the back camera (id 0) opens.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        click(screen, R.id.btn_cancel);
        handBack(screen);
        // The preference changes while no camera screen is open, so the next open() has to read it
        // from settings.
        settings.edit().putBoolean("imgFront", true).commit();
        open(R.id.photoMsg, iloeImg.class);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    @Config(qualifiers = "land")
    public void theLandscapePreviewKeepsTheCameraRatioInsideTheScreen() throws Exception {
        iloeImg screen = open(R.id.photoMsg, iloeImg.class);
        // The CameraPreview is the first child of the camera_preview container. surfaceCreated is
        // called directly here.
        CameraPreview preview = (CameraPreview) ((ViewGroup) screen.findViewById(R.id.camera_preview)).getChildAt(0);
        preview.surfaceCreated(preview.getHolder());
        Display display = screen.getWindowManager().getDefaultDisplay();
        ViewGroup.LayoutParams size = preview.getLayoutParams();
        assertTrue(display.getWidth() > display.getHeight());
        // Landscape layout must stay wider than tall and fit inside the display in both
        // dimensions.
        assertTrue(size.width > size.height && size.width <= display.getWidth() && size.height <= display.getHeight());
        Camera.Size camera = preview.getVideoSize();
        // Aspect ratios must match within 0.01. For a 640x480 camera (1.333), an 800x600 preview
        // passes and an 800x480 one (1.667) fails.
        assertEquals((float) camera.width / camera.height, (float) size.width / size.height, 0.01f);
    }

    @Test
    public void timerButtonTurnsTheCountdownOnAndOffAndIsRemembered() throws Exception {
        iloeImg screen = open(R.id.photoMsg, iloeImg.class);
        click(screen, R.id.btn_timer);
        // The toggle is written to settings at once, before the screen closes.
        assertTrue(settings.getBoolean("imgTimer", false));
        click(screen, R.id.btn_cancel);
        handBack(screen);
        screen = open(R.id.photoMsg, iloeImg.class);
        // The reopened screen shows the timer as on, read back from the saved preference.
        assertEquals(R.drawable.ic_timer_01, icon(screen, R.id.ic_timer));
        click(screen, R.id.btn_timer);
        assertFalse(settings.getBoolean("imgTimer", true));
        assertEquals(R.drawable.ic_timer_off, icon(screen, R.id.ic_timer));
        // With the timer now off, the shutter shoots at once: no countdown view appears and the
        // result is already OK.
        click(screen, R.id.btn_start);
        assertEquals(View.GONE, screen.findViewById(R.id.timer_go).getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void flashButtonCyclesTheModesTheCameraOffers() throws Exception {
        // The shadow camera keeps one Parameters per id, shared with the screen's camera.
        Camera.Parameters offered = Camera.open(0).getParameters();
        // Only OFF and TORCH are offered, so each click must move to the next offered mode.
        shadowOf(offered).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        iloeImg screen = open(R.id.photoMsg, iloeImg.class);
        click(screen, R.id.btn_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, offered.getFlashMode());
        click(screen, R.id.btn_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, offered.getFlashMode());
        // A default of -1 makes a missing key fail instead of passing as 0.
        assertEquals(0, settings.getInt("imgFlash", -1));
    }

    @Test
    public void flipChangesCamera() throws Exception {
        iloeImg screen = open(R.id.photoMsg, iloeImg.class);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        click(screen, R.id.btn_flipCam);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(settings.getBoolean("imgFront", false));
        // The shutter stays visible after flipping, so the screen is ready to shoot with the new
        // camera.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_start).getVisibility());
    }

    @Test
    public void shutterSavesTheJpegAndOkAddsAPhotoBubble() throws Exception {
        iloeImg screen = open(R.id.photoMsg, iloeImg.class);
        click(screen, R.id.btn_start);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        byte[] jpeg = Files.readAllBytes(file("p").toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, which proves real JPEG bytes were written
        // to the "p" path.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        handBack(screen);
        assertNotNull(lastRow().findViewById(R.id.iloePhoto));
        // Waits up to Peer.TIMEOUT_MS for the peer to get a frame with s=6 and i=1. The server
        // sends that frame after a type 1 upload.
        peer.next("s", "6", "i", "1");
    }

    @Test
    public void shutterWithTheCountdownSavesAfterIt() throws Exception {
        settings.edit().putBoolean("imgTimer", true).commit();
        iloeImg screen = open(R.id.photoMsg, iloeImg.class);
        click(screen, R.id.btn_start);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.timer_go).getVisibility());
        // Right after the shutter, the countdown is running and nothing is saved yet.
        assertFalse(file("p").exists());
        // Polls until the countdown ends and the photo has bytes.
        App.await(() -> file("p").length() > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void cancelDeletesThePhoto() throws Exception {
        iloeImg screen = open(R.id.photoMsg, iloeImg.class);
        // A file in the path, so the deletion shows.
        Files.write(file("p").toPath(), new byte[1]);
        click(screen, R.id.btn_cancel);
        handBack(screen);
        assertFalse(file("p").exists());
        // Cancel leaves the chat without a new row.
        assertNull(lastRow());
    }

    /**
     * Opens the video screen and starts recording. The shadow recorder writes nothing, so the test
     * writes the file and the frame the thumbnail is read from.
     */
    private iloeVideo videoScreen() throws Exception {
        iloeVideo screen = open(R.id.videoMsg, iloeVideo.class);
        String path = file("v").getAbsolutePath();
        // Written before recording starts, so the file exists under the "v" path whatever the
        // recorder does.
        Files.write(file("v").toPath(), new byte[] {0, 0, 0, 24});
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // The frame sits at 1,500,000 µs, which is half of the 3000 ms duration set above.
        ShadowMediaMetadataRetriever.addFrame(path, 1500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        click(screen, R.id.btn_start);
        // Recording hides the start button. The progress view must exist while recording runs.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_start).getVisibility());
        assertNotNull(screen.findViewById(R.id.progress));
        return screen;
    }

    private void stop(iloeVideo screen) throws Exception {
        // Waits until the stop button appears, because clicking it earlier would have no visible
        // effect.
        App.await(() -> screen.findViewById(R.id.btn_stop).getVisibility() == View.VISIBLE);
        click(screen, R.id.btn_stop);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_ok).getVisibility());
        // Stopping must produce the thumbnail under the "t" path before OK is offered.
        assertTrue(file("t").length() > 0);
    }

    private void sendVideo() throws Exception {
        iloeVideo screen = videoScreen();
        stop(screen);
        click(screen, R.id.btn_ok);
        handBack(screen);
        // After OK and the hand-back, the chat's last row is a video bubble.
        assertNotNull(lastRow().findViewById(R.id.iloeVideo));
    }

    @Test
    public void stopEndsTheRecordingAndOkAddsAVideoBubble() throws Exception {
        sendVideo();
        // The frame the peer expects after a type 2 (video) upload.
        peer.next("s", "6", "i", "2");
    }

    @Test
    public void theTimeoutEndsTheRecordingAfterThreeSeconds() throws Exception {
        iloeVideo screen = videoScreen();
        long start = System.currentTimeMillis();
        // The timeout writes the thumbnail on its timer thread, after it posts the panel.
        App.await(() -> screen.findViewById(R.id.btn_ok).getVisibility() == View.VISIBLE && file("t").length() > 0);
        // The bound of 2500 ms leaves margin under the three-second timeout for timer jitter.
        assertTrue(System.currentTimeMillis() - start >= 2500);
        // The timeout path hides the stop button just as a manual stop would.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_stop).getVisibility());
    }

    @Test
    public void cancelDeletesTheVideoAndItsThumbnail() throws Exception {
        iloeVideo screen = videoScreen();
        stop(screen);
        click(screen, R.id.btn_cancel);
        handBack(screen);
        // Cancel removes both the video and its thumbnail.
        assertFalse(file("v").exists());
        assertFalse(file("t").exists());
    }

    @Test
    public void ownVideoPlaysOnceAndBecomesTheSpentLabel() throws Exception {
        sendVideo();
        View play = lastRow().findViewById(R.id.playVi);
        // The play control appears on the sender's own bubble only after it has loaded.
        App.await(() -> play.getVisibility() == View.VISIBLE);
        assertFalse(app.screen().contains(app.text(R.string.viBoom)));
        assertTrue(file("v").exists());
        play.performClick();
        App.idle();
        Intent played = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(iloePlay.class.getName(), played.getComponent().getClassName());
        // The player gets the local file path as its "url" extra.
        assertEquals(file("v").getAbsolutePath(), played.getStringExtra("url"));
        iloePlay player = Robolectric.buildActivity(iloePlay.class, played).setup().get();
        VideoView view = player.findViewById(R.id.iloePlayVi);
        // Completion is triggered by hand with a null player, because nothing actually plays under
        // Robolectric.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        handBack(player);
        // After one full play the bubble shows the spent label and the local file is removed.
        assertTrue(app.screen().contains(app.text(R.string.viBoom)));
        assertFalse(file("v").exists());
    }
}
