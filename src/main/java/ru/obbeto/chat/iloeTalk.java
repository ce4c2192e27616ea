/*
 * Runs the voice-call screen. onCreate sets the window flags and layout, installs a ChatHelper
 * listener that turns incoming JSON messages into call actions, and starts an RtcConnection
 * through initCallController. Signaling messages of kind 14 pass remote SDP and candidates to the
 * current controller, while an end request, a failed connect or a disconnect end the call. Once
 * the controller reports ready, a ProximityListener locks the screen near the ear, and
 * unlockScreen reverses that on touch or when reconnecting. The finished flag lets the end message
 * and the teardown in endCall run at most once, whichever caller gets there first.
 */
package ru.obbeto.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class iloeTalk extends AppCompatActivity {
    private View lockScreenView;
    /**
     * Shown by ProximityListener while the phone is near and hidden again when it moves away.
     */
    View wrapperView;
    private SensorEventListener proximityListener;
    private SensorManager sensorManager;
    private int iconColor;
    /**
     * Set from the "i" intent extra and passed to initConnection each time a controller is
     * created.
     */
    private boolean initiator = false;
    /**
     * Stays null until the first onCallReady, so onPause and onResume skip the sensor calls before
     * the call is ready.
     */
    Sensor proximitySensor = null;
    /**
     * Replaced by initCallController and set to null by endCall, which is why every message
     * handler checks it for null before use.
     */
    RtcConnection callController;
    TextView statusView;
    Context appContext;
    float touchDownY;
    /**
     * Set on each onCallReady and cleared by the first reconnect attempt that follows, so the
     * screen is unlocked only once per drop.
     */
    boolean connected = false;
    boolean locked = false;
    /**
     * Starts true so that the first near reading counts as a change and locks the screen.
     */
    boolean awayFromEar = true;
    boolean audioEnabled = true;
    boolean speakerOn = true;
    /**
     * Never reset, so once endCall has run, later calls to it do nothing.
     */
    boolean finished = false;

    /**
     * One instance is shared by the audio, bye and voice buttons that are wired up at the end of
     * onCreate.
     */
    private final View.OnClickListener clickListener = new TalkClickListener(this);

    /**
     * Helper method to run the status update in the main thread.
     * @param statusResId Resource id of the status text to show
     */
    void showStatusRes(int statusResId) {
        // Posting through runOnUiThread lets the connection and chat callbacks call this from any
        // thread.
        runOnUiThread(new StatusTextResRunnable(this, statusResId));
    }

    /**
     * Helper method to run the status update in the main thread.
     * @param statusText Status text to show
     */
    private void showStatus(String statusText) {
        runOnUiThread(new StatusTextRunnable(this, statusText));
    }

    /**
     * Creates a new call controller and starts the connection
     */
    private void initCallController() {
        // Closing the old controller first means a reconnect request does not leave two
        // connections running.
        if (callController != null) {
            callController.close();
            callController = null;
        }

        callController = new RtcConnection(new RtcConnection.SessionListener() {
            @Override
            public void onCallReady() {
                connected = true;
                if (locked) {
                    showStatusRes(R.string.unlock);
                } else {
                    showStatus(ChatHelper.getPeerName().toUpperCase());
                }

                // The sensor is looked up only when the call is ready, so the screen cannot lock
                // while the call is still connecting.
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                proximitySensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;
                if (proximitySensor != null) {
                    // A restarted call is ready again: the listener it replaces stops first.
                    if (proximityListener != null) sensorManager.unregisterListener(proximityListener);
                    proximityListener = new ProximityListener(iloeTalk.this);
                    // Checks the distance away from the screen and updates the screen
                    sensorManager.registerListener(proximityListener, proximitySensor,
                            SensorManager.SENSOR_DELAY_NORMAL);
                }
            }

            @Override
            public void onMessageReceived(String msg) {}

            @Override
            public void onCameraSwitched() {}

            @Override
            public void onRenderersSwapped() {}
        });

        // Only initiator, audioEnabled and speakerOn come from this activity's state; the other
        // arguments are fixed values.
        callController.initConnection(appContext, initiator, false, null, null, null, false, false,
                false, 0, 0, false, audioEnabled, speakerOn, false);
    }

    /**
     * Handle unlock screen when talk started
     * @param isTouchEvent Whether to show the status text again after unlocking
     */
    final void unlockScreen(boolean isTouchEvent) {
        // Returns early when already unlocked, so the vibration and view changes happen once per
        // lock.
        if (!locked) {return;}
        locked = false;
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(50);
        }
        ImageView statusImg = findViewById(R.id.imgStatus);
        if (statusImg != null) {
            statusImg.setImageResource(R.drawable.ic_call_w);
        }
        RelativeLayout lockScreen = findViewById(R.id.lockScreen);
        if (lockScreen != null) {
            lockScreen.setVisibility(View.GONE);
        }
        // onReconnecting passes false because it sets its own reconnect text right after
        // unlocking.
        if (isTouchEvent) {
            showStatus(ChatHelper.getPeerName().toUpperCase());
        }
    }

    /**
     * Handle all cleanup connections after talk done
     * @param byCaller Whether to send the end-of-call message first
     * @param finishTalk States if we need to finish talk activity
     */
    final void endCall(boolean byCaller, boolean finishTalk) {
        if (finished) {
            return;
        } else {
            finished = true;
        }
        // Within this class, only onPause and onDestroy pass true; the message and connection
        // callbacks pass false.
        if (byCaller) {
            ChatHelper.send(
                    ChatHelper.buildQuery(new String[]{"l", "s"}, new String[]{"1", "6"})
            );
        }
        if (callController != null) {
            callController.close();
            callController = null;
        }
        // onDestroy passes false because the activity is already being destroyed.
        if (finishTalk) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, which happens further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FLAG_SECURE keeps the call screen out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Missing extras leave initiator false, and initConnection then starts as the answering
            // side.
            initiator = extras.getBoolean("i");
        }
        SharedPreferences iloePrefs = getSharedPreferences("iloeSettings", MODE_PRIVATE);
        setContentView(R.layout.iloetalk);
        // The resource color is the default; a stored "color" preference replaces it and tints the
        // wave images in onResume.
        iconColor = ContextCompat.getColor(this, R.color.colorIcons);
        appContext = getApplicationContext();
        if (iloePrefs.contains("color")) {
            iconColor = iloePrefs.getInt("color", iconColor);
        }
        ChatHelper.setChatState(5);
        wrapperView = findViewById(R.id.wrapperTalk);
        lockScreenView = findViewById(R.id.lockScreen);
        statusView = findViewById(R.id.talkStatus);
        showStatusRes(R.string.connecting);
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        // A third of the display height, so a 1920-pixel-tall display gives 640, which is handed
        // to the lock screen's touch listener.
        final int topSpace = screenSize.y / 3;
        lockScreenView.setOnTouchListener(new TalkTouchListener(this, topSpace));

        ChatHelper.setListener(new ChatHelper.HelperListener() {
            @Override
            public void onMessageReceived(String status) {
                try {
                    // "s" selects the message kind, "t" the signaling step
                    JSONObject json = new JSONObject(status);
                    // Fields arrive as strings and are parsed with Integer.parseInt, so
                    // {"s":"14","t":"4"} selects the create-offer branch.
                    int command = Integer.parseInt(json.getString("s"));
                    switch (command) {
                        case 0:
                            // Kind 0 acts only when "a" is 3; anything else returns before
                            // finishHandshake is reached.
                            if (Integer.parseInt(json.getString("a")) != 3) {return;}
                            // Step 0 ends the call with quit 1; step 2 restarts the controller,
                            // first passing any "e" value as reconnect info; other steps only
                            // reach finishHandshake.
                            switch (Integer.parseInt(json.getString("i"))) {
                                case 0:
                                    setResult(RESULT_OK, new Intent().putExtra("quit", 1));
                                    endCall(false, true);
                                    break;
                                case 2:
                                    if (json.has("e")) {
                                        if (!locked) {showStatusRes(R.string.reConnectResponse);}
                                        ChatHelper.setReconnectInfo(json.getString("e"));
                                    } else {
                                        if (!locked) {showStatusRes(R.string.connecting);}
                                    }
                                    initCallController();
                                    break;
                            }
                            ChatHelper.finishHandshake();
                            break;
                        case 1:
                            ChatHelper.handleServiceMessage(json, appContext);
                            break;
                        // Kind 9 ends the call the same way as kind 0 with step 0.
                        case 9:
                            setResult(RESULT_OK, new Intent().putExtra("quit", 1));
                            endCall(false, true);
                            break;
                        case 14:
                            int type = Integer.parseInt(json.getString("t"));
                            switch (type) {
                                // Step 1 delivers the peer's answer, 2 the peer's offer, 3 one
                                // candidate, and 4 asks this side to make an offer; 5 ends with
                                // RESULT_CANCELED, 6 and 7 are ignored, and 10 and 11 mark our own
                                // or the peer's SDP ready.
                                case 1:
                                    String sdp = json.getString("m");
                                    if (callController != null) callController.setRemoteSdp(sdp, "answer");
                                    break;
                                case 2:
                                    String sdpMsg = json.getString("m");
                                    if (callController != null) callController.setRemoteSdp(sdpMsg, "offer");
                                    break;
                                case 3:
                                    String mid = json.getString("p");
                                    int sdpLineIndex = Integer.parseInt(json.getString("x"));
                                    String candidate = json.getString("m");
                                    if (callController != null) callController.addRemoteCandidate(candidate, mid, sdpLineIndex);
                                    break;
                                case 4:
                                    if (callController != null) callController.createOffer();
                                    break;
                                case 5:
                                    setResult(RESULT_CANCELED);
                                    endCall(false, true);
                                    break;
                                case 6:
                                case 7:
                                    break;
                                case 10:
                                    if (callController != null) callController.markOwnSdpReady();
                                    break;
                                case 11:
                                    if (callController != null) callController.markPeerSdpReady();
                                    break;
                            }
                            break;
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged, and the call carries on.
                    e.printStackTrace();
                }
            }

            @Override
            public void onConnectFailed() {
                // A failed connect and a disconnect both report quit 2, whereas a request to end
                // from the other side reports quit 1.
                setResult(RESULT_OK, new Intent().putExtra("quit", 2));
                endCall(false, true);
            }

            @Override
            public void onDisconnected() {
                setResult(RESULT_OK, new Intent().putExtra("quit", 2));
                endCall(false, true);
            }

            @Override
            public void onReconnecting(int attempt) {
                // Only the first attempt after a ready call unlocks; later attempts update the
                // text only, so attempt 3 shows reConnectSearch formatted with "3".
                if (connected) {
                    connected = false;
                    unlockScreen(false);
                }
                String txtStatus = String.format(getResources().getString(R.string.reConnectSearch), String.valueOf(attempt));
                showStatus(txtStatus);
            }
        });

        // The listener is installed before the first controller starts, so signaling messages for
        // it are handled from the start.
        initCallController();
        int[] buttonIds = new int[] {
                R.id.btn_audio,
                R.id.btn_bye,
                R.id.btn_voice
        };
        for (int id : buttonIds) {
            findViewById(id).setOnClickListener(clickListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Sends the end message only if no other path has ended the call; after onPause, finished
        // is already set and this does nothing.
        endCall(true, false);
        if (wrapperView != null && wrapperView.getVisibility() != View.GONE) {
            wrapperView.setVisibility(View.GONE);
        }
        if (lockScreenView != null && lockScreenView.getVisibility() != View.GONE) {
            lockScreenView.setVisibility(View.GONE);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Leaving the screen stops the wave animations and the sensor, and then ends and finishes
        // the call with RESULT_CANCELED.
        super.onPause();
        ImageView iloeWave1 = findViewById(R.id.iloeWave1);
        if (iloeWave1 != null) {iloeWave1.clearAnimation();}
        ImageView iloeWave2 = findViewById(R.id.iloeWave2);
        if (iloeWave2 != null) {iloeWave2.clearAnimation();}
        ImageView iloeWave3 = findViewById(R.id.iloeWave3);
        if (iloeWave3 != null) {iloeWave3.clearAnimation();}
        if (proximitySensor != null) {
            sensorManager.unregisterListener(proximityListener);
        }
        setResult(RESULT_CANCELED);
        endCall(true, true);
    }

    /**
     * All four waves are tinted, but only the first three animate, starting at 0, 2000 and 4000 ms
     * so that they pulse in turn.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ImageView iloeWave0 = findViewById(R.id.iloeWave1);
        iloeWave0.setColorFilter(iconColor);
        ImageView iloeWave1 = findViewById(R.id.iloeWave2);
        iloeWave1.setColorFilter(iconColor);
        ImageView iloeWave2 = findViewById(R.id.iloeWave3);
        iloeWave2.setColorFilter(iconColor);
        ImageView iloeWave3 = findViewById(R.id.iloeWave4);
        iloeWave3.setColorFilter(iconColor);
        Animation pulse01 = AnimationUtils.loadAnimation(appContext, R.anim.pulse01);
        iloeWave0.startAnimation(pulse01);
        Animation pulse02 = AnimationUtils.loadAnimation(appContext, R.anim.pulse02);
        pulse02.setStartOffset(2000);
        iloeWave1.startAnimation(pulse02);
        // The listener is attached after startAnimation but before the delayed run can end, so its
        // onAnimationEnd still fires.
        pulse02.setAnimationListener(new Wave2PulseListener(this, iloeWave1));
        Animation pulse03 = AnimationUtils.loadAnimation(appContext, R.anim.pulse02);
        pulse03.setStartOffset(4000);
        iloeWave2.startAnimation(pulse03);
        pulse03.setAnimationListener(new Wave3PulseListener(this, iloeWave2));
        // Registers again the listener that onPause unregistered, once the call has made a sensor
        // available.
        if (proximitySensor != null) {
            sensorManager.registerListener(proximityListener, proximitySensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
}
