/*
 * Runs a WebRTC call screen that also carries text chat and works with or without video. onCreate
 * registers the ChatHelper signalling listener, picks the icon colour from preferences or the
 * hour, maps the renderers according to hasVideo, restores the capture size and then starts the
 * RtcConnection. Signals are routed by their "s" and "t" fields to the connection or to close.
 * Text arriving by signalling or from the connection goes through ChatHelper.decrypt with the
 * session key and then through postMessage. toggleHeader steps the header state kept in
 * package-private flags, and the closed flag makes only the first close call do any work.
 */
package ru.obbeto.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class iloeCast extends AppCompatActivity {

    private boolean initiator = false;
    /**
     * Taken from launch extra "d". When false, a single surface is used and the partner's camera
     * signals are ignored.
     */
    boolean hasVideo = false;
    boolean callReady = false;
    boolean micOn = false;
    boolean speakerOn = true;
    boolean headerShown = false;
    boolean qualityShown = false;
    /**
     * toggleHeader checks expandShown before headerShown, so a visible expand button is always
     * dismissed first.
     */
    boolean expandShown = false;
    /**
     * Set true in onCreate and when toggleHeader goes full screen, in both cases only for video
     * calls.
     */
    boolean videoLayoutSet = false;
    boolean flipped = false;
    boolean frontCamera = false;
    boolean remoteFrontCamera = false;
    /**
     * Guard for close: once true, later close calls return at once.
     */
    boolean closed = false;
    Context context;
    RtcConnection connection;
    SharedPreferences prefs;
    /**
     * Holds the colour after the 30% opacity step in onCreate; it is 0 until onCreate sets it.
     */
    int iconColor;
    /**
     * In an audio-only call, localView is bound to the remote surface and remoteView stays null,
     * which is why close null-checks both.
     */
    SurfaceViewRenderer localView = null;
    SurfaceViewRenderer remoteView = null;
    iloeLay localLayout;
    iloeLay remoteLayout;
    private EglBase eglBase;
    RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    /**
     * Slider positions index into this list, from 256x144 at 0 to 1280x720 at 5. Every entry runs
     * at 0 to 30*1000, which is 30 fps in WebRTC's times-1000 form.
     */
    private final List<CameraEnumerationAndroid.CaptureFormat> captureFormats = Arrays.asList(new CameraEnumerationAndroid.CaptureFormat(256, 144, 0, 30 * 1000), new CameraEnumerationAndroid.CaptureFormat(320, 240, 0, 30 * 1000), new CameraEnumerationAndroid.CaptureFormat(480, 360, 0, 30 * 1000), new CameraEnumerationAndroid.CaptureFormat(640, 480, 0, 30 * 1000), new CameraEnumerationAndroid.CaptureFormat(960, 540, 0, 30 * 1000), new CameraEnumerationAndroid.CaptureFormat(1280, 720, 0, 30 * 1000));
    private TextView formatText;
    int camWidth = 320, camHeight = 240;
    /**
     * Decided in onCreate by the saved "night" preference or, if there is none, by the hour.
     */
    private boolean nightMode = false;

    /**
     * One listener instance is shared by every control bound at the end of onCreate.
     */
    private final View.OnClickListener clickListener = new CastButtonListener(this);

    /**
     * --- static functions
     */

    static final void removeFromParent(View iView) {
        // Detaches a view from its parent when it has one. Any Throwable is swallowed, such as a
        // null view or a parent that is not a ViewGroup, so callers need no checks.
        try {
            ViewGroup myView = (ViewGroup) iView.getParent();
            if (myView != null) {
                myView.removeView(iView);
            }
        } catch (Throwable t) {
            // ignored
        }
    }

    static final void scrollToEnd(final ScrollView scrollView) {
        // fullScroll(FOCUS_DOWN) moves to the bottom of the scroll content.
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * --- universal handlers
     */

    private void startConnection() {
        // Closes any previous connection before the retry path builds a new one, so the old one is
        // not left open.
        if (connection != null) {
            connection.close();
            connection = null;
        }

        connection = new RtcConnection(new RtcConnection.SessionListener() {

            @Override
            public void onMessageReceived(String msg) {
                // Text from the connection arrives encrypted. It is decrypted with the current
                // session key and shown as the partner's message (his = true).
                msg = ChatHelper.decrypt(ChatHelper.getSessionKey(), msg);
                postMessage(msg, true);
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
                // x is "1" for the front camera and "2" otherwise; branch 14/7 below treats only x
                // == 1 as front.
                String s = frontCamera ? "1" : "2";
                String call = ChatHelper.buildQuery(new String[]{"l", "s", "x"}, new String[]{"1", "5", s});
                ChatHelper.send(call);
            }

            @Override
            public void onRenderersSwapped() {
                applyVideoLayout();
            }
        });

        // The same call as in iloeCam, except that the argument after camHeight is true here. In
        // an audio-only call, remoteView is null.
        connection.initConnection(context, initiator, frontCamera, eglBase.getEglBaseContext(), localView, remoteView, true, hasVideo, true, camWidth, camHeight, true, micOn, speakerOn, flipped);
    }

    /**
     * Hides the soft keyboard by using the decor view's window token; the null checks make this do
     * nothing when the window or the service is unavailable.
     */
    private void hideKeyboard() {
        InputMethodManager imm;
        if (this.getWindow() != null && this.getWindow().getDecorView() != null) {
            imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
            }
        }
    }

    /**
     * his is true for partner messages. The view work is done by CastMessageRunnable on the UI
     * thread, so connection and signalling callbacks can call this directly.
     */
    final void postMessage(String message, boolean his) {
        runOnUiThread(new CastMessageRunnable(this, his, message));
    }

    /**
     * Tears the call down once: byMyself sends the stop query (l=1, s=6), and finishSelf finishes
     * the activity. onPause calls close(true, true), after which onDestroy's close(true, false)
     * returns at the guard.
     */
    final void close(boolean byMyself, boolean finishSelf) {
        if (this.closed) return;
        this.closed = true;
        if (byMyself) {
            // I initiated close
            String stop = ChatHelper.buildQuery(new String[]{"l", "s"}, new String[]{"1", "6"});
            ChatHelper.send(stop);
        }
        // The connection is closed first, then the renderers are released, then eglBase, whose
        // context both used.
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
        eglBase.release();
        // Also hides the soft keyboard, which the video-only screen's close does not do.
        hideKeyboard();
        if (finishSelf) finish();
    }

    final void applyVideoLayout() {
        // runOnUiThread runs at once on the UI thread and posts otherwise, so any callback may
        // request a refresh.
        runOnUiThread(new CastRefreshRunnable(this));
    }

    /**
     * Does nothing before the call is ready or after close; otherwise it takes one of three steps.
     * Example with the header shown and the expand button hidden: the first call collapses to full
     * screen, the next shows the expand button, and the next hides it again.
     */
    final void toggleHeader() {
        if (!callReady || closed) return;
        if (expandShown) {
            expandShown = false;
            View btn = findViewById(R.id.ic_expand);
            if (btn != null)
                btn.setVisibility(View.GONE);
        } else if (headerShown) {
            expandShown = false;
            headerShown = false;
            qualityShown = false;
            hideKeyboard();
            // FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so it is cleared before full
            // screen is requested.
            iloeCast.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            iloeCast.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (hasVideo) videoLayoutSet = true;
            applyVideoLayout();
            // Each panel lookup is null-checked, so layouts without one of these ids still
            // collapse.
            View header = findViewById(R.id.headerPanel);
            if (header != null) {
                header.setVisibility(View.GONE);
            }
            View msg = findViewById(R.id.messageLayout);
            if (msg != null) {
                msg.setVisibility(View.GONE);
            }
            View qual = findViewById(R.id.video_quality);
            if (qual != null) {
                qual.setVisibility(View.GONE);
            }
        } else {
            expandShown = true;
            View btn = findViewById(R.id.ic_expand);
            if (btn != null)
                btn.setVisibility(View.VISIBLE);
        }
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

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            initiator = bundle.getBoolean("i");
            hasVideo = bundle.getBoolean("d");
        }

        prefs = this.getSharedPreferences("iloeSettings", Context.MODE_PRIVATE);
        this.setContentView(R.layout.iloecast);

        // A saved "night" preference wins. Otherwise night mode is on from 20:00 to 05:59 local
        // time; for example, hour 19 gives day colours and hour 20 gives night colours.
        if (prefs.contains("night"))
            nightMode = prefs.getBoolean("night", nightMode);
        else {
            Calendar cldr = Calendar.getInstance();
            int now = cldr.get(Calendar.HOUR_OF_DAY);
            if (now > 19 || now < 6)
                nightMode = true;
        }

        this.iconColor = ContextCompat.getColor(this, nightMode ? R.color.colorIconsNaughty : R.color.colorIcons);
        // A saved "color" replaces the theme colour before the opacity step, so it is dimmed as
        // well.
        if (prefs.contains("color"))
            this.iconColor = prefs.getInt("color", this.iconColor);
        // apply opacity to the color
        int v = this.iconColor;
        // Keeps the RGB values and scales alpha to 30%: an opaque colour (alpha 255) gets
        // round(76.5) = 77, and a saved alpha of 100 gets 30.
        int alpha = Math.round(Color.alpha(v) * 0.3f);
        int r = Color.red(v);
        int g = Color.green(v);
        int b = Color.blue(v);
        this.iconColor = Color.argb(alpha, r, g, b);

        context = this.getApplicationContext();
        ChatHelper.setChatState(5);
        ChatHelper.setListener(new ChatHelper.HelperListener() {
            @Override
            public void onMessageReceived(String msg) {
                try {
                    JSONObject oJson = new JSONObject(msg);
                    // "s" must be present as a numeric string; a missing key raises JSONException,
                    // which the catch below logs, and the message is dropped.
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
                                    // close(false, ...) sends no stop query because the server
                                    // ended the call; the result is set first so finish returns
                                    // quit=1.
                                    close(false, true);
                                    break;
                                case 2:
                                    // retry the call
                                    runOnUiThread(new CastHangupRunnable(iloeCast.this));
                                    if (oJson.has("e")) {
                                        // The optional "e" value is stored with ChatHelper before
                                        // the connection restarts.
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
                                    // Each SDP and candidate branch does nothing when no
                                    // connection exists, as after close.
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
                                    if (connection != null) connection.addRemoteCandidate(sCandidate, sID, iLabel);
                                    break;
                                case 4:
                                    // partner just wants to start the call - reissue sdp offer
                                    if (hasVideo)
                                        remoteFrontCamera = (oJson.getInt("x") == 1);
                                    if (connection != null) connection.createOffer();
                                    break;
                                case 5:
                                    // partner ended the call
                                    setResult(RESULT_CANCELED);
                                    close(false, true);
                                    break;
                                case 6:
                                    // text message from partner
                                    sSdp = oJson.getString("m");
                                    // Partner text sent through signalling is carried in "m",
                                    // decrypted with the session key and posted as the partner's
                                    // message; sSdp only holds the ciphertext here.
                                    postMessage(ChatHelper.decrypt(ChatHelper.getSessionKey(), sSdp), true);
                                    break;
                                case 7:
                                    // partner switched camera
                                    if (hasVideo) {
                                        // Only video calls track the partner's camera facing or
                                        // refresh the layout for it.
                                        remoteFrontCamera = (oJson.getInt("x") == 1);
                                        applyVideoLayout();
                                    }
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
                            // s = 9 ends the call like mood 0: RESULT_OK with quit=1 and no stop
                            // query.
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
                // Clearing callReady also makes toggleHeader ignore taps until onCallReady sets it
                // again; the keyboard is hidden only on the first reconnect notice after a ready
                // call.
                if (callReady) {
                    callReady = false;
                    hideKeyboard();
                }
                runOnUiThread(new CastStatusRunnable(iloeCast.this, mood));
            }

        });

        SeekBar captureFormatSlider;

        // With video, each renderer and layout uses its own id.
        if (hasVideo) {
            videoLayoutSet = true;
            localView = this.findViewById(R.id.local_iloe_view);
            localLayout = this.findViewById(R.id.local_iloe);
            captureFormatSlider = this.findViewById(R.id.capture_format_slider_call);
            formatText = this.findViewById(R.id.capture_format_text_call);
            remoteLayout = this.findViewById(R.id.remote_iloe);
            remoteView = this.findViewById(R.id.remote_iloe_view);
        } else {
            // we have only one surface for remote part
            localView = this.findViewById(R.id.remote_iloe_view);
            localLayout = this.findViewById(R.id.remote_iloe);
            captureFormatSlider = this.findViewById(R.id.capture_format_slider_call);
            formatText = this.findViewById(R.id.capture_format_text_call);
            remoteLayout = this.findViewById(R.id.local_iloe);
            // The unused small layout is hidden, so only the one surface shows.
            remoteLayout.setVisibility(View.GONE);
        }

        eglBase = EglBase.create();
        // remoteView is initialised only for video calls, since it is null otherwise. The overlay
        // z-order is needed only when two surfaces overlap.
        if (hasVideo)
            remoteView.init(eglBase.getEglBaseContext(), null);
        localView.init(eglBase.getEglBaseContext(), null);
        if (hasVideo)
            localView.setZOrderMediaOverlay(true);

        // contains() is checked first, so a missing key keeps the 320x240 default.
        if (prefs.contains("camWidth"))
            camWidth = prefs.getInt("camWidth", camWidth);
        if (prefs.contains("camHeight"))
            camHeight = prefs.getInt("camHeight", camHeight);
        String text = camWidth + " x " + camHeight;
        formatText.setText(text);

        // Selects the slider position whose entry matches the restored size; for example, 960x540
        // gives position 4. With no match, the slider keeps its layout position. The listener is
        // attached after this loop, so changeVideoFormat is not called here.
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
                // framerate.max 30000 / 1000.0 rounds to 30 fps. The chosen size is not saved to
                // prefs here.
                connection.changeVideoFormat(camWidth, camHeight, (int) Math.round(format.framerate.max / 1000.0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Only video calls get the view tap handler, since only they show two surfaces.
        if (hasVideo)
            localView.setOnClickListener(new CastRemoteViewClick(this));

        // bind send button to partial edit text
        final EditText txt = this.findViewById(R.id.iloeMsg);
        // If the layout has no message field, onCreate returns here: the connection is not started
        // and no control gets a listener.
        if (txt == null) return;

        // Capitalises sentences and turns off suggestions for the chat field.
        txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_FILTER |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        txt.addTextChangedListener(new TextWatcher() {

            // Remembers whether the send button is already visible, so it is shown once per
            // non-empty stretch rather than on every keystroke; clearing the field resets it.
            boolean hasText = false;
            // Looked up when the watcher is created, which is after setContentView, so the
            // inflated send button is found.
            RelativeLayout imgButton = iloeCast.this.findViewById(R.id.iloeSend);

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    hasText = false;
                    // INVISIBLE rather than GONE, so the button keeps its space and the layout
                    // does not shift.
                    imgButton.setVisibility(View.INVISIBLE);
                } else {
                    if (!hasText) {
                        hasText = true;
                        imgButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Started after the renderers, eglBase and the message field are set up, since
        // initConnection receives the renderers and the context.
        startConnection();

        // These controls get their listener only after startConnection has created the connection.
        int[] listenTo = new int[]{R.id.preMessageLayout, R.id.fastContent, R.id.btn_tune, R.id.btn_mute, R.id.btn_volume, R.id.btn_flip, R.id.btn_bye, R.id.ic_expand, R.id.iloeSend};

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
        // stop, hides the keyboard and finishes.
        super.onPause();
        setResult(RESULT_CANCELED);
        close(true, true);
    }
}
