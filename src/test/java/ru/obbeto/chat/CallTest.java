/*
 * Robolectric tests of the four call screens iloeApp starts, plus iloeLay's placement rule. Each
 * test pairs the app with a Peer through the shared ChatServer. open then takes the intent iloeApp
 * started and builds that screen from it. signal plays the other side, sending frames with
 * peer.send and waiting for the app's frames with expect until the screen reports ready. Endings
 * are checked by the finishing flag, the result code and the quit extra, and back hands that
 * result to iloeApp.
 */
package ru.obbeto.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowView;

import ru.obbeto.chat.server.ChatServer;

/** The call screens as iloeApp opens them, with a raw client playing the other side of the call. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * A minimal session description with audio, video and data-channel sections. It is sealed and
     * sent as the peer's offer or answer.
     */
    private static final String SDP = "v=0\r\no=- 0 0 IN IP4 localhost\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\n"
            + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:application\r\n";
    private ChatServer server;
    private App app;
    private Peer peer;
    private Intent call;
    /**
     * The call screen's controller, kept so closeScreen can take it to destroy in back and after
     * each test.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void start() throws Exception {
        // The service is shared by all tests in the JVM; app and peer are created fresh in each
        // test.
        server = App.serve();
        // Camera and audio permissions are granted before any screen starts.
        App.grantPermissions();
        // iloeTalk pulses forever; Robolectric's own stepping of view animations would keep idle() busy.
        ShadowView.setUseRealViewAnimations(true);
    }

    @After
    public void close() throws Exception {
        // The call screen is closed first, then the app, then the peer. The 200 ms sleep gives
        // background threads time before the next test.
        closeScreen();
        if (app != null) app.close();
        if (peer != null) peer.close();
        // Restores Robolectric's default animation stepping for later tests.
        ShadowView.setUseRealViewAnimations(false);
        Thread.sleep(200);
    }

    /**
     * Covers an answered talk call: the connected status, the proximity lock and swipe unlock, a
     * server-driven restart, and a hang-up.
     */
    @Test
    public void talkAnswersShowsThePeerAndLocksWithTheSensorUntilASwipe() throws Exception {
        pair();
        app.click(R.id.talk);
        // The talk button starts the screen not invited; video is not checked for non-cast
        // screens.
        final iloeTalk talk = open(iloeTalk.class, false, false);
        SensorManager sensors = (SensorManager) talk.getSystemService(Context.SENSOR_SERVICE);
        // A proximity sensor with maximum range 5 is added after the screen exists. The test sends
        // 0 to bring up the lock and 5 as the far reading.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensors).addSensor(proximity);
        // Example: a second key starting abc123 gives the expected status ABC123.
        final String name = peer.secondKey.substring(0, 6).toUpperCase();
        signal(false, () -> name.equals(talk.statusView.getText().toString()));
        View lock = talk.findViewById(R.id.lockScreen);
        sense(sensors, proximity, 0);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(talk.getString(R.string.unlock), talk.statusView.getText().toString());
        // After the far reading only the talk panel is checked; the lock is checked after the
        // swipes.
        sense(sensors, proximity, 5);
        assertEquals(View.VISIBLE, talk.findViewById(R.id.talkPanelLayout).getVisibility());
        // A 20-pixel drag from y=400 to 380 leaves the lock up; the drag from 3000 to 0 then
        // removes it and the peer name shows again.
        swipe(lock, 400, 380);
        assertEquals(View.VISIBLE, lock.getVisibility());
        swipe(lock, 3000, 0);
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(name, talk.statusView.getText().toString());
        // The server restarts the call: once it is ready again, one proximity listener is left.
        server.push(ChatHelper.getUserId(), "s", "0", "a", "3", "i", "2");
        App.await(() -> talk.getString(R.string.connecting).equals(talk.statusView.getText().toString()));
        signal(false, () -> name.equals(talk.statusView.getText().toString()));
        assertEquals(1, shadowOf(sensors).getListeners().size());
        clickOn(talk, R.id.btn_bye);
        // Our own hang-up ends with RESULT_CANCELED and no quit extra, and the app must send the
        // s=14 t=5 frame.
        assertEnded(talk, Activity.RESULT_CANCELED, 0);
        expect("s", "14", "t", "5");
    }

    /**
     * Here the peer sends first, so the screen starts invited, and signal expects the app to make
     * the offer.
     */
    @Test
    public void camOffersAndItsButtonsChangeTheCallAndTheirIcons() throws Exception {
        pair();
        peer.send("l", "1", "s", "0", "d", "5");
        final iloeCam cam = open(iloeCam.class, true, true);
        signal(true, () -> cam.callReady);
        ((SeekBar) cam.findViewById(R.id.capture_format_slider_call)).setProgress(3);
        assertEquals("640 x 480", ((TextView) cam.findViewById(R.id.capture_format_text_call)).getText().toString());
        clickOn(cam, R.id.btn_toggleTune);
        assertEquals(View.VISIBLE, cam.findViewById(R.id.video_quality).getVisibility());
        clickOn(cam, R.id.btn_toggleTune);
        assertEquals(View.GONE, cam.findViewById(R.id.video_quality).getVisibility());
        assertEquals("640 x 480", cam.prefs.getInt("camWidth", 0) + " x " + cam.prefs.getInt("camHeight", 0));
        // Two clicks: the volume icon goes off, then on, and speakerOn ends true.
        toggle(cam, R.id.btn_voice, R.id.ic_volume, R.drawable.ic_volume_off, R.drawable.ic_volume_on);
        assertTrue(cam.speakerOn);
        // Mic: unmute icon, then mute icon, ending with micOn false.
        toggle(cam, R.id.btn_audio, R.id.ic_mute, R.drawable.ic_unmute, R.drawable.ic_mute);
        assertFalse(cam.micOn);
        // Camera: off icon, then on icon, ending with cameraOn true.
        toggle(cam, R.id.btn_toggleVideo, R.id.ic_webcam, R.drawable.ic_webcam_off, R.drawable.ic_webcam_on);
        assertTrue(cam.cameraOn);
        clickOn(cam, R.id.btn_flipCam);
        assertTrue(cam.frontCamera);
        // The camera flip must send s=14 t=7 x=1 to the peer.
        expect("s", "14", "t", "7", "x", "1");
        cam.localView.performClick();
        App.idle();
        assertTrue(cam.flipped);
        // Closing the peer's side ends the screen with RESULT_OK and quit 1; the chat then shows
        // pLeave.
        peer.close();
        App.await(cam::isFinishing);
        assertEnded(cam, Activity.RESULT_OK, 1);
        back(Activity.RESULT_OK, 1);
        app.awaitText(app.text(R.string.pLeave));
    }

    /**
     * Runs a voice cast started from the button, then a video cast that iloeApp starts on a pushed
     * s=15 frame carrying the token.
     */
    @Test
    public void castWithAndWithoutVideoShowsReceivedAndTypedText() throws Exception {
        pair();
        app.click(R.id.cast);
        final iloeCast voice = open(iloeCast.class, false, false);
        signal(false, () -> voice.callReady);
        chat(voice, "s");
        clickOn(voice, R.id.btn_bye);
        assertEnded(voice, Activity.RESULT_CANCELED, 0);
        back(Activity.RESULT_CANCELED, 0);
        // This push makes iloeApp start the invited video cast that open checks next.
        server.push(ChatHelper.getUserId(), "s", "15", "a", "4", "t", "1", "e", ChatHelper.getToken());
        final iloeCast video = open(iloeCast.class, true, true);
        signal(true, () -> video.callReady);
        // Tapping the message area shows ic_expand. Expanding shows the header and the message
        // input, and tapping preMessageLayout hides the header again.
        clickOn(video, R.id.fastContent);
        assertEquals(View.VISIBLE, video.findViewById(R.id.ic_expand).getVisibility());
        clickOn(video, R.id.ic_expand);
        assertEquals(View.VISIBLE, video.findViewById(R.id.headerPanel).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.messageLayout).getVisibility());
        chat(video, "t");
        clickOn(video, R.id.preMessageLayout);
        assertEquals(View.GONE, video.findViewById(R.id.headerPanel).getVisibility());
        // peer.leave ends the screen with RESULT_OK and quit 1, like closing the peer.
        peer.leave();
        App.await(video::isFinishing);
        assertEnded(video, Activity.RESULT_OK, 1);
    }

    /**
     * The watch screen's text, header, mute and volume toggles, and its end after the link is cut
     * and the service stops.
     */
    @Test
    public void watchShowsTextTogglesItsHeaderAndEndsWhenTheConnectionIsLost() throws Exception {
        pair();
        app.click(R.id.watch);
        // Not invited, and video is not asserted here: open checks the d extra only for iloeCast.
        final iloeWatch watch = open(iloeWatch.class, false, true);
        signal(false, () -> watch.remoteReady);
        chat(watch, "u");
        clickOn(watch, R.id.preMessageLayout);
        assertEquals(View.GONE, watch.findViewById(R.id.headerPanel).getVisibility());
        clickOn(watch, R.id.fastContent);
        clickOn(watch, R.id.ic_expand);
        assertEquals(View.VISIBLE, watch.findViewById(R.id.headerPanel).getVisibility());
        // Mute icon goes mute then unmute; volume goes off then on.
        toggle(watch, R.id.btn_mute, R.id.ic_mute, R.drawable.ic_mute, R.drawable.ic_unmute);
        toggle(watch, R.id.btn_volume, R.id.ic_volume, R.drawable.ic_volume_off, R.drawable.ic_volume_on);
        // The link drops first, so the stand-in has let the user go before it stops for good.
        server.cut(ChatHelper.getUserId());
        // Waits until reConnectSearch, formatted with "1", is on screen.
        App.await(() -> App.screen(watch).contains(String.format(watch.getString(R.string.reConnectSearch), "1")));
        Thread.sleep(300);
        server.shutdown();
        try {
            App.await(() -> {
                // Each pass also moves the main looper clock on by a second, so delayed work
                // posted there comes due without real waiting.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return watch.isFinishing();
            });
        } finally {
            // Placed in finally, so even a timeout leaves a running service for later tests;
            // restart drops the stopped instance.
            server = App.restart();
        }
        // A lost server ends with quit 2, and the chat then shows closeConnect.
        assertEnded(watch, Activity.RESULT_OK, 2);
        back(Activity.RESULT_OK, 2);
        app.awaitText(app.text(R.string.closeConnect));
    }

    /**
     * For each of the four buttons it tries four endings: our hang-up (0), the peer's s=6 frame
     * (1), and two different pushed frames (2 and 3). Endings 0 and 1 give RESULT_CANCELED with no
     * quit. Pushed endings give RESULT_OK with quit 1.
     */
    @Test
    public void everyScreenEndsOnHangUpPeerHangUpAndServerEndsWithTheResultTheChatReads() throws Exception {
        pair();
        int[] buttons = {R.id.talk, R.id.call, R.id.cast, R.id.watch};
        Class<?>[] screens = {iloeTalk.class, iloeCam.class, iloeCast.class, iloeWatch.class};
        for (int i = 0; i < buttons.length; i++) {
            for (int end = 0; end < 4; end++) {
                app.click(buttons[i]);
                // Every screen here starts from its own button, so all are opened as not invited
                // and not video.
                final Activity a = open(screens[i].asSubclass(Activity.class), false, false);
                if (end == 0) {
                    clickOn(a, R.id.btn_bye);
                    expect("s", "14", "t", "5");
                } else if (end == 1) {
                    peer.send("l", "1", "s", "6");
                } else {
                    server.push(ChatHelper.getUserId(), end == 2 ? new String[] {"s", "0", "a", "3", "i", "0"} : new String[] {"s", "9"});
                }
                App.await(a::isFinishing);
                // Example: end 2 expects RESULT_OK and quit 1; end 0 expects RESULT_CANCELED and
                // 0.
                assertEnded(a, end < 2 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, end < 2 ? 0 : 1);
                if (end > 1) {
                    // The stand-in's call stays open after a pushed end: a late candidate and audio
                    // state reach the ended screen, then the peer's hang-up closes it, and the ended
                    // screen's answer to it shows all went through.
                    peer.send("l", "1", "s", "3", "d", Peer.encrypt(peer.chatKey, "candidate:0 1 udp 1 localhost 9 typ host"), "p", "audio", "x", "0");
                    peer.send("l", "1", "s", "5", "x", "1");
                    peer.send("l", "1", "s", "6");
                    App.await(() -> shadowOf(a).getResultCode() == Activity.RESULT_CANCELED);
                }
                // Every round hands back a cancelled result with no quit, so back waits for
                // secretPanel before the next button is clicked.
                back(Activity.RESULT_CANCELED, 0);
            }
        }
    }

    /**
     * Measures and lays out iloeLay with and without size limits and checks where its child lands.
     */
    @Test
    public void theVideoAreaSitsInItsGroupWhereverTheGroupIsAndHoweverItIsMeasured() {
        iloeLay group = new iloeLay(RuntimeEnvironment.getApplication());
        View video = new View(RuntimeEnvironment.getApplication());
        group.addView(video);
        // With the 400 x 600 exact measure below, the asserts expect left 10% of 400 = 40 and top
        // 20% of 600 = 120.
        group.setPercents(10, 20, 50, 50);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Even with no size given, the child must measure above 1000 in both directions.
        group.measure(unspecified, unspecified);
        assertTrue(video.getMeasuredWidth() > 1000 && video.getMeasuredHeight() > 1000);
        int exactly = View.MeasureSpec.EXACTLY;
        group.measure(View.MeasureSpec.makeMeasureSpec(400, exactly), View.MeasureSpec.makeMeasureSpec(600, exactly));
        // Left and top are read relative to the group, so the group's own offset of 100, 200 does
        // not shift them.
        group.layout(100, 200, 500, 800);
        assertEquals(40, video.getLeft());
        assertEquals(120, video.getTop());
    }

    private void pair() throws Exception {
        app = App.agreed();
        peer = app.pair(R.id.female);
        // Pairing is complete for call tests only once the talk button is shown.
        App.await(() -> app.activity.findViewById(R.id.talk) != null && app.activity.findViewById(R.id.talk).isShown());
    }

    /** Takes the screen iloeApp started for its s=15 and builds it from that very intent. */
    private <T extends Activity> T open(Class<T> cls, boolean invited, boolean video) throws Exception {
        final ShadowActivity shadow = shadowOf(app.activity);
        // Waits until iloeApp has started an activity. getNextStartedActivity then takes it off
        // the queue, so the next open sees the next one.
        App.await(() -> shadow.peekNextStartedActivity() != null);
        call = shadow.getNextStartedActivity();
        assertEquals(cls.getName(), call.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails the assert.
        assertEquals(invited, call.getBooleanExtra("i", !invited));
        if (cls == iloeCast.class) assertEquals(video, call.getBooleanExtra("d", !video));
        // Built from the captured intent, so the screen gets exactly the extras iloeApp set.
        screen = Robolectric.buildActivity(cls, call).setup();
        App.idle();
        return cls.cast(screen.get());
    }

    /** Plays the peer's side of the signalling the screen's RtcConnection runs, until ready. */
    private void signal(boolean appOffers, Callable<Boolean> ready) throws Exception {
        // The peer's opening frame comes before either offer direction.
        peer.send("l", "1", "s", "4", "x", "2");
        if (appOffers) {
            // When the app offers, its offer must unseal to text starting v=0 and the peer answers
            // with SDP. Otherwise the peer offers and the app's answer must hold an audio section.
            assertTrue(unseal(expect("s", "14", "t", "2")).startsWith("v=0"));
            peer.send("l", "1", "s", "1", "x", seal(SDP));
        } else {
            peer.send("l", "1", "s", "2", "x", seal(SDP));
            assertTrue(unseal(expect("s", "14", "t", "1")).contains("m=audio"));
        }
        // Next come one candidate frame whose decrypted m starts with candidate:, then the t=11
        // and t=10 frames, expected in this order.
        assertTrue(Peer.decrypt(peer.chatKey, expect("s", "14", "t", "3").getString("m")).startsWith("candidate:"));
        expect("s", "14", "t", "11");
        expect("s", "14", "t", "10");
        // The peer sends one host candidate for the audio section, then s=7 and s=8, and the
        // screen's ready condition is polled.
        peer.send("l", "1", "s", "3", "d", Peer.encrypt(peer.chatKey, "candidate:0 1 udp 1 localhost 9 typ host"), "p", "audio", "x", "0");
        peer.send("l", "1", "s", "7");
        peer.send("l", "1", "s", "8");
        App.await(ready);
    }

    /** A text the peer's side sends (t=6) shows, and a typed one shows as sent and leaves the field. */
    private void chat(Activity a, String tag) throws Exception {
        // Bubbles fade once frames run (each moves the clock on), so they are read as they are added.
        final List<String> shown = new ArrayList<>();
        ((ViewGroup) a.findViewById(R.id.fastContent)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                shown.add(((TextView) child.findViewById(R.id.msg)).getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // The incoming text is pushed through the server, encrypted with the chat key; the
        // hierarchy listener records it when its bubble is added.
        server.push(ChatHelper.getUserId(), "s", "14", "t", "6", "m", Peer.encrypt(peer.chatKey, "hello " + tag));
        App.await(() -> shown.contains("hello " + tag));
        EditText field = (EditText) a.findViewById(R.id.iloeMsg);
        field.setText("typed " + tag);
        // Typing makes the send button visible. After the click the typed bubble is recorded at
        // once and the field is empty.
        assertEquals(View.VISIBLE, a.findViewById(R.id.iloeSend).getVisibility());
        clickOn(a, R.id.iloeSend);
        assertTrue(shown.contains("typed " + tag));
        assertEquals("", field.getText().toString());
    }

    /** Each click changes the call and the icon: the icon shows each of the drawables in turn. */
    private static void toggle(Activity a, int button, int icon, int... drawables) {
        for (int drawable : drawables) {
            clickOn(a, button);
            // getCreatedFromResId gives the resource the icon's current drawable was loaded from,
            // checked after every click.
            assertEquals(drawable, shadowOf(((ImageView) a.findViewById(icon)).getDrawable()).getCreatedFromResId());
        }
    }

    private static void clickOn(Activity a, int id) {
        a.findViewById(id).performClick();
        App.idle();
    }

    private static void sense(SensorManager sensors, Sensor sensor, float value) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {value}).setTimestamp(SystemClock.uptimeMillis()).build());
        App.idle();
    }

    private static void swipe(View view, float from, float to) {
        long now = SystemClock.uptimeMillis();
        // Both events are at x=10, with the up event 100 ms after the down.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, from, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, to, 0));
        App.idle();
    }

    /** Reads what the screen hands back right after it ended, before its pause overwrites it. */
    private static void assertEnded(Activity a, int code, int quit) {
        assertTrue(a.isFinishing());
        assertEquals(code, shadowOf(a).getResultCode());
        Intent data = shadowOf(a).getResultIntent();
        // With no result intent, quit counts as 0.
        assertEquals(quit, data == null ? 0 : data.getIntExtra("quit", 0));
    }

    /** Destroys the finished screen and hands its result to iloeApp's DESTROY_CALLBACK. */
    private void back(int code, int quit) throws Exception {
        closeScreen();
        // The request intent is the one captured by open. quit 0 sends no data intent, which
        // assertEnded also reads as 0.
        shadowOf(app.activity).receiveResult(call, code, quit == 0 ? null : new Intent().putExtra("quit", quit));
        App.idle();
        // After a result with no quit, the chat's secretPanel must show again before the test goes
        // on.
        if (quit == 0) App.await(() -> app.activity.findViewById(R.id.secretPanel).getVisibility() == View.VISIBLE);
    }

    private void closeScreen() {
        if (screen != null) screen.pause().stop().destroy();
        screen = null;
        App.idle();
    }

    private String seal(String sdp) {
        // Base64 first, then encryption with the chat key; unseal undoes both in reverse order.
        return Peer.encrypt(peer.chatKey, Base64.getEncoder().encodeToString(sdp.getBytes(StandardCharsets.UTF_8)));
    }

    private String unseal(JSONObject frame) throws Exception {
        return new String(Base64.getDecoder().decode(Peer.decrypt(peer.chatKey, frame.getString("m"))), StandardCharsets.UTF_8);
    }

    /** Waits for the peer's frame while the app's main looper keeps running what its threads post. */
    private JSONObject expect(final String... pairs) throws Exception {
        // peer.next blocks, so it runs on its own thread while the test thread keeps the main
        // looper running for the app work that may send the frame.
        FutureTask<JSONObject> frame = new FutureTask<>(() -> peer.next(pairs));
        new Thread(frame).start();
        App.await(frame::isDone);
        // get rethrows any failure from peer.next, wrapped in an ExecutionException.
        return frame.get();
    }
}
