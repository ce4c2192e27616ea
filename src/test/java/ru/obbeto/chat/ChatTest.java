/*
 * Drives the app under Robolectric against a local chat server started in setup, with a raw Peer
 * client as the other user, so that both sides of the protocol can be checked. Setup starts the
 * server, grants permissions, declares a camera and registers ample storage; teardown closes the
 * app and every peer collected in the shared list. Helpers pair or join a peer, pick popup menu
 * items, and fake camera results by writing bytes into the files named by the app's intent. An
 * AES/CBC helper keyed with the peer's chat key decrypts files fetched from the server and
 * encrypts files uploaded as the peer.
 */
package ru.obbeto.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.ByteString;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import ru.obbeto.chat.server.ChatServer;

/** The chat as a new user tries it, with a raw client as the second user. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Base address for the plain HTTP calls in fetched and upload, which reach the server's /file/
     * and /upload paths directly rather than through the app.
     */
    private static final String HOST = "https://localhost:8443";
    /**
     * Only compared byte for byte after capture, fetch and the player's file, so nothing in the
     * round trip needs a playable video.
     */
    private static final byte[] VIDEO = "not really a video, but bytes to carry".getBytes();
    /**
     * Kept from setup so tests can ask it for the captcha answer, cut a user's connection or push
     * a message to the app.
     */
    private ChatServer server;
    private App app;
    /**
     * Every Peer made by pair or joined is added here, so teardown closes it even when a test
     * fails before its end.
     */
    private final List<Peer> peers = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = App.serve();
        App.grantPermissions();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Registers 100000 total, free and available blocks so storage checks pass; the no-space
        // test overrides this with zero free blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
    }

    @After
    public void close() throws Exception {
        // Tests that close the app themselves set the field to null so it is not closed twice
        // here.
        if (app != null) app.close();
        for (Peer peer : peers) peer.close();
        Thread.sleep(200);
    }

    @Test
    public void eachGenderButtonSearchesAndPairs() throws Exception {
        // Each pass launches afresh, pairs through one button and closes, so the second button is
        // tried from a clean start.
        for (int button : new int[] {R.id.female, R.id.male}) {
            pair(button);
            app.close();
            app = null;
        }
    }

    @Test
    public void privateRoomWaitsShowingTheKeyAndPairs() throws Exception {
        app = App.agreed();
        app.click(R.id.moreStart);
        menu(app.text(R.string.menuRoom));
        // The random suffix keeps the room unique per run, and the mixed case shows that the app
        // displays and joins with the lowercased key.
        String key = "Tulip" + hex();
        ((EditText) app.activity.findViewById(R.id.skey)).setText(key);
        app.click(app.text(R.string.goButton));
        app.awaitText(String.format(app.text(R.string.yourKey), key.toLowerCase()));
        assertTrue(app.screen().contains(app.text(R.string.wait)));
        // A second raw client joins the same lowercased key; this passes only if the server pairs
        // it with the waiting app.
        joined(key.toLowerCase());
    }

    @Test
    public void compassShakeGatesTheConnect() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(compass);
        // Shaking and steady readings, the tap after the first; then a magnetometer that sends none.
        for (Boolean shake : new Boolean[] {true, false, null}) {
            app = App.agreed();
            for (int i = 0; shake != null && i < 20; i++) {
                // A shaking pass alternates x between 30 and 70 on odd readings, for example 30,
                // 70, 30; a steady pass stays at 30 throughout.
                float x = shake && i % 2 == 1 ? 70 : 30;
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(compass).setValues(new float[] {x, -10, 40}).setTimestamp(i).build());
                // The tap comes right after the first reading, so the other 19 readings arrive
                // while the connect waits on the sensor.
                if (i == 0) app.click(R.id.female);
            }
            if (shake == null) {
                app.click(R.id.female);
                // The retries 2 s apart end on screen 15.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            }
            // Shaking and a silent magnetometer both end on the notsuText screen; only steady
            // readings reach the search screen.
            app.awaitText(app.text(shake == null || shake ? R.string.notsuText : R.string.search));
            app.close();
            app = null;
        }
    }

    @Test
    public void textGoesBothWaysAndPeerTypingShows() throws Exception {
        Peer peer = pair(R.id.female);
        ((EditText) app.activity.findViewById(R.id.msgText)).setText("hello there");
        // This message is awaited before the send tap, so it is caused by entering the text, not
        // by sending it.
        peer.next("s", "5", "a", "1");
        app.click(R.id.sendbtn);
        assertEquals("hello there", peer.text());
        peer.sendText("hi, stranger");
        app.awaitText("hi, stranger");
        // Typing levels 1 and 5 show act01 and act05; level 0 must clear the shown notice.
        peer.typing(1);
        app.awaitText(app.text(R.string.act01));
        peer.typing(5);
        app.awaitText(app.text(R.string.act05));
        peer.typing(0);
        App.await(() -> !app.screen().contains(app.text(R.string.act05)));
    }

    @Test
    public void undecryptableTextIsDropped() throws Exception {
        Peer peer = pair(R.id.male);
        String forged;
        // A wrong key passes the padding check about once in 256, and such a text opens: draw another.
        do forged = Peer.encrypt(hex(), "forged"); while (Peer.decrypt(peer.chatKey, forged) != null);
        // Sends one text that fails to decrypt and one that is not base64, then a real one; the
        // real text showing proves the two earlier ones were already handled.
        peer.send("l", "2", "t", forged);
        peer.send("l", "2", "t", "not even base64 !");
        peer.sendText("genuine");
        app.awaitText("genuine");
        assertFalse(app.screen().contains("forged"));
        // Exactly one bubble, so neither bad text left an empty or garbled entry.
        assertEquals(1, ((ViewGroup) app.activity.findViewById(R.id.chatcontent)).getChildCount());
    }

    @Test
    public void audioMessageRecordsSendsArrivesAndPlaysOnce() throws Exception {
        Peer peer = pair(R.id.female);
        // Tapping send with an empty message field starts the recorder whose output path is
        // written below.
        app.click(R.id.sendbtn);
        byte[] recorded = "recorded voice".getBytes();
        // What the microphone would have written.
        Files.write(new File(shadowOf(app.activity.recorder).getOutputPath()).toPath(), recorded);
        // The wait and the idle let a measurable span pass on the main looper before the stop tap.
        Thread.sleep(350);
        App.idle();
        app.click(app.text(R.string.stopButton));
        app.click(app.text(R.string.sendButton));
        JSONObject sent = peer.next("s", "6", "i", "3");
        // The length travels in seconds, as the peer plays it.
        assertTrue(Integer.parseInt(sent.getString("v")) < 5);
        // The uploaded file, fetched by its name r and decrypted with the chat key and the id h,
        // must equal the recorded bytes.
        assertArrayEquals(recorded, fetched(peer, sent.getString("r"), sent.getString("h")));

        final byte[] voice = "the peer's voice".getBytes();
        // The peer's audio upload carries d of 3, which the app shows as 00:03.
        upload(peer, "3", voice, null, "p", "13579", "d", "3");
        app.awaitText("00:03");
        // Playback reports a 3000 ms length, matching the 3 s the peer declared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        LinearLayout content = (LinearLayout) app.activity.findViewById(R.id.chatcontent);
        // The bubble is the parent of the audio label in the last chat entry, the one just
        // received.
        View bubble = (View) content.getChildAt(content.getChildCount() - 1).findViewById(R.id.audioT).getParent();
        bubble.performClick();
        // Playback works from a decrypted copy in the files directory, which holds finds by its
        // exact bytes.
        App.await(() -> holds(voice));
        peer.next("s", "5", "a", "8");
        // Idling 4 s runs past the 3 s length, after which the bubble is spent: no click listener
        // and no decrypted copy left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        app.awaitText(app.text(R.string.auBoom));
        assertFalse(bubble.hasOnClickListeners());
        assertFalse(holds(voice));
    }

    @Test
    public void photoUploadsArrivesCountsDownAndIsSpent() throws Exception {
        Peer peer = pair(R.id.male);
        byte[] jpeg = jpeg();
        // A photo capture writes the JPEG into the file under the intent's p extra.
        capture(R.id.photoMsg, iloeImg.class, jpeg, null);
        JSONObject sent = peer.next("s", "6", "i", "1");
        assertArrayEquals(jpeg, fetched(peer, sent.getString("r"), sent.getString("h")));

        upload(peer, "1", jpeg, null);
        final LinearLayout content = (LinearLayout) app.activity.findViewById(R.id.chatcontent);
        // Two entries: the app's own photo and the one the peer sent back.
        App.await(() -> content.getChildCount() == 2);
        final TextView mine = (TextView) content.getChildAt(0).findViewById(R.id.boom);
        final TextView theirs = (TextView) content.getChildAt(1).findViewById(R.id.boom);
        // The app's own photo shows a countdown starting at 19, while the received photo only has
        // to show some countdown text.
        App.await(() -> mine.getText().toString().equals("19") && theirs.getText().length() > 0);
        // Both photos get 25 s of wall time to run out, polled every 200 ms.
        long end = System.currentTimeMillis() + 25000;
        // Splitting with limit -1 yields one more piece than occurrences, so a length of 3 means
        // phBoom shows twice, once per photo.
        while (app.screen().split(app.text(R.string.phBoom), -1).length < 3) {
            assertTrue("photos not spent", System.currentTimeMillis() < end);
            Thread.sleep(200);
            App.idle();
        }
    }

    @Test
    public void videoUploadsArrivesPlaysAndIsSpent() throws Exception {
        Peer peer = pair(R.id.female);
        byte[] thumb = jpeg();
        capture(R.id.videoMsg, iloeVideo.class, VIDEO, thumb);
        JSONObject sent = peer.next("s", "6", "i", "2");
        assertArrayEquals(VIDEO, fetched(peer, sent.getString("r"), sent.getString("h")));
        // The thumbnail is stored under the video's name plus t and is opened with the p id
        // instead of h.
        assertArrayEquals(thumb, fetched(peer, sent.getString("r") + "t", sent.getString("p")));

        upload(peer, "2", VIDEO, thumb);
        final LinearLayout content = (LinearLayout) app.activity.findViewById(R.id.chatcontent);
        App.await(() -> content.getChildCount() == 2);
        content.getChildAt(1).findViewById(R.id.playVi).performClick();
        ShadowActivity.IntentForResult player = awaitStarted(iloePlay.class);
        // The player is handed the path of a decrypted local copy, which must hold the original
        // bytes.
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(player.intent.getStringExtra("url")).toPath()));
        peer.next("s", "5", "a", "6");
        // Returning OK from the player spends the video: the spent text shows and the local copy
        // is deleted.
        shadowOf(app.activity).receiveResult(player.intent, Activity.RESULT_OK, null);
        app.awaitText(app.text(R.string.viBoom));
        assertFalse(new File(player.intent.getStringExtra("url")).exists());
    }

    @Test
    public void noSpaceForAVideoDropsIt() throws Exception {
        Peer peer = pair(R.id.male);
        // Zero free and available blocks make both the outgoing and the incoming video fail the
        // space check.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 0, 0);
        Intent capture = capture(R.id.videoMsg, iloeVideo.class, VIDEO, jpeg());
        assertEquals(app.text(R.string.noSpace), ShadowToast.getTextOfLatestToast());
        // The captured video file under v is deleted rather than kept.
        assertFalse(((File) capture.getSerializableExtra("v")).exists());
        // Clearing the toast makes the next wait see only the toast raised by the incoming video.
        ShadowToast.reset();
        upload(peer, "2", VIDEO, jpeg());
        App.await(() -> app.text(R.string.noSpace).equals(ShadowToast.getTextOfLatestToast()));
        // Neither video produced a chat entry.
        assertEquals(0, ((ViewGroup) app.activity.findViewById(R.id.chatcontent)).getChildCount());
    }

    @Test
    public void botReportShowsCaptchaRefreshesOnWrongAnswerAndPasses() throws Exception {
        Peer peer = pair(R.id.female);
        app.click(R.id.moreChat);
        menu(app.text(R.string.findBot));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final ImageView image = (ImageView) dialog.findViewById(R.id.imageCaptcha);
        // The captcha image loads asynchronously; the first drawable is kept so a refresh can be
        // detected by identity.
        App.await(() -> image.getDrawable() != null);
        final Object first = image.getDrawable();
        EditText answer = (EditText) dialog.findViewById(R.id.textCaptcha);
        answer.setText("wrong");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final TextView status = (TextView) dialog.findViewById(R.id.descCaptcha);
        // A wrong answer must both show the retry text and swap in a new image.
        App.await(() -> status.getText().toString().equals(app.text(R.string.tryCap)) && image.getDrawable() != first);
        answer.setText(server.captchaAnswer().toLowerCase());
        // Editing the answer puts the status back to its default text before anything is
        // submitted.
        assertEquals(app.text(R.string.engLang), status.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.awaitText(app.text(R.string.botRequest));
        assertFalse(dialog.isShowing());
        // Passing the captcha also notifies the peer, who must receive this message.
        peer.next("s", "13");
    }

    @Test
    public void sessionKeyDialogShowsTheKey() throws Exception {
        Peer peer = pair(R.id.male);
        app.click(R.id.moreChat);
        menu(app.text(R.string.sessionKey));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows the peer's chat key in upper case.
        assertEquals(peer.chatKey.toUpperCase(), ((TextView) dialog.findViewById(R.id.session)).getText().toString());
    }

    @Test
    public void colourSchemeRecoloursAndIsKept() throws Exception {
        pair(R.id.female);
        say("first");
        app.click(R.id.moreChat);
        menu(app.text(R.string.colorScheme));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup grid = (ViewGroup) dialog.findViewById(R.id.grid);
        // The grid's last swatch is used; its tag holds a colour string, and the assertion below
        // guarantees that choosing it changes the bubble.
        View swatch = grid.getChildAt(grid.getChildCount() - 1);
        int colour = Color.parseColor(String.valueOf(swatch.getTag()));
        assertTrue(colour != bubbleColour());
        swatch.performClick();
        // The swatch's second child is the selection mark that becomes visible.
        assertEquals(View.VISIBLE, ((ViewGroup) swatch).getChildAt(1).getVisibility());
        assertEquals(colour, bubbleColour());
        app.close();
        app = null;
        // A fresh launch and new pairing still paint bubbles in the chosen colour, so the choice
        // is stored, not just applied to open views.
        pair(R.id.male);
        say("second");
        assertEquals(colour, bubbleColour());
    }

    @Test
    public void leavingAndAPeerLeavingShowTheirScreens() throws Exception {
        Peer first = pair(R.id.female);
        first.leave();
        app.awaitText(app.text(R.string.pLeave));
        // From the peer-left screen, new chat goes straight back to searching.
        app.click(app.text(R.string.newChat));
        app.awaitText(app.text(R.string.search));
        // A null key makes the second peer join the open search rather than a room.
        Peer second = joined(null);
        app.click(app.text(R.string.leaveButton));
        app.awaitText(app.text(R.string.uLeave));
        // Leaving tells the paired peer, which must receive this message.
        second.next("s", "9");
    }

    @Test
    public void secretPanelStartsCallScreensOnBothSidesAndTheChatComesBack() throws Exception {
        Peer peer = pair(R.id.male);
        awaitView(R.id.talk);
        // The four arrays line up by index: button, expected call screen, and the value the peer
        // receives for it.
        int[] buttons = {R.id.talk, R.id.call, R.id.cast, R.id.watch};
        Class<?>[] screens = {iloeTalk.class, iloeCam.class, iloeCast.class, iloeWatch.class};
        String[] theirs = {"1", "5", "2", "3"};
        for (int i = 0; i < buttons.length; i++) {
            app.click(buttons[i]);
            ShadowActivity.IntentForResult call = awaitStarted(screens[i]);
            peer.next("s", "15", "a", theirs[i]);
            // The secret panel hides while a call screen is open.
            assertEquals(View.INVISIBLE, app.activity.findViewById(R.id.secretPanel).getVisibility());
            // The peer sends a message and a text while the call screen is up; the text must show
            // once the screen returns, with the panel visible again.
            peer.send("l", "1", "s", "6");
            peer.sendText("back " + i);
            Thread.sleep(100);
            shadowOf(app.activity).receiveResult(call.intent, Activity.RESULT_CANCELED, null);
            app.awaitText("back " + i);
            assertEquals(View.VISIBLE, app.activity.findViewById(R.id.secretPanel).getVisibility());
        }
    }

    @Test
    public void lostConnectionReconnectsAndAFailedUploadLeavesNothing() throws Exception {
        Peer peer = pair(R.id.female);
        // Cutting the app's user on the server triggers the first reconnect attempt, shown with
        // the counter 1.
        server.cut(ChatHelper.getUserId());
        app.awaitText(String.format(app.text(R.string.reConnectSearch), "1"));
        // The server has dropped the user once it tells the peer, so the upload below is refused.
        peer.next("s", "0", "a", "2");

        capture(R.id.photoMsg, iloeImg.class, jpeg(), null);
        final LinearLayout content = (LinearLayout) app.activity.findViewById(R.id.chatcontent);
        // Once the upload is refused, the encrypted copy waiting for upload is removed from the
        // files directory.
        App.await(() -> cacheFiles().length == 0);
        Thread.sleep(300);
        App.idle();
        // The photo entry stays but never gets a countdown.
        assertEquals("", ((TextView) content.getChildAt(0).findViewById(R.id.boom)).getText().toString());

        // Two more seconds of main looper time let the reconnect reach the search screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        app.awaitText(app.text(R.string.search));
    }

    @Test
    public void aTappedVideoWhoseDownloadFailsStillOpensThePlayerAndIsSpent() throws Exception {
        Peer peer = pair(R.id.female);
        // A video notice naming a file the server lacks, with random ids, so the download on tap
        // fails.
        server.push(ChatHelper.getUserId(), "s", "6", "i", "2", "r", "gone", "h", hex(), "p", hex(), "b", "10");
        final LinearLayout content = (LinearLayout) app.activity.findViewById(R.id.chatcontent);
        App.await(() -> content.getChildCount() == 1);
        content.getChildAt(0).findViewById(R.id.playVi).performClick();
        // The tap is reported to the peer even though the download then fails.
        peer.next("s", "5", "a", "7");
        ShadowActivity.IntentForResult player = awaitStarted(iloePlay.class);
        peer.next("s", "5", "a", "6");
        shadowOf(app.activity).receiveResult(player.intent, Activity.RESULT_OK, null);
        app.awaitText(app.text(R.string.viBoom));
        peer.next("s", "5", "a", "0");
        // After the spent video, the app's wait state is back to 0.
        assertEquals(0, app.activity.waitState);
    }

    /** Launches, taps a gender button and pairs with a fresh raw client. */
    private Peer pair(int button) throws Exception {
        app = App.agreed();
        Peer peer = app.pair(button);
        peers.add(peer);
        return peer;
    }

    /**
     * Joins with the room key, or the open search when null, then waits until both the peer sees
     * the pairing and the app shows the message field.
     */
    private Peer joined(String key) throws Exception {
        Peer peer = new Peer();
        peers.add(peer);
        peer.join(key);
        peer.paired();
        awaitView(R.id.msgText);
        return peer;
    }

    private void say(String text) {
        ((EditText) app.activity.findViewById(R.id.msgText)).setText(text);
        app.click(R.id.sendbtn);
    }

    /**
     * Reads the colour of the last bubble's shape layer, which the colour-scheme test compares
     * before and after choosing a swatch.
     */
    private int bubbleColour() {
        LinearLayout content = (LinearLayout) app.activity.findViewById(R.id.chatcontent);
        TextView msg = (TextView) content.getChildAt(content.getChildCount() - 1).findViewById(R.id.msg);
        GradientDrawable shape = (GradientDrawable) ((LayerDrawable) msg.getBackground()).findDrawableByLayerId(R.id.shape_id);
        return shape.getColor().getDefaultColor();
    }

    private void awaitView(final int id) throws Exception {
        // Waits until the view both exists and is on screen, since an id can resolve while its
        // screen is still hidden.
        App.await(() -> app.activity.findViewById(id) != null && app.activity.findViewById(id).isShown());
    }

    private ShadowActivity.IntentForResult awaitStarted(Class<?> screen) throws Exception {
        final ShadowActivity shadow = shadowOf(app.activity);
        // Waits for a started-for-result activity, consumes it, and fails unless it targets the
        // expected screen class.
        App.await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Clicks the shown popup menu's item of that title. */
    private void menu(String title) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the list itself or a group whose first child is the list.
        ListView list = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                App.idle();
                return;
            }
        }
        // Fails loudly when no item matches, rather than leaving the test waiting on a screen that
        // never comes.
        throw new AssertionError("no menu item " + title);
    }

    /** Opens the camera screen by its button and returns what it would have shot into the files it was given. */
    private Intent capture(int button, Class<?> screen, byte[] file, byte[] thumb) throws Exception {
        app.click(R.id.attachBtn);
        app.click(button);
        Intent capture = awaitStarted(screen).intent;
        // Photos go into the file under p; videos into the file under v, with their thumbnail into
        // the one under t.
        Files.write(((File) capture.getSerializableExtra(thumb == null ? "p" : "v")).toPath(), file);
        if (thumb != null) Files.write(((File) capture.getSerializableExtra("t")).toPath(), thumb);
        // Delivering OK back to the app is what makes it encrypt and upload the written files.
        shadowOf(app.activity).receiveResult(capture, Activity.RESULT_OK, null);
        App.idle();
        return capture;
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 40 by 30 bitmap compressed at quality 90 yields real JPEG bytes, which the
        // capture and upload round trips compare exactly.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The app's encrypted copies waiting for upload carry no type suffix. */
    private File[] cacheFiles() {
        return app.activity.getFilesDir().listFiles((dir, name) -> name.startsWith("iloe_") && !name.contains("."));
    }

    private boolean holds(byte[] bytes) throws IOException {
        // Scans every file in the app's files directory for an exact byte match, so it finds a
        // decrypted copy whatever its name.
        for (File file : app.activity.getFilesDir().listFiles()) {
            if (Arrays.equals(bytes, Files.readAllBytes(file.toPath()))) return true;
        }
        return false;
    }

    private static String hex() {
        // A UUID without dashes is 32 hex digits, that is 16 bytes, the size of both an AES-128
        // key and a CBC IV.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Runs AES in CBC mode with PKCS5 padding, taking the key and the per-file id as hex and using
     * the id as the IV.
     */
    private static byte[] crypt(int mode, String key, String id, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(ByteString.decodeHex(key).toByteArray(), "AES"),
                new IvParameterSpec(ByteString.decodeHex(id).toByteArray()));
        return cipher.doFinal(data);
    }

    /** What the peer gets from the file the app sent: fetched by name and opened with the file id. */
    private static byte[] fetched(Peer peer, String name, String id) throws Exception {
        // Fetches the stored file over HTTP without the app, expects 200, and decrypts the body
        // with the peer's chat key.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(HOST + "/file/" + name).build()).execute()) {
            assertEquals(200, response.code());
            return crypt(Cipher.DECRYPT_MODE, peer.chatKey, id, response.body().bytes());
        }
    }

    /** Uploads as the peer, sealed with its chat key, which makes the server tell the app of the file. */
    private static void upload(Peer peer, String type, byte[] file, byte[] thumb, String... fields) throws Exception {
        MediaType octets = MediaType.parse("application/octet-stream");
        String id = hex();
        String thumbId = hex();
        // Identifies the peer by u and x from its hello, names the type in t, and sends the file
        // id in v with the encrypted file in f.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("i", peer.hello.getString("u")).addFormDataPart("x", peer.hello.getString("x"))
                .addFormDataPart("t", type).addFormDataPart("v", id)
                .addFormDataPart("f", "f", RequestBody.create(octets, crypt(Cipher.ENCRYPT_MODE, peer.chatKey, id, file)));
        if (thumb != null) {
            // A thumbnail gets its own id in u and its encrypted bytes in e.
            body.addFormDataPart("u", thumbId)
                    .addFormDataPart("e", "e", RequestBody.create(octets, crypt(Cipher.ENCRYPT_MODE, peer.chatKey, thumbId, thumb)));
        }
        // Extra fields come as name and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) body.addFormDataPart(fields[i], fields[i + 1]);
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(HOST + "/upload").post(body.build()).build()).execute()) {
            assertEquals(200, response.code());
        }
    }
}
