/*
 * Runs a full-screen WebRTC video call. onCreate registers a ChatHelper listener for signalling,
 * binds both SurfaceViewRenderer views to one EglBase, restores the saved capture size and then
 * calls startConnection. Incoming JSON signals are routed by their "s" and "t" fields either to
 * the RtcConnection (remote SDP, ICE candidates, new offers, readiness marks) or to close.
 * RtcConnection callbacks flip the camera state and refresh the layout through applyVideoLayout.
 * onPause and onDestroy both end in close, and the closing flag makes only the first call do any
 * work.
 */
package ru.obbeto.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class iloeCam extends AppCompatActivity {
    private Context context;
    /**
     * initiator and hasVideo come from the launch extras "i" and "d" and are passed unchanged to
     * initConnection; they stay false when the intent has no extras.
     */
    private boolean initiator = false;
    private boolean hasVideo = false;
    /**
     * The flags below are package-private, so other classes in the package, such as the runnables
     * and listeners built with this activity, can reach them.
     */
    boolean callReady = false;
    boolean micOn = false;
    boolean speakerOn = true;
    boolean cameraOn = true;
    boolean talkPanelVisible = true;
    boolean qualityShown = false;
    boolean flipped = false;
    /**
     * Starts false and flips on each camera switch the connection reports; it is passed to
     * initConnection, so a restarted connection opens the camera last reported.
     */
    boolean frontCamera = false;
    /**
     * Set from the partner's "x" flag in signals 14/4 and 14/7, where only x == 1 makes it true.
     */
    boolean remoteFrontCamera = false;
    /**
     * Guard for close: once true, later close calls return at once.
     */
    boolean closing = false;
    RtcConnection connection;
    SurfaceViewRenderer localView;
    SurfaceViewRenderer remoteView;
    iloeLay localLayout;
    iloeLay remoteLayout;
    private EglBase eglBase;
    RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    /**
     * Slider positions index into this list, from position 0 (256x144) to position 5 (1280x720).
     * Each entry's frame rate range is 0 to 30*1000, using WebRTC's frames-per-second-times-1000
     * form, which the slider handler divides back to 30 fps.
     */
    private final List<CameraEnumerationAndroid.CaptureFormat> captureFormats = Arrays.asList(new CameraEnumerationAndroid.CaptureFormat(256, 144, 0, 30 * 1000), new CameraEnumerationAndroid.CaptureFormat(320, 240, 0, 30 * 1000), new CameraEnumerationAndroid.CaptureFormat(480, 360, 0, 30 * 1000), new CameraEnumerationAndroid.CaptureFormat(640, 480, 0, 30 * 1000), new CameraEnumerationAndroid.CaptureFormat(960, 540, 0, 30 * 1000), new CameraEnumerationAndroid.CaptureFormat(1280, 720, 0, 30 * 1000));
    /**
     * The default 320x240 matches entry 1 of captureFormats; onCreate replaces it with saved
     * prefs, and the slider changes it later.
     */
    int camWidth = 320, camHeight = 240;

    private TextView formatText;
    SharedPreferences prefs;

    /**
     * One listener instance is shared by every control button bound at the end of onCreate, and it
     * is given this activity.
     */
    private final View.OnClickListener clickListener = new CamControlsClickListener(this);

    /**
     * --- universal handlers
     */

    private void startConnection() {
        // Closes any previous connection before building a new one, so a retry (mood 2) does not
        // leave the old connection open alongside the new one.
        if (connection != null) {
            connection.close();
            connection = null;
        }

        connection = new RtcConnection(new RtcConnection.SessionListener() {

            @Override
            public void onMessageReceived(String msg) {
                // not used in this activity
            }

            @Override
            public void onCallReady() {
                // peer connection successfully established
                callReady = true;
                applyVideoLayout();
            }

            @Override
            public void onCameraSwitched() {
                // camera flipped
                frontCamera = !frontCamera;
                applyVideoLayout();
                // x is "1" for the front camera and "2" otherwise; the receiving branch 14/7 below
                // treats only x == 1 as front.
                String s = frontCamera ? "1" : "2";
                String call = ChatHelper.buildQuery(new String[]{"l", "s", "x"}, new String[]{"1", "5", s});
                ChatHelper.send(call);
            }

            @Override
            public void onRenderersSwapped() {
                applyVideoLayout();
            }
        });

        // Uses the fields' current values, so the restored capture size and the mic, speaker and
        // flip state apply to each new connection. eglBase must already exist; onCreate creates it
        // before the first call.
        connection.initConnection(context, initiator, frontCamera, eglBase.getEglBaseContext(), localView, remoteView, true, hasVideo, true, camWidth, camHeight, false, micOn, speakerOn, flipped);
    }

    /**
     * remove/apply media layouts according to camera state
     */

    private void applyVideoLayout() {
        // runOnUiThread runs the refresh at once when called on the UI thread and posts it
        // otherwise, so connection callbacks can call this from any thread.
        runOnUiThread(new CamRefreshRunnable(this));
    }

    /**
     * Tears the call down once. byMyself decides whether the stop query (l=1, s=6) is sent, and
     * finishSelf decides whether the activity finishes. Example: onPause calls close(true, true),
     * which sends stop and finishes; the later onDestroy call close(true, false) returns at the
     * guard, so stop goes out only once.
     */
    final void close(boolean byMyself, boolean finishSelf) {
        // close video chat - by myself or by partner event
        if (closing) return;
        closing = true;
        if (byMyself) {
            // I initiated close
            String stop = ChatHelper.buildQuery(new String[]{"l", "s"}, new String[]{"1", "6"});
            ChatHelper.send(stop);
        }

        // The connection is closed before the renderers are released, and both happen before
        // eglBase, whose context the renderers and the connection were given.
        if (connection != null) {
            connection.close();
            connection = null;
        }
        if (localView != null) {
            localView.release();
            localView = null;
        }
        if (remoteView != null) {
            remoteView.release();
            remoteView = null;
        }
        // Released without a null check, so close depends on onCreate having created eglBase.
        eglBase.release();
        if (finishSelf) finish();
    }

    /**
     * --- lifecycle
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Without extras, initiator and hasVideo keep their false defaults.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            initiator = bundle.getBoolean("i");
            hasVideo = bundle.getBoolean("d");
        }

        prefs = this.getSharedPreferences("iloeSettings", Context.MODE_PRIVATE);
        this.setContentView(R.layout.iloecam);
        context = this.getApplicationContext();
        ChatHelper.setChatState(5);
        ChatHelper.setListener(new ChatHelper.HelperListener() {
            @Override
            public void onMessageReceived(String msg) {
                try {
                    JSONObject oJson = new JSONObject(msg);
                    // Every message must carry "s" as a numeric string. A missing key raises
                    // JSONException, which the catch at the end logs, and the rest of the message
                    // is dropped.
                    int iSig = Integer.parseInt(oJson.getString("s"));
                    switch (iSig) {
                        case 0:
                            // control call from server
                            int iArg = Integer.parseInt(oJson.getString("a"));
                            // Only "a" == 3 is acted on. Returning here also skips finishHandshake
                            // below.
                            if (iArg != 3) return;
                            int iMood = Integer.parseInt(oJson.getString("i"));
                            switch (iMood) {
                                case 0:
                                    // finish the call
                                    Intent intent = new Intent();
                                    intent.putExtra("quit", 1);
                                    setResult(RESULT_OK, intent);
                                    // close(false, ...) because the end came from the server side,
                                    // so no stop query is sent back. The result is set first, so
                                    // finish returns quit=1.
                                    close(false, true);
                                    break;
                                case 2:
                                    // retry the call
                                    runOnUiThread(new CamHangupRunnable(iloeCam.this));
                                    if (oJson.has("e")) {
                                        // The optional "e" value is stored with ChatHelper before
                                        // startConnection runs.
                                        ChatHelper.setReconnectInfo(oJson.getString("e"));
                                    }
                                    startConnection();
                                    break;
                            }
                            // finishHandshake runs after every mood, including values that match no
                            // case.
                            ChatHelper.finishHandshake();
                            break;
                        case 1:
                            ChatHelper.handleServiceMessage(oJson, context);
                            break;
                        case 14:
                            // SDP metadata exchange
                            iArg = Integer.parseInt(oJson.getString("t"));
                            switch (iArg) {
                                case 2:
                                    // sdp offer from partner
                                    String sSdp2 = oJson.getString("m");
                                    // Every SDP and candidate branch does nothing when no
                                    // connection exists, as after close has set it to null.
                                    if (connection != null) connection.setRemoteSdp(sSdp2, "offer");
                                    break;
                                case 1:
                                    // sdp answer from partner
                                    String sSdp = oJson.getString("m");
                                    if (connection != null) connection.setRemoteSdp(sSdp, "answer");
                                    break;
                                case 3:
                                    // partner candidate coming
                                    String sID = oJson.getString("p");
                                    int iLabel = Integer.parseInt(oJson.getString("x"));
                                    String sCandidate = oJson.getString("m");
                                    // x arrives as a string and is parsed into the integer label
                                    // that addRemoteCandidate takes.
                                    if (connection != null) connection.addRemoteCandidate(sCandidate, sID, iLabel);
                                    break;
                                case 4:
                                    // partner just wants to start the call - reissue sdp offer
                                    remoteFrontCamera = (oJson.getInt("x") == 1);
                                    // The partner's camera facing is recorded before the fresh
                                    // offer is created.
                                    if (connection != null) connection.createOffer();
                                    break;
                                case 5:
                                    // partner ended the call
                                    setResult(RESULT_CANCELED);
                                    close(false, true);
                                    break;
                                case 6:
                                    // Signal 14/6 is accepted and ignored here.
                                    break;
                                case 7:
                                    // partner switched camera
                                    remoteFrontCamera = (oJson.getInt("x") == 1);
                                    applyVideoLayout();
                                    break;
                                case 10:
                                    if (connection != null) connection.markOwnSdpReady();
                                    break;
                                case 11:
                                    if (connection != null) connection.markPeerSdpReady();
                                    break;
                            }
                            break;
                        case 9:
                            // s = 9 ends the call in the same way as mood 0: RESULT_OK with quit=1
                            // and no stop query.
                            Intent intent = new Intent();
                            intent.putExtra("quit", 1);
                            setResult(RESULT_OK, intent);
                            close(false, true);
                            break;
                        default:
                            break;
                    }

                } catch (JSONException jsonEx) {
                    jsonEx.printStackTrace();
                }


            }

            @Override
            public void onDisconnected() {
                // Both a lost and a failed link return RESULT_OK with quit=2, then close without
                // sending stop.
                Intent intent = new Intent();
                intent.putExtra("quit", 2);
                setResult(RESULT_OK, intent);
                close(false, true);
            }

            @Override
            public void onConnectFailed() {
                Intent intent = new Intent();
                intent.putExtra("quit", 2);
                setResult(RESULT_OK, intent);
                close(false, true);
            }

            @Override
            public void onReconnecting(int mood) {
                if (callReady) {
                    callReady = false;
                }
                // The status runnable receives the reconnect mood and updates the views on the UI
                // thread.
                runOnUiThread(new CamStatusRunnable(iloeCam.this, mood));
            }
        });

        final Point point = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(point);

        localView = this.findViewById(R.id.local_iloe_view);
        remoteView = this.findViewById(R.id.remote_iloe_view);
        localLayout = this.findViewById(R.id.local_iloe);
        remoteLayout = this.findViewById(R.id.remote_iloe);
        SeekBar captureFormatSlider = this.findViewById(R.id.capture_format_slider_call);
        formatText = this.findViewById(R.id.capture_format_text_call);

        // Created after the views are found and before either renderer is initialised, because
        // both init calls and initConnection use its context.
        eglBase = EglBase.create();
        remoteView.init(eglBase.getEglBaseContext(), null);

        localView.init(eglBase.getEglBaseContext(), null);
        // Puts the local surface above the remote one, so it is drawn on top where they overlap.
        localView.setZOrderMediaOverlay(true);

        // contains() is checked first, so a missing key leaves the 320x240 default in place.
        if (prefs.contains("camWidth"))
            camWidth = prefs.getInt("camWidth", camWidth);
        if (prefs.contains("camHeight"))
            camHeight = prefs.getInt("camHeight", camHeight);
        String text = camWidth + " x " + camHeight;
        formatText.setText(text);

        // Selects the slider position whose entry matches the restored size; for example, 640x480
        // gives position 3. When nothing matches, the slider keeps its layout position while the
        // text still shows the stored size. The change listener is attached only after this loop,
        // so this setProgress does not call changeVideoFormat.
        for (int i = 0; i < captureFormats.size(); i++) {
            final CameraEnumerationAndroid.CaptureFormat fi = captureFormats.get(i);
            if (fi.width == camWidth && fi.height == camHeight) {
                captureFormatSlider.setProgress(i);
                break;
            }
        }


        // init the activity controls

        captureFormatSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                final CameraEnumerationAndroid.CaptureFormat format = captureFormats.get(i);
                camWidth = format.width;
                camHeight = format.height;
                String text = camWidth + " x " + camHeight;
                formatText.setText(text);
                // framerate.max 30000 / 1000.0 rounds to 30 fps. The new size is not written back
                // to prefs here.
                connection.changeVideoFormat(camWidth, camHeight, (int) Math.round(format.framerate.max / 1000.0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        localView.setOnClickListener(new ToggleFlagClickListener(this));

        remoteView.setOnClickListener(new CamRemoteViewClick(this));

        // Started only after eglBase and both renderers are initialised, since initConnection
        // receives them.
        startConnection();

        int[] listenTo = new int[]{R.id.btn_voice, R.id.btn_bye, R.id.btn_audio, R.id.btn_flipCam, R.id.btn_toggleVideo, R.id.btn_toggleTune};

        for (int id : listenTo) {
            this.findViewById(id).setOnClickListener(clickListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Does not finish again, because the activity is already being destroyed. After an onPause
        // close, this call returns at the guard.
        close(true, false);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Leaving the screen ends the call: the result becomes RESULT_CANCELED, and close sends
        // stop and finishes.
        super.onPause();
        setResult(RESULT_CANCELED);
        close(true, true);
    }
}
